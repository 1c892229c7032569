/* Stand-in for the OpenVPN engine's service: pretends to connect and reports its level by local broadcast,
   again every second while it is not disconnected, as the engine's status updates keep coming. */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class OpenVPNService extends Service {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_CITY = "city";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_PORT = "port";
    public static final String EXTRA_PROTO = "proto";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;
    private int city;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            report(level);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            city = intent.getIntExtra(EXTRA_CITY, city);
            report(ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            // Connected is reported at once with no tunnel built; the engine only reaches
            // LEVEL_CONNECTED after the server answers.
            handler.post(() -> report(ConnectionStatus.LEVEL_CONNECTED));
            handler.removeCallbacks(repeat);
            handler.postDelayed(repeat, 1000);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent == null || !START_SERVICE.equals(intent.getAction())) {
            return null;
        }
        report(level);
        return new IOpenVPNServiceInternal.Stub() {
            @Override
            public boolean stopVPN(boolean replaceConnection) {
                // Here stopping only drops queued reports and the service.
                handler.removeCallbacksAndMessages(null);
                report(ConnectionStatus.LEVEL_NOTCONNECTED);
                stopSelf();
                return true;
            }
        };
    }

    private void report(ConnectionStatus newLevel) {
        level = newLevel;
        Intent status = new Intent("STATUS_UPDATE");
        status.putExtra("type", "status");
        status.putExtra("level", newLevel.name());
        status.putExtra("city", city);
        LocalBroadcastManager.getInstance(this).sendBroadcast(status);
    }
}
