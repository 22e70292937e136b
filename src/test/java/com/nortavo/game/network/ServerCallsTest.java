/*
 * Runs the app's server calls against a local HttpServer on port 8089. The server records every
 * non-image request, with its body gunzipped, into a queue the tests poll. Custom-token and log
 * calls must arrive as gzip JSON wrapped in a key and SHA-1 value envelope. The match-list call is
 * sent as plain gzip JSON. With no server, the token call reports "Connection failed.". Images
 * load through RequestManager's private ImageLoader and are not recorded. Results arrive on the
 * main looper, so waits idle it while polling.
 */
package com.nortavo.game.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.nortavo.game.cache.AppUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/** The server calls against an HTTP server on this machine at R.string.server_path (http://localhost:8089/). */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    /**
     * The fixed image bytes served for any path ending in .png.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);
    /**
     * Handler threads add to this queue and the test thread takes from it, so a blocking queue
     * lets poll wait up to a timeout.
     */
    private final BlockingQueue<String[]> received = new LinkedBlockingQueue<>(); // path, Content-Type, Content-Encoding, gunzipped body
    private HttpServer server;

    private void startServer() throws Exception {
        // Binds the same port the app's server path uses; the After method stops the server so the
        // next test can bind it again.
        server = HttpServer.create(new InetSocketAddress(8089), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            boolean image = path.endsWith(".png");
            if (!image) {
                ByteArrayOutputStream plain = new ByteArrayOutputStream();
                // Every non-image body is expected to be gzip data and is inflated before it is
                // recorded as UTF-8 text.
                new GZIPInputStream(new ByteArrayInputStream(body)).transferTo(plain);
                received.add(new String[]{path, exchange.getRequestHeaders().getFirst("Content-Type"),
                        exchange.getRequestHeaders().getFirst("Content-Encoding"), plain.toString("UTF-8")});
            }
            // Image paths get the PNG; everything else gets the JSON {"ok":1}, which the token
            // test reads back as its result.
            byte[] reply = image ? PNG : "{\"ok\":1}".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", image ? "image/png" : "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * Idles the main looper in 20 ms steps so callbacks posted there run, while the short sleeps
     * let network threads progress. It stops when the slot is filled or after 500 rounds, about 10
     * s of sleeping, and returns quietly on timeout, so the caller's assertion fails instead.
     */
    private static void await(Object[] slot) throws InterruptedException {
        for (int i = 0; i < 500 && slot[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Success and failure write to the same slot, so tests tell them apart by type: a JSONObject
     * result or a String error message.
     */
    private static ResultCallback into(final Object[] slot) {
        return new ResultCallback() {
            @Override public void onSuccess(Object result) { slot[0] = result; }
            @Override public void onFailure(String errorMessage) { slot[0] = errorMessage; }
        };
    }

    /** The key is the JSON sent, the value its SHA-1 in 40 lower-case hex digits. */
    private static JSONObject checkedPayload(String[] request) throws Exception {
        // The envelope calls all go to the root path, sent as JSON with gzip encoding.
        assertEquals("/", request[0]);
        assertEquals("application/json", request[1]);
        assertEquals("gzip", request[2]);
        JSONObject info = new JSONObject(request[3]);
        String key = info.getString("key");
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"));
        // %040x pads the unsigned digest to exactly 40 hex digits, so a digest starting with 0x0a
        // keeps its leading zero; the signum of 1 keeps the number positive.
        assertEquals(String.format("%040x", new BigInteger(1, digest)), info.getString("value"));
        return new JSONObject(key);
    }

    @Test
    public void customTokenLogsAndMatchListReachTheServerAsGzipJson() throws Exception {
        startServer();
        Object[] token = new Object[1];
        // The version, uid and database arguments should appear in the data part of the sent JSON,
        // under the header call custom_tkn.
        AppUtils.requestCustomToken("3.4", "uid-1", "db-2", into(token));
        String[] tokenRequest = received.poll(10, TimeUnit.SECONDS);
        JSONObject sent = checkedPayload(tokenRequest);
        assertEquals("custom_tkn", sent.getJSONObject("header").getString("call"));
        assertEquals("uid-1", sent.getJSONObject("data").getString("uid"));
        assertEquals("db-2", sent.getJSONObject("data").getString("db"));
        await(token);
        assertEquals(1, ((JSONObject) token[0]).getInt("ok"));

        AppUtils.logToServer("{\"header\":{\"callName\":\"event\"},\"data\":{\"property3\":\"m-7\"}}");
        // A log call keeps the JSON passed in, inside the same checksum envelope.
        assertEquals("m-7", checkedPayload(received.poll(10, TimeUnit.SECONDS)).getJSONObject("data").getString("property3"));

        AppUtils.addToMatchList(RuntimeEnvironment.getApplication(), "m-7");
        String[] match = received.poll(10, TimeUnit.SECONDS);
        assertEquals("gzip", match[2]);
        JSONObject body = new JSONObject(match[3]); // sent as written: the JSON itself, no checksum envelope
        assertEquals("addToMatchList", body.getJSONObject("header").getString("call"));
        assertEquals("m-7", body.getJSONObject("data").getString("match_id"));
        assertNotNull(body.getJSONObject("device").getString("model"));
    }

    @Test
    public void noServerGivesConnectionFailed() throws Exception {
        // No server is started here, so nothing listens on the port and the request fails with
        // that message.
        Object[] token = new Object[1];
        AppUtils.requestCustomToken("3.4", "uid-1", "db-2", into(token));
        await(token);
        assertEquals("Connection failed.", token[0]);
    }

    @Test
    public void imagesLoadThroughTheRequestManagersImageLoader() throws Exception {
        startServer();
        // The loader is private, so reflection reads it from the singleton to test that instance
        // and not a new one.
        Field field = RequestManager.class.getDeclaredField("imageLoader");
        field.setAccessible(true);
        ImageLoader loader = (ImageLoader) field.get(RequestManager.getInstance());
        final Object[] bitmap = new Object[1];
        loader.get("http://localhost:8089/icon.png", new ImageLoader.ImageListener() {
            @Override public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Responses without a bitmap are ignored, such as the immediate callback before
                // the load completes, so only the real image or an error fills the slot.
                if (response.getBitmap() != null) bitmap[0] = response.getBitmap();
            }
            @Override public void onErrorResponse(VolleyError error) { bitmap[0] = error; }
        });
        await(bitmap);
        assertEquals(1, ((Bitmap) bitmap[0]).getWidth());
        // The image path is not recorded by the server, so an empty queue shows that no other call
        // was sent.
        assertFalse(received.size() > 0);
    }
}
