/*
 * Runs as a started foreground service whose visible work is an ongoing notification warning that
 * network data may not be secure. Each onStartCommand first makes sure the "main_channel" channel
 * exists. It then builds a notification that opens InitialActivity when tapped and promotes the
 * service to the foreground with it. onCreate and onDestroy do nothing, and binding returns null.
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

import androidx.core.app.NotificationCompat;

public class NetworkMonitorService extends Service {

    @Override
    public void onCreate() {

    }

    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26 (O), so older releases skip registration and
        // still post the notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Don't do this on versions < 8.0
            return;
        }
        CharSequence name = "main";
        String description = "main";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // The id "main_channel" must equal NOTIFICATION_CHANNEL_ID in onStartCommand, or on API
        // 26+ the notification targets a channel that does not exist.
        NotificationChannel channel = new NotificationChannel("main_channel", name, importance);
        channel.setDescription(description);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();

        final String NOTIFICATION_CHANNEL_ID = "main_channel";

        //Create notification
        Intent notificationIntent = new Intent(getBaseContext(), InitialActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Android 12 and later require every PendingIntent to declare its mutability; this one is
        // immutable because nothing fills it in later.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle("VPN is not connected.")
                        .setContentText("Your network data may not be secure.")
                        .setTicker("VPN is not connected.  Your network data may not be secure.")
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_stat_vpn)
                        .setShowWhen(false)
                        .setOngoing(true)
                        .build();

        // Every start command reuses id 1001, so repeated starts update the same notification
        // instead of adding another.
        startForeground(1001, notification);

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, which re-posts the notification.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
