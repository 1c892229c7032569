/*
 * Posts a one-off reminder notification as soon as the service is created, inviting the user to
 * connect. Tapping it opens MainActivity and dismisses the notification. On API 26 and later, it
 * first registers the "notify_id" channel, with vibration, if that channel is missing. The service
 * does not stop itself and returns null from onBind.
 */
package com.solneria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class ReminderNotification extends Service {

    private static final String TAG = "ShowNotification";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotification();

    }

    private void createNotification() {
        Intent intent = new Intent(this, MainActivity.class);

        NotificationCompat.Builder builder;
        NotificationManager nManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when it is not yet registered, so later runs reuse the
            // existing one.
            NotificationChannel nchannel = nManager.getNotificationChannel("notify_id");

            if(nchannel == null) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel("notify_id", "HELLO", importance);
                notificationChannel.enableVibration(true);
                nManager.createNotificationChannel(notificationChannel);
            }

            builder = new NotificationCompat.Builder(this, "notify_id");
        } else {
            // Before API 26 there are no channels, so the builder is made without a channel id.
            builder = new NotificationCompat.Builder(this);
        }

        builder.setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentTitle("Welcome to SolneRia")
                .setContentText("Connect to SolneRia to stay safe online.")
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_stat_vpn)
                .setTicker("Connect to SolneRia to stay safe online.")
                .setWhen(System.currentTimeMillis());

        Notification n = builder.build();

        // Id 0 is reused, so a second creation replaces the earlier reminder rather than stacking
        // another one.
        nManager.notify(0, n);

        Log.i(TAG, "Notification created");
    }
}
