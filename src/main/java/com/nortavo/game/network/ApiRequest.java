/*
 * Builds a Volley JsonObjectRequest from the URL, method and body set on this object, then hands
 * it to RequestManager's shared queue under a tag. Headers are prepared once in the constructor
 * and returned as-is for each request. The anonymous subclass reads the headers and body fields
 * when Volley asks for them, and compresses a non-empty body with gzip on every getBody call.
 */
package com.nortavo.game.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class ApiRequest {

    private Map<String, String> headers;
    private String url;
    private String body = "";
    private int method = Request.Method.GET;
    private boolean gzipEnabled = false;

    public ApiRequest() {
        initHeaders();
    }

    public void setGzipEnabled(boolean gzipEnabled) {
        this.gzipEnabled = gzipEnabled;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setBody(String body) {
        this.body = body;
    }

    private void initHeaders() {
        if (headers == null) {
            headers = new HashMap<>();
        }
        // The next put replaces this value, since a map keeps one value per key, so the header
        // sent is application/json.
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Content-Type", "application/json");
        // This header is sent on every request, matching the gzip stream that getBody produces.
        headers.put("Content-Encoding", "gzip");
    }

    public void send(String tag, Response.Listener<JSONObject> onSuccessCallback, Response.ErrorListener onFailCallback) {
        // The JSON body argument is null, so the superclass carries no body of its own; the
        // getBody override supplies it.
        JsonObjectRequest request = new JsonObjectRequest(method,
                url, null, onSuccessCallback, onFailCallback) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }

            @Override
            public byte[] getBody() {
                byte[] byteBody = null;
                // A null or empty body falls back to the superclass body, built from the null JSON
                // passed above.
                if(body != null && body.length() > 0) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    GZIPOutputStream gzipOutputStream = null;
                    try {
                        gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                        // Encodes with the platform default charset, which is UTF-8 on Android.
                        gzipOutputStream.write(body.getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (gzipOutputStream != null) {
                            try {
                                gzipOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Read only after the gzip stream is closed, because close writes the gzip
                    // trailer; reading earlier would yield an incomplete stream.
                    byteBody = byteArrayOutputStream.toByteArray();
                    try {
                        byteArrayOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    byteBody = super.getBody();
                }
                return byteBody;
            }

        };
        // Response caching follows gzipEnabled rather than a separate setting.
        request.setShouldCache(gzipEnabled);
        // Allows 6000 ms per attempt with 0 retries and a backoff multiplier of 1.0, so each
        // request is tried exactly once.
        request.setRetryPolicy(new DefaultRetryPolicy(
                6000,
                0,
                1.0F));
        // The tag is attached by RequestManager before queuing.
        RequestManager.getInstance().add(request, tag);
    }

}
