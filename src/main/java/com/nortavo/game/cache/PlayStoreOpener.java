/*
 * Opens a link in two steps while a wait dialog shows. doInBackground looks for a Play Store
 * activity that can view the URL and pins the intent to it. onPostExecute then dismisses the
 * dialog and starts either that intent or a plain view intent. The url, intent and foundStore
 * fields carry the result between the two steps.
 */
package com.nortavo.game.cache;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.List;

public class PlayStoreOpener extends AsyncTask {

    private Context context;
    String url;
    Intent intent;
    boolean foundStore = false;
    private ProgressDialog progressDialog;


    @Override
    protected Object doInBackground(Object[] params) {

        // params[0] must be the URL string. The null return value is ignored by openLink.
        return resolveStoreIntent((String) params[0]);
    }

    @Override
    protected void onPostExecute(Object o) {
        openLink((String) o);
    }

    public PlayStoreOpener(Context context) {
        this.context = context;
        // Dialog failures are swallowed and may leave progressDialog null, which openLink checks
        // before dismissing.
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please Wait...");
            progressDialog.show();
        } catch (Exception e) {

        }

    }

    @Override
    protected void onPreExecute() {
    }

    protected String resolveStoreIntent(String... intentURI) {
        this.url = intentURI[0];

        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        final PackageManager pm = context.getPackageManager();

        final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        //check if play store is present and open link directly
        for (final ResolveInfo info : matches) {
            // Only the package com.android.vending counts, and the first match wins.
            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                final ActivityInfo activity = info.activityInfo;
                final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

                // Targets that exact activity, so no chooser appears.
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(name);
                foundStore = true;
                break;
            }
        }
        return null;
    }

    protected void openLink(String result) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }

        //no play store found: let the system pick a handler for the link
        if (!foundStore) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }
        else
            context.startActivity(intent);
    }
}
