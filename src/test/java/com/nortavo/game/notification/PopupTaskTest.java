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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PopupTaskTest {

    /** Stands in for the popup server the params would come from (PopupPrefs.fetchPopupParams returns null as written). */
    private static PopupTask task(final String on, final String link, final String packageCheck, final String activity) {
        return new PopupTask() {
            @Override
            boolean fetchParams() {
                message = "Try our new game";
                isOn = on;
                url = link;
                packageName = packageCheck;
                activityName = activity;
                return true;
            }
        };
    }

    private static AlertDialog run(PopupTask task, Context context) throws Exception {
        ShadowAlertDialog.reset();
        task.context = context;
        task.execute((Object[]) new String[0]).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void popupShowsOnceADayAndYesOpensPopupActivityWithTheUrl() throws Exception {
        LudoMenu menu = Robolectric.buildActivity(LudoMenu.class).setup().get();
        AlertDialog dialog = run(task("1", "market://details?id=com.example.other", "", null), menu);
        assertTrue(dialog.isShowing());
        assertEquals("Try our new game", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("market://details?id=com.example.other", opened.getStringExtra("url"));
        assertNull(run(task("1", "market://details?id=com.example.other", "", null), menu));
    }

    @Test
    public void yesWithAClassNameOpensThatActivity() throws Exception {
        LudoMenu menu = Robolectric.buildActivity(LudoMenu.class).setup().get();
        AlertDialog dialog = run(task("1", "", "", LudoMenu.class.getName()), menu);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(LudoMenu.class.getName(), opened.getStringExtra("cn"));
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, opened).setup().get();
        assertEquals(LudoMenu.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void theParamsAndTheDeviceDecideWhetherItShows() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        assertEquals(0, (int) new PopupTask().checkShouldShow());                           // as written: no params
        assertEquals(0, (int) task("0", "u", "", null).checkShouldShow());                  // switched off
        assertEquals(0, (int) task("1", "u", app.getPackageName(), null).checkShouldShow()); // already installed
        assertEquals(1, (int) task("1", "u", "com.example.notinstalled", null).checkShouldShow());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(0, (int) task("1", "u", "", null).checkShouldShow());                  // offline
        assertFalse(app.getSharedPreferences("notif_prefs", 0).contains("popup_date"));
    }
}
