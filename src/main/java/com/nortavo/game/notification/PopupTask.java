/*
 * Runs as an AsyncTask that decides off the main thread whether to show a promotional popup, then
 * shows it on the main thread. doInBackground checks for a network connection and fetches the
 * popup settings into the task's fields. It returns 1 only if the popup is switched on, its
 * checked package is not installed and no popup was shown today. onPostExecute then builds a
 * Yes/No alert from those same fields. Yes opens PopupActivity with a url or activity-name extra
 * and saves the popup id. The show date is saved each time result 1 reaches showPopup.
 */
package com.nortavo.game.notification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import com.nortavo.game.LudoApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PopupTask extends AsyncTask
{
	public Context context;
	AlertDialog.Builder dialogBuilder;
	AlertDialog dialog;
	/**
	 * These fields are filled by fetchParams on the background thread and read later on the main
	 * thread by showPopup and the click listeners.
	 */
	String message;
	String isOn;
	String url;
	String packageName;
	String activityName;
	int popupId;
	
	@Override
	protected Object doInBackground(Object[] params)
	{
		return checkShouldShow((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		showPopup((Integer)result);
	}
	
	protected Integer checkShouldShow(String... args)
	{
		// Returns 0 at the first failed check, and each check runs only if the previous one
		// passed, so no network request is made while offline.
		ConnectivityManager manager = (ConnectivityManager)LudoApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
        {
            return 0;
        }
		
		if (!fetchParams())
        {
            return 0;
        }
		
		// Only the exact string "1" enables the popup; "true" or "01" returns 0.
		if (isOn.compareTo("1") != 0)
        {
            return 0;
        }
		
		// An empty package_check skips the install test; otherwise the popup is suppressed when
		// that package is already on the device.
		if (packageName.length() > 0)
        {
            if (isPackageInstalled(packageName))
            {
                return 0;
            }
        }
		
		 String lastDate = PopupPrefs.loadPopupDate();
	        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	        String currentDate = dateFormat.format(new Date());
	        // Both sides are yyyy-MM-dd strings, so equal strings mean a popup was already shown
	        // today.
	        if (lastDate.compareToIgnoreCase(currentDate) == 0)
	        {
	            return 0;
	        }
	        
	        return 1;
	}
	
	protected void showPopup(Integer yes)
	{
		if(yes == 1)
		{
			if (url != null && url.length() > 0)
			{
				NotificationEvents.logEvent("Ludo Queen", NotificationEvents.popupShownEvent, url);
			}
			else
			{
				NotificationEvents.logEvent("Ludo Queen", NotificationEvents.popupShownEvent, activityName);
			}	

			dialogBuilder = new AlertDialog.Builder(context);
			
			// The message is wrapped in a black font tag and parsed as HTML, so any markup in the
			// server's message is rendered too.
			dialogBuilder.setMessage(Html.fromHtml("<font color='#000000'>" + message + "</font>"))
					.setPositiveButton("Yes", new YesClickListener()) 
					.setNegativeButton("No", new NoClickListener()) 
					.setTitle(Html.fromHtml("<font color='#000000'>New game!</font>")); 
			
			dialog = dialogBuilder.create();

			// If show throws, the exception is swallowed and the date below is still saved, so no
			// second attempt is made today.
			try
			{
				dialog.show();
			}
			catch(Exception e)
			{
				
			}

			PopupPrefs.savePopupDate();
		}
	}
	
	class YesClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			Intent i = new Intent(context, PopupActivity.class);
		
			// url takes priority over activityName; when neither is set, PopupActivity starts with
			// no extra.
			if (url != null && url.length() > 0)
			{			
				NotificationEvents.logEvent("Ludo Queen", NotificationEvents.popupClickedYes, url);
				
				Log.i("TPGamesPopup", "Url is : " + url);
				
				i.putExtra("url", url);
			}
			else if(activityName != null && activityName.length() > 0)
			{
				NotificationEvents.logEvent("Ludo Queen", NotificationEvents.popupClickedYes, activityName);
				
				Log.i("TPGamesPopup", "classname is : " + activityName);
				
				i.putExtra("cn", activityName);
			}
			
			// The id is saved only on Yes, not when the popup is merely shown or refused.
			PopupPrefs.savePopupId(popupId);
			
			context.startActivity(i);
		}
	}
	
	class NoClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int id)
		{
			dialog.cancel();
			
			if (url != null && url.length() > 0)
			{
				NotificationEvents.logEvent("Ludo Queen", NotificationEvents.popupClickedNo, url);
			}
			else if (activityName != null && activityName.length() > 0)
			{
				NotificationEvents.logEvent("Ludo Queen", NotificationEvents.popupClickedNo, activityName);
			}
		}
	}
	
	/**
	 * Scans the full list of installed applications for an exact package-name match.
	 */
	public boolean isPackageInstalled(String packagename)
	{
		PackageManager pm = LudoApp.getAppContext().getPackageManager();
		boolean installed = false;
    	List<ApplicationInfo> pkgAppsList = pm.getInstalledApplications(0);
    	Log.i("TPGamesPopup", "No of pckgs : " + pkgAppsList.size());
    	for (ApplicationInfo pkg: pkgAppsList)
    	{
    		if (pkg.packageName.equals(packagename))
    		{
    			installed = true;
    			break;
    		}
    	}
    	
    	return installed;
	}
		
	public void dismissPopup()
	{
		try
		{
			// Any exception from isShowing or dismiss is swallowed here.
			if (dialog != null && dialog.isShowing())
			{
				dialog.dismiss();
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	boolean fetchParams()
	{
		boolean success = false;
		Log.i("TPGamesPopup", "Getting popup params");
		HashMap<String, String> map = PopupPrefs.fetchPopupParams(getAppVersion());
		if (map != null)
		{
			Log.i("TPGamesPopup", "Got map from server of size " + map.size());
		}
		else
		{
			Log.i("TPGamesPopup", "Got null map");
		}
		String popupId = "0";
		
		// Fewer than six entries counts as failure and leaves the fields and popupId unchanged;
		// extra entries are allowed.
		if (map != null && map.size() >= 6)
		{
			success = false;
			try
			{
				message = map.get("message");
				isOn = map.get("is_on");
				url = map.get("url");
				packageName = map.get("package_check");
				activityName = map.get("activity_name");
				popupId = map.get("id");
				success = true;
			}
			catch (Exception e)
			{
				
			}
			
			try
			{
				// A missing or non-numeric id becomes 0; for example, "12" gives 12 and "abc"
				// gives 0.
				this.popupId = Integer.parseInt(popupId);
			}
			catch (Exception e)
			{
				this.popupId = 0;
			}
		}
		
		return success;			
	}
	
	/**
	 * Falls back to "1.0" only when the package lookup throws NameNotFoundException; the result is
	 * the version sent to the server in the popup request.
	 */
	public static String getAppVersion()
	{
		// app version
		String version = "1.0";
		try
		{
			PackageManager manager = LudoApp.getAppContext().getPackageManager();
			PackageInfo pInfo = manager.getPackageInfo(LudoApp.getAppContext().getPackageName(), 0);
			version = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return version;
	}
}
