/*
 * Supports the popup flow in PopupTask. It fetches the popup's settings from the server and keeps
 * two values in the notif_prefs SharedPreferences file: the id of the last popup accepted and the
 * day a popup was last shown. Dates are stored as yyyy-MM-dd strings so PopupTask can compare them
 * with today's date as plain text.
 */
package com.nortavo.game.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortavo.game.LudoApp;
import com.nortavo.game.cache.StreamUtils;
import com.nortavo.queen.game.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

class PopupPrefs
{
    /**
     * GETs the popup's parameters for this app version from the app's server (server_path), a JSON
     * object of strings; null when the server can't be reached, answers an error status or
     * anything else.
     */
    static HashMap<String, String> fetchPopupParams(final String appVersion) {
        try {
            // The version is URL-encoded, so a name such as "1.0 beta" becomes "1.0+beta" in the
            // query.
            HttpURLConnection connection = (HttpURLConnection) new URL(LudoApp.getAppContext().getString(R.string.server_path)
                    + "popup?version=" + URLEncoder.encode(appVersion, "UTF-8")).openConnection();
            // A connect or read timeout of 5 seconds throws into the catch below, which returns
            // null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            StreamUtils.copyStream(connection.getInputStream(), body);
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            HashMap<String, String> params = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString turns numbers and booleans into text; for example, {"id": 5} stores
                // "5", which PopupTask later parses back to an int.
                params.put(key, json.getString(key));
            }
            return params;
        } catch (Exception e) {
            return null;
        }
    }

	static void savePopupId(int msgId)
	{
		SharedPreferences prefs = LudoApp.getAppContext().getSharedPreferences("notif_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("popup_msgId", msgId);
        // apply writes in the background and reports no failure to the caller.
        editor.apply();
	}
	
	static void savePopupDate()
	{
		Date date = new Date();
		// Uses the device's local time zone, so the once-a-day limit resets at local midnight.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String dateStr = dateFormat.format(date);
		SharedPreferences prefs = LudoApp.getAppContext().getSharedPreferences("notif_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("popup_date", dateStr);
        editor.apply();
	}

    static String loadPopupDate() {
        String lastdate = "";
        SharedPreferences prefs = LudoApp.getAppContext().getSharedPreferences("notif_prefs", Context.MODE_PRIVATE);
        // A missing key gives an empty string, which never equals a formatted date, so on the
        // first run the daily check always passes.
        if (prefs.contains("popup_date")) {
            lastdate = prefs.getString("popup_date", "");
        }
        return lastdate;
    }
}
