package com.solneria;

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

/**
 * Started service that posts a warning when no interface named "tun0" is up. It does not support
 * binding.
 */
public class ShowNotification extends Service {
    private static final String TAG = "ShowNotification";

    private void createNotification() {
        int i;
        String str;
        // Flags combine FLAG_UPDATE_CURRENT and FLAG_IMMUTABLE. Tapping the notification opens
        // MainActivity.
        PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 201326592);
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is created once and reused on later calls.
            if (notificationManager.getNotificationChannel("notify_id") == null) {
                NotificationChannel notificationChannel = new NotificationChannel("notify_id", "HELLO", 3);
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            str = "notify_id";
            // Fixed id 0, so each new warning replaces the previous one.
            i = 0;
        } else {
            i = 0;
            str = null;
        }
        // setDefaults(-1) requests the default sound, vibration and lights.
        notificationManager.notify(i, new NotificationCompat.Builder(this, str).setAutoCancel(true).setContentIntent(activity).setContentTitle("You are not secure").setContentText("Use SolneRia to keep your connection secure.").setDefaults(-1).setSmallIcon(R.drawable.ic_stat_vpn).setTicker("You are not secure").setWhen(System.currentTimeMillis()).build());
        Log.i(TAG, "Notification created");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ArrayList arrayList = new ArrayList();
        try {
            // getNetworkInterfaces returns null when there are none. The resulting exception lands
            // in the catch, which still warns.
            Iterator it = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
            while (it.hasNext()) {
                NetworkInterface networkInterface = (NetworkInterface) it.next();
                if (networkInterface.isUp()) {
                    arrayList.add(networkInterface.getName());
                }
            }
            // No active VPN tunnel interface: warn the user
            if (!arrayList.contains("tun0")) {
                createNotification();
            }
        } catch (Exception unused) {
            // Any failure while reading interfaces is treated as unprotected.
            createNotification();
        }
    }
}
