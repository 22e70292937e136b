/*
 * Declares no methods; implementing it adds a type and nothing more.
 */
package com.nortavo.game.cache;

public interface Taggable {

}
