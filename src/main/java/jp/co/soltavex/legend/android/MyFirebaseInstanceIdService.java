/*
 * Receives Firebase token refresh callbacks and only logs that a new token arrived; the token is
 * neither stored nor sent anywhere.
 */
package jp.co.soltavex.legend.android;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Firebase Cloud Messaging / MyFirebaseInstanceIdService.
 */
public class MyFirebaseInstanceIdService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        Log.d("FCM",">>> onNewToken");
    }
}
