package com.facebook.appevents;

import android.app.Application;

/** Stands in for the Facebook SDK's AppEventsLogger in this app's build; it sends nothing. */
public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}
