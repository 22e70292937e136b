package com.nortavo.game.notification;

import android.content.SharedPreferences;

import com.nortavo.game.LudoApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * All popup state lives in the "notif_prefs" preferences file, opened in mode 0 (private).
 */
class PopupPrefs
{
    static HashMap<String, String> fetchPopupParams(final String appVersion) {
        return null;
    }

	static void savePopupId(int msgId)
	{
		SharedPreferences prefs = LudoApp.getAppContext().getSharedPreferences("notif_prefs", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("popup_msgId", msgId);
        editor.apply();
	}
	
	/**
	 * Stores today's date as yyyy-MM-dd in the device's local time. PopupTask compares this string
	 * to allow at most one popup per calendar day.
	 */
	static void savePopupDate()
	{
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String dateStr = dateFormat.format(date);
		SharedPreferences prefs = LudoApp.getAppContext().getSharedPreferences("notif_prefs", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("popup_date", dateStr);
        editor.apply();
	}

    /**
     * Returns "" when no date has been saved, which never matches a formatted date, so the daily
     * check passes the first time.
     */
    static String loadPopupDate() {
        String lastdate = "";
        SharedPreferences prefs = LudoApp.getAppContext().getSharedPreferences("notif_prefs", 0);
        if (prefs.contains("popup_date")) {
            lastdate = prefs.getString("popup_date", "");
        }
        return lastdate;
    }
}
