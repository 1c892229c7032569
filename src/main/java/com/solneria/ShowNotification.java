/*
 * Background service that warns the user when there is no VPN tunnel. On creation it collects the
 * names of network interfaces that are up. If none is named "tun0", or if listing them throws, it
 * posts a notification. createNotification sets up the channel where needed and posts the warning.
 * onBind returns null, so the service can only be started, not bound.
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

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ShowNotification extends Service {
    private static final String TAG = "ShowNotification";

    private void createNotification() {
        String channelId;
        // Tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel is created once and reused
        // after that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("notify_id") == null) {
                NotificationChannel notificationChannel = new NotificationChannel("notify_id", "HELLO", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            channelId = "notify_id";
        } else {
            // Before O the builder ignores the channel id, so null is enough.
            channelId = null;
        }
        // Fixed id 0, so each new warning replaces the previous one. DEFAULT_ALL requests the
        // default sound, vibration and lights.
        notificationManager.notify(0, new NotificationCompat.Builder(this, channelId).setAutoCancel(true).setContentIntent(contentIntent).setContentTitle("You are not secure").setContentText("Use SolneRia to keep your connection secure.").setDefaults(Notification.DEFAULT_ALL).setSmallIcon(R.drawable.ic_stat_vpn).setTicker("You are not secure").setWhen(System.currentTimeMillis()).build());
        Log.i(TAG, "Notification created");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // null means clients cannot bind to the service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ArrayList<String> upInterfaces = new ArrayList<String>();
        try {
            // A null interface enumeration makes Collections.list throw, which lands in the catch
            // below.
            Iterator<NetworkInterface> it = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
            while (it.hasNext()) {
                NetworkInterface networkInterface = it.next();
                if (networkInterface.isUp()) {
                    upInterfaces.add(networkInterface.getName());
                }
            }
            // No active VPN tunnel interface: warn the user
            if (!upInterfaces.contains("tun0")) {
                createNotification();
            }
        } catch (Exception unused) {
            // Any failure to read interfaces is treated the same as having no tunnel.
            createNotification();
        }
    }
}
