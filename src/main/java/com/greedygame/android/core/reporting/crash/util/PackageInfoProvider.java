/*
 * Looks up the PackageInfo of the app that owns the given Context, asking PackageManager with
 * flags 0. The result is null when the manager is missing, when the package name is not found
 * (which is logged), or when any other Throwable is thrown, which is dropped.
 */
package com.greedygame.android.core.reporting.crash.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.greedygame.android.utils.log.Logger;

public final class PackageInfoProvider {
    private final Context context;
    private static final String TAG = PackageInfoProvider.class.getSimpleName();

    public PackageInfoProvider(final Context context) {
        this.context = context;
    }

    public PackageInfo getPackageInfo(){
        PackageInfo pInfo =null;
        PackageManager pManager = context.getPackageManager();
        try {
            if(pManager != null) {
                pInfo = pManager.getPackageInfo(context.getPackageName(), 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(TAG, "Failed to find PackageInfo for current App : " + context.getPackageName());
        }catch(Throwable th){
            //ignore any other failure
        }

        return pInfo;
    }
}
