/*
 * Drives the app's Firebase push handling through Robolectric. receive builds
 * LudoFirebaseMessagingService, hands it a RemoteMessage and returns whatever notification was
 * posted under id 0. The tests read back the DisableApp and DisableShop switches the service
 * writes into the preferences opened before each test. They also check the posted notification's
 * title, text and the activity it opens. The last test checks that a token refresh logs the
 * current token under the tag "refreshedToken".
 */
package com.nortavo.game.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.nortavo.game.LudoApp;
import com.nortavo.game.LudoMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private SharedPreferences prefs;

    @Before
    public void prefs() {
        // The assertions read the switches through this handle. Their getBoolean defaults are
        // chosen so that a key the service never wrote fails the check.
        prefs = LudoApp.getAppContext().getSharedPreferences("ludoqueenprefqueenqueen", Context.MODE_PRIVATE);
    }

    private Notification receive(Map<String, String> data, RemoteMessage.Notification notification) {
        LudoFirebaseMessagingService service = Robolectric.buildService(LudoFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data, notification));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing was posted under id 0, which the second test relies on for
        // messages that carry no notification payload.
        return shadowOf(manager).getNotification(0);
    }

    private static Map<String, String> data(String... kv) {
        Map<String, String> map = new HashMap<>();
        // Arguments are read as key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return map;
    }

    @Test
    public void pushStoresTheSwitchesAndPostsANotificationOpeningLudoMenu() {
        Notification posted = receive(data("disableApp", "true", "disableShop", "true"),
                new RemoteMessage.Notification("Coins", "Come back for your bonus"));
        assertTrue(prefs.getBoolean("DisableApp", false));
        assertTrue(prefs.getBoolean("DisableShop", false));
        assertEquals("Coins", shadowOf(posted).getContentTitle().toString());
        assertEquals("Come back for your bonus", shadowOf(posted).getContentText().toString());
        assertEquals(LudoMenu.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(posted.contentIntent).isActivityIntent());
    }

    @Test
    public void onlyTrueSetsASwitchAndAnEmptyValueLeavesItAlone() {
        // "TRUE" sets DisableApp, so the value is matched regardless of case. "yes" stores false,
        // which is checked with a default of true so that a missing key would fail.
        receive(data("disableApp", "TRUE", "disableShop", "yes"), null);
        assertTrue(prefs.getBoolean("DisableApp", false));
        assertFalse(prefs.getBoolean("DisableShop", true));
        // An empty value leaves DisableApp at the true stored just before. With no notification
        // payload, nothing is posted.
        Notification posted = receive(data("disableApp", "", "other", "x"), null);
        assertTrue(prefs.getBoolean("DisableApp", false));
        assertNull(posted);
        // "1" is not "true" in any case, so the switch is written false: any present, non-empty
        // value overwrites the stored one.
        receive(data("disableApp", "1"), null);
        assertFalse(prefs.getBoolean("DisableApp", true));
    }

    @Test
    public void aRefreshedTokenReachesTheInstanceIdService() {
        Robolectric.buildService(LudoFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // The token is read after the refresh, and a log entry must equal "refreshedToken "
        // followed by it exactly; a null token would be compared as "refreshedToken null".
        String token = FirebaseInstanceId.getInstance().getToken();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("refreshedToken")) {
            logged |= item.msg.equals("refreshedToken " + token);
        }
        assertTrue(logged);
    }
}
