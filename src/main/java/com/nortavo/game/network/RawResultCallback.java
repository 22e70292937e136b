/*
 * Receives a reply's JSON text unparsed; ApiClient prefers it over ResultCallback when set.
 */
package com.nortavo.game.network;

public interface RawResultCallback {

    void onRawResult(String string);

}
