/*
 * Holds eight public static tag strings of the form "float-" plus a number, each in a field named
 * after that number; nothing is computed.
 */
package com.nortavo.game.ads;

public class FloatTags {

    public static String floatSlot3319 = "float-3319";
    public static String floatSlot3333 = "float-3333";
    public static String floatSlot3334 = "float-3334";
    public static String floatSlot3330 = "float-3330";
    public static String floatSlot3331 = "float-3331";
    public static String floatSlot3332 = "float-3332";
    public static String floatSlot3337 = "float-3337";
    public static String floatSlot3338 = "float-3338";

    public FloatTags() {
    }

}
