/*
 * Gson model of the server's reply: a success flag, a message and a data payload. fromJson and
 * toString map between this object and JSON by field name.
 */
package com.nortavo.game.network;

import com.google.gson.Gson;

public class ApiResponse {

    private boolean success;
    private String message;
    private ResponseData data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ResponseData getData() {
        return data;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this, ApiResponse.class);
    }

    public static ApiResponse fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, ApiResponse.class);
    }

}
