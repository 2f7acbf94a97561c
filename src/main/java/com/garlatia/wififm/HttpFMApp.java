/*
 * Registers the notification channel named by HttpdService's foreground notification builder, once
 * at application start and only on Android 8 (API 26) or later, where channels exist.
 */
package com.garlatia.wififm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class HttpFMApp extends Application {
    /**
     * Create Notification Channel for Android 8 above
     * @return the id of the created channel
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
            NotificationChannel chan = new NotificationChannel("Pro_FT_Channel", "WiFi File Share Pro", NotificationManager.IMPORTANCE_DEFAULT);
            // Private visibility hides the notification's content on a secure lock screen.
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager service =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(chan);
            return "Pro_FT_Channel";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This check backs the @RequiresApi on createNotificationChannel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }
}
