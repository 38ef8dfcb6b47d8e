/*
 * Turns incoming Firebase Cloud Messaging messages into status-bar notifications that open
 * SplashActivity. onMessageReceived takes a title and body from the notification payload and also
 * from the data payload's "title" and "body" keys, passing each pair to showNotification. A
 * message carrying both payloads therefore posts twice in a row. showNotification keeps a counter
 * in the default SharedPreferences under "notification_id", removes the notification posted under
 * the previous id and posts under the new one, so only the latest push stays shown. The token and
 * send callbacks only log.
 */
package jp.co.soltavex.legend.android;

import app.referrer.DrawableIds;
import app.referrer.StringIds;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.util.Logger;
import app.prefs.PreferenceUtils;

/**
 * Firebase Cloud Messaging / FirebaseMessagingService.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {


    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        Log.d("FCM",">>> FCM TOKEN RegistrationId received");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Logger.debug("FCM", ">>> From: " + remoteMessage.getFrom());

        // Notification message payload
        if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle();
            String body =  remoteMessage.getNotification().getBody();

            Logger.debug("FCM", ">>> Notification Message");
            Logger.debug("FCM", ">>> Notification Message Title: " + title);
            Logger.debug("FCM", ">>> Notification Message Body: " + body);

            showNotification(title,body);
        }

        // Data message payload
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();

            String title = data.get("title");
            String body = data.get("body");

            Logger.debug("FCM", ">>> Data Message");
            Logger.debug("FCM", ">>> Notification Message Title: " + title);
            Logger.debug("FCM", ">>> Notification Message Body: " + body);

            // handle data here
            showNotification(title,body);
        }
    }

    @Override
    public void onMessageSent(String s) {
        Logger.debug("FCM", ">>> onMessageSent " + s);
        super.onMessageSent(s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        Logger.debug("FCM", ">>> onSendError " + s + ", " + e);
        super.onSendError(s, e);
    }

    /**
     * Firebase Notification
     */
    private void showNotification(String title, String message) {

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        SharedPreferences pref = PreferenceUtils.getDefaultPreferences(getApplicationContext());
        // Defaults to 0, so the first message posts under id 1 and cancels id 0.
        int nmId = pref.getInt("notification_id", 0);
        nmId++;

        Logger.debug("FCM", ">>> nmId:" + nmId);

        Intent intentAction = new Intent(this, SplashActivity.class);
        // Together these flags clear any existing task and start the splash screen as its new
        // root.
        intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

        String contentTitle = getApplicationContext().getString(StringIds.app_name);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"default_channel_id")
                .setSmallIcon(DrawableIds.ic_stat_flame)
                .setTicker(contentTitle)
                .setWhen(System.currentTimeMillis())
                .setContentTitle((title!=null) ? title : contentTitle)
                .setContentText(message)
                .setContentIntent(pendingIntent);

        Notification notification = builder.build();
        // Plain assignment replaces all other flags, leaving only auto-cancel, so tapping the
        // notification dismisses it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // 前回Push表示分は消す。
        nm.cancel(nmId-1);
        nm.notify(nmId, notification);

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("notification_id",nmId);
        // commit writes synchronously, so the next message reads the updated counter.
        editor.commit();
    }
}
