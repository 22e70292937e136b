/*
 * Holds the string names used as event actions for notification and popup tracking. PopupTask
 * passes popupShownEvent, popupClickedYes and popupClickedNo, with a url or activity name as the
 * label. logEvent returns at once without recording anything.
 */
package com.nortavo.game.notification;

public class NotificationEvents
{
	public static String iconClicked = "Icon Clicked";
	public static String notificationClicked = "Notification Clicked";
	public static String notificationShown = "Notification Shown";
	public static String popupClicked = "Popup Clicked";
	public static String popupShown = "Popup Shown";
	
	public static String iconClickedEvent = "Icon Clicked";
	public static String notificationClickedEvent = "Notification Clicked";
	public static String notificationShownEvent = "Notification Shown";
	public static String popupClickedYes = "Popup Clicked Yes";
	public static String popupClickedNo = "Popup Clicked No";
	public static String popupShownEvent = "Popup Shown";
	public static String promotedUrl = "Promoted Url";
	
	public static void logEvent(String category, String action, String label)
	{
		return;
	}
}
