/*
 * Starts LudoMenu against a local popup server on port 8089 and checks whether the popup dialog
 * shows and where its Yes button leads. Each start asks the server for /popup with the app
 * version. The dialog shows only if is_on is "1" and the reply is a popup object. A shown popup
 * stores its id and is not shown again on a later start. Yes opens PopupActivity, which then opens
 * either the url or the named activity. AsyncTasks run inline, so each start's request and dialog
 * finish within the looper idle.
 */
package com.nortavo.game.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.nortavo.game.LudoMenu;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The popup LudoMenu starts, against a popup server of the test's own at server_path (http://localhost:8089/). */
@RunWith(RobolectricTestRunner.class)
public class PopupTaskTest {

    /**
     * Saved so the After method can stop it and free the port for the next test.
     */
    private HttpServer server;
    /**
     * Records each request URI, so tests count how many starts reached the server.
     */
    private final List<String> asked = new ArrayList<>();
    /**
     * Read again on every request, so a test can change the reply between starts without
     * restarting the server.
     */
    private String params;

    @Before
    public void runTasksInline() {
        // Running AsyncTask work on the calling thread makes the popup request happen
        // synchronously once the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void serve(String json) throws Exception {
        params = json;
        server = HttpServer.create(new InetSocketAddress(8089), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            byte[] reply = params.getBytes("UTF-8");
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
     * Values are joined into the JSON unescaped, so they must not contain quotes; id is always 7.
     */
    private static String popup(String on, String url, String packageCheck, String activity) {
        return "{\"message\":\"Try our new game\",\"is_on\":\"" + on + "\",\"url\":\"" + url + "\",\"package_check\":\""
                + packageCheck + "\",\"activity_name\":\"" + activity + "\",\"id\":7}";
    }

    /** Starts the app as the launcher does; the popup dialog it shows, or null. */
    private static AlertDialog start(LudoMenu[] menu) {
        // Clearing the record first means a start that shows no popup returns null instead of an
        // earlier dialog.
        ShadowAlertDialog.reset();
        menu[0] = Robolectric.buildActivity(LudoMenu.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theStartShowsThePopupOnceADayAndYesOpensPopupActivityWithTheUrl() throws Exception {
        serve(popup("1", "market://details?id=com.example.other", "", ""));
        LudoMenu[] menu = new LudoMenu[1];
        AlertDialog dialog = start(menu);
        // The request path carries the app version as a query parameter, here 1.0.
        assertEquals("/popup?version=1.0", asked.get(0));
        assertTrue(dialog.isShowing());
        assertEquals("Try our new game", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(menu[0]).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("market://details?id=com.example.other", opened.getStringExtra("url"));
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.example.other", shadowOf(popup).getNextStartedActivity().getDataString());
        // Showing the popup stores its id 7 under popup_msgId in notif_prefs.
        assertEquals(7, RuntimeEnvironment.getApplication().getSharedPreferences("notif_prefs", 0).getInt("popup_msgId", 0));

        // The second start still asks the server, making two requests, but shows no dialog for a
        // popup already shown that day.
        assertNull(start(menu));
        assertEquals(2, asked.size());
    }

    @Test
    public void yesWithAClassNameOpensThatActivity() throws Exception {
        serve(popup("1", "", "", LudoMenu.class.getName()));
        LudoMenu[] menu = new LudoMenu[1];
        start(menu).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(menu[0]).getNextStartedActivity();
        assertEquals(LudoMenu.class.getName(), opened.getStringExtra("cn"));
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, opened).setup().get();
        assertEquals(LudoMenu.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        // With activity_name set and url empty, PopupActivity starts that class from the cn extra
        // and then finishes.
        assertTrue(popup.isFinishing());
    }

    @Test
    public void noServerASwitchedOffPopupAnInstalledGameOrNoNetworkShowNone() throws Exception {
        LudoMenu[] menu = new LudoMenu[1];
        // With no server running, the failed request is not recorded, which is why three requests
        // are counted later, not four.
        assertNull(start(menu));
        Context app = RuntimeEnvironment.getApplication();
        serve(popup("0", "u", "", ""));
        assertNull(start(menu));
        // A package_check equal to the app's own package counts as already installed, so no popup
        // shows.
        params = popup("1", "u", app.getPackageName(), "");
        assertNull(start(menu));
        // A JSON array instead of a popup object shows nothing, but the request is still counted.
        params = "[]";
        assertNull(start(menu));
        assertEquals(3, asked.size());
        params = popup("1", "u", "", "");
        // With no active network the start sends no request at all, so the count stays at 3.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(start(menu));
        assertEquals(3, asked.size());
        // No start here showed a popup, so popup_date was never written.
        assertFalse(app.getSharedPreferences("notif_prefs", 0).contains("popup_date"));
    }
}
