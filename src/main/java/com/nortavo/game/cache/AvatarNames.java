/*
 * Supplies the fixed list of avatar keys in the order listed. Each call builds a new array, so a
 * caller may change the result without affecting later calls.
 */
package com.nortavo.game.cache;

public class AvatarNames {
    
    public static String[] getAvatarNames() {
        return new String[] {
                "avtar1",
                "avtar2",
                "avtar3",
                "avtar4",
                "avtar5",
                "avtar6",
                "avtar7",
                "avtar8",
                "avtar9",
                "avtar10",
                "car1",
                "car2",
                "car3",
                "bike1",
                "bike2",
                "bike3",
                "cartoon1",
                "dp18",
                "dp19",
                "dp20",
                "flower1",
                "flower2",
                "flower3"
        };
    }
}
