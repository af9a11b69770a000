// Stand-in for Firebase Cloud Messaging's service: no server here, so it makes the app's token itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.UUID;

public class FirebaseMessagingService extends Service {

    /** Without a stored token, makes one and hands it to onNewToken. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Makes a random token on the device, where FCM gets one from its servers; no message ever
        // arrives.
        SharedPreferences prefs = getSharedPreferences("com.google.firebase.messaging", MODE_PRIVATE);
        if (!prefs.contains("token")) {
            String token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
            onNewToken(token);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
