/*
 * Outcome of an ApiClient call: onSuccess gets parsed data or a JSONObject, onFailure a message.
 */
package com.nortavo.game.network;

public interface ResultCallback {

    void onSuccess(Object data);
    void onFailure(String message);

}
