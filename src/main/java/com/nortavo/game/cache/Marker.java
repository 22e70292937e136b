/*
 * Declares no methods, so implementing it adds only a type.
 */
package com.nortavo.game.cache;

public interface Marker {
}
