/*
 * Sends a POST request through ApiRequest and turns the server's JSON reply into callbacks.
 * execute takes the tag, URL and body in that order. The inner ResponseListener and ErrorListener
 * receive Volley's result and share the client's callback fields. Those fields are read when the
 * reply arrives, not when execute is called. A raw callback, when set, gets the reply text and
 * takes precedence; otherwise the reply is parsed into ApiResponse or passed on as a JSONObject.
 */
package com.nortavo.game.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class ApiClient {

    public enum RequestState { RUNNING, FINISHED };

    private String endpoint;
    private RequestState state = RequestState.RUNNING;
    private ResultCallback resultCallback;
    private RawResultCallback rawCallback;
    private boolean parseApiResponse;

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public void setRawCallback(RawResultCallback rawCallback) {
        this.rawCallback = rawCallback;
    }

    public void execute(String... params) {
        // At least three values are needed: params[0] is the tag handed to send, params[1] the URL
        // and params[2] the body. Any further values are ignored. Null or two values report
        // "Invalid request." without any network call.
        if (params != null && params.length > 2) {
            endpoint = params[0];
            ApiRequest request = new ApiRequest();
            // In ApiRequest this flag only feeds setShouldCache, so here it turns off response
            // caching; the body is still gzip-compressed when non-empty.
            request.setGzipEnabled(false);
            request.setUrl(params[1]);
            request.setBody(params[2]);
            request.setMethod(Request.Method.POST);
            request.send(endpoint, new ResponseListener(), new ErrorListener());
        } else {
            if (resultCallback != null) {
                resultCallback.onFailure("Invalid request.");
            }
        }
    }

    class ResponseListener implements Response.Listener<JSONObject> {

        @Override
        public void onResponse(JSONObject response) {
            // With a raw callback set, resultCallback is never called for a successful reply, and
            // no parsing happens.
            if (rawCallback != null) {
                rawCallback.onRawResult(response.toString());
            } else {
                try {
                    // When this is false the whole JSONObject is passed to onSuccess unchanged.
                    if (parseApiResponse) {
                        ApiResponse apiResponse = ApiResponse.fromJson(response.toString());
                        if (apiResponse.isSuccess()) {
                            if (resultCallback != null) {
                                resultCallback.onSuccess(apiResponse.getData());
                            }
                        } else {
                            if (resultCallback != null) {
                                resultCallback.onFailure(apiResponse.getMessage());
                            }
                        }
                    } else {
                        if (resultCallback != null) {
                            resultCallback.onSuccess(response);
                        }
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                    if (resultCallback != null) {
                        resultCallback.onFailure("Connection failed.");
                    }
                }
            }
        }

    }

    /**
     * Every Volley error, including a timeout after ApiRequest's single 6-second attempt, maps to
     * "Connection failed."
     */
    class ErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            if (resultCallback != null) {
                resultCallback.onFailure("Connection failed.");
            }
        }

    }

}
