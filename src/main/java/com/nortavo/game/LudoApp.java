/*
 * Sets up process-wide state when the app starts: onCreate stores the application context in a
 * static field for getAppContext, starts AdMob, raises the open count and the session count kept
 * by GamePreferences, and starts the Facebook SDK. MultiDex is installed in attachBaseContext,
 * which Android runs before onCreate. onTerminate clears the static context and the preferences
 * singleton.
 */
package com.nortavo.game;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.queen.game.R;

public class LudoApp extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        MobileAds.initialize(appContext, getString(R.string.admob_app_id)); // admob initialize
        GamePreferences.getInstance().incrementAppOpenCount();
        int appSessionCount = GamePreferences.getInstance().getAppSessions(getApplicationContext());
        // The session count is read and written back one higher, so a stored 3 becomes 4 on this
        // launch.
        GamePreferences.getInstance().setAppSessions(getApplicationContext(), appSessionCount + 1);

        // Any exception from the Facebook start-up is swallowed, so app start-up goes on without
        // it.
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public static Context getAppContext() {
        // Null before onCreate has run and again after onTerminate.
        return appContext;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        appContext = null;
        GamePreferences.getInstance().clearInstance();
    }

    @Override
    public String getPackageName() {
        return super.getPackageName();
    }

    @Override
    public String getPackageCodePath() {
        return super.getPackageCodePath();
    }

    @Override
    public String getPackageResourcePath() {
        return super.getPackageResourcePath();
    }
}
