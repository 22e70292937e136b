/*
 * Handles Firebase Cloud Messaging messages in two independent steps. Data entries update two
 * flags in GamePreferences. A notification payload is then shown as a system notification that
 * opens LudoMenu. A message carrying both gets both, with data applied first.
 */
package com.nortavo.game.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nortavo.game.LudoMenu;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.queen.game.R;

import java.util.Map;

public class LudoFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size() > 0) {
            applyRemoteSettings(remoteMessage.getData());
        }
        // FCM delivers notification payloads to this method only while the app is in the
        // foreground; otherwise the system shows them itself.
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification());
        }
    }

    private void applyRemoteSettings(Map<String, String> data) {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
        // non-empty text such as "yes" sets the flag to false. A missing or empty key leaves the
        // stored flag unchanged.
        String value = data.get("disableApp");
        if (value != null && !value.isEmpty()) {
            GamePreferences.getInstance().setDisableApp(Boolean.parseBoolean(value));
        }
        value = data.get("disableShop");
        if (value != null && !value.isEmpty()) {
            GamePreferences.getInstance().setDisableShop(Boolean.parseBoolean(value));
        }
    }

    private void showNotification(RemoteMessage.Notification notification) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The pending intent has request code 0 and FLAG_ONE_SHOT, so it can launch LudoMenu only
        // once.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, LudoMenu.class), PendingIntent.FLAG_ONE_SHOT));
        // The fixed id 0 makes each new notification replace the one shown before.
        notificationManager.notify(0, builder.build());
    }

}
