/*
 * Drives the main screen: it loads the location list from a raw JSON resource, shows the chosen
 * city and the VPN state, and starts or stops the VPN service. Status arrives as local
 * "STATUS_UPDATE" broadcasts, which setLevel turns into the shown text, the network monitor
 * service and MainActivity's notification timer. The selected city and its type live in the
 * "PREFS" preferences; checkSelectorCommand writes them, and they are read when the VPN service is
 * started.
 */
package com.solneria;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;

/**
 * The main screen: the selected location, the connection status and the connect button.
 */
public class MainFragment extends Fragment {

    /**
     * The last level reported. It starts as not connected, and setLevel compares against it to
     * skip repeats.
     */
    public ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    // Set for the DISCONNECT_VPN action: the next report showing a connection ends it.
    public boolean disconnectOnStatus = false;
    // A command returned by the location picker, e.g. "setcity,7,normal".
    public String selectorCmd;

    /**
     * Filled once in onCreate, in resource order.
     */
    ArrayList<Location> locations = new ArrayList<Location>();
    SharedPreferences sharedPref;
    View mainView;

    /**
     * Only "status" messages are handled. The "level" extra must be a ConnectionStatus constant
     * name, because valueOf throws on anything else.
     */
    private BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("status".equals(intent.getStringExtra("type"))) {
                setLevel(ConnectionStatus.valueOf(intent.getStringExtra("level")));
            }
        }
    };

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPref = getActivity().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        try (InputStream in = getResources().openRawResource(R.raw.locations)) {
            // The \A delimiter makes next() return the whole stream as one token.
            JSONArray arr = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < arr.length(); i++) {
                Location l = new Location(arr.getJSONObject(i));
                locations.add(l);
                // If several entries are flagged as best, the last one read is kept.
                if (l.isBestCity) {
                    sharedPref.edit().putInt("best_city", l.cityId).apply();
                }
            }
        } catch (IOException | JSONException e) {
            // A read or parse error leaves in place whatever locations were added before it.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_main, container, false);
        mainView.findViewById(R.id.layoutLocation).setOnClickListener(v -> ((MainActivity) getActivity()).switchToLocations());
        mainView.findViewById(R.id.btnConnect).setOnClickListener(v -> connectClicked());
        // Registered here and unregistered in onDestroyView, so the receiver only lives as long as
        // mainView.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(listener, new IntentFilter("STATUS_UPDATE"));
        showLocation();
        showLevel();
        return mainView;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(listener);
        super.onDestroyView();
    }

    /**
     * Records joined by ":", each "cityId,city,country,type,premiumFlag".
     */
    public String locationsString() {
        StringBuilder sb = new StringBuilder();
        for (Location l : locations) {
            // Every record, the last one included, is followed by ":"; splitting on ":" therefore
            // yields no trailing empty record.
            sb.append(l.toString()).append(":");
        }
        return sb.toString();
    }

    private int currentCity() {
        // A city picked by the user wins; otherwise the best city stored in onCreate is used, and
        // 0 if neither was stored.
        return sharedPref.getInt("current_city", sharedPref.getInt("best_city", 0));
    }

    private void showLocation() {
        int cityId = currentCity();
        for (Location l : locations) {
            // For the matching city, the flag key is the country name in lowercase with spaces
            // turned into underscores, e.g. "United States" becomes "united_states".
            if (l.cityId == cityId) {
                ((ImageView) mainView.findViewById(R.id.ivFlag)).setImageResource(ListItem.getResId(l.countryName.toLowerCase(Locale.ROOT).replace(' ', '_'), R.drawable.class));
                ((TextView) mainView.findViewById(R.id.tvCity)).setText(l.cityName);
                ((TextView) mainView.findViewById(R.id.tvCountry)).setText(l.countryName);
            }
        }
    }

    private void showLevel() {
        // Every level other than not connected or connected shows as connecting, and the button
        // reads disconnect for any level but not connected.
        int status = R.string.connecting;
        if (lastLevel == ConnectionStatus.LEVEL_NOTCONNECTED) status = R.string.not_connected;
        if (lastLevel == ConnectionStatus.LEVEL_CONNECTED) status = R.string.connected;
        ((TextView) mainView.findViewById(R.id.tvStatus)).setText(status);
        ((Button) mainView.findViewById(R.id.btnConnect)).setText(lastLevel == ConnectionStatus.LEVEL_NOTCONNECTED ? R.string.connect : R.string.disconnect);
    }

    private void setLevel(ConnectionStatus level) {
        MainActivity activity = (MainActivity) getActivity();
        // Checked before the repeat test below, so a requested disconnect still happens when the
        // level has not changed.
        if (disconnectOnStatus && level != ConnectionStatus.LEVEL_NOTCONNECTED && activity.mService != null) {
            disconnectOnStatus = false;
            doActualDisconnect();
        }
        if (level == lastLevel) return;
        lastLevel = level;
        // Not connected starts the network monitor and the notification timer, and connected stops
        // both; other levels leave them as they are.
        Intent monitor = new Intent(activity, NetworkMonitorService.class);
        if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
            activity.setNotificationTimer();
            activity.startService(monitor);
        } else if (level == ConnectionStatus.LEVEL_CONNECTED) {
            activity.cancelNotificationTimer();
            activity.stopService(monitor);
        }
        showLevel();
    }

    private void connectClicked() {
        if (lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED) {
            // While connected or connecting, the button asks for confirmation, and the host
            // activity gets the answer through NoticeDialogListener.
            new DisconnectDialogFragment().show(getActivity().getSupportFragmentManager(), "disconnect");
        } else {
            connect();
        }
    }

    private void connect() {
        // prepare returns an Intent while the user must still allow this app to run a VPN, and
        // null once it is allowed. The null case goes straight on, as if consent had just been
        // given.
        Intent intent = VpnService.prepare(getActivity());
        if (intent != null) {
            // Started from the activity, so the consent result is delivered to the activity's
            // onActivityResult under code 70.
            getActivity().startActivityForResult(intent, 70);
        } else {
            onActivityResult(70, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 70 && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(getActivity(), OpenVPNService.class);
            // Defaults apply when settings were never saved: type "normal", port 1194 and protocol
            // "UDP".
            intent.putExtra(OpenVPNService.EXTRA_CITY, currentCity());
            intent.putExtra(OpenVPNService.EXTRA_TYPE, sharedPref.getString("current_city_type", "normal"));
            intent.putExtra(OpenVPNService.EXTRA_PORT, sharedPref.getInt("openvpn_port", 1194));
            intent.putExtra(OpenVPNService.EXTRA_PROTO, sharedPref.getString("openvpn_proto", "UDP"));
            getActivity().startService(intent);
        }
    }

    public void doActualDisconnect() {
        try {
            ((MainActivity) getActivity()).mService.stopVPN(false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * "setcity,ID,TYPE" selects a location; "connectcity,ID,TYPE" also reconnects there.
     */
    public void checkSelectorCommand() {
        String[] parts = selectorCmd.split(",");
        // Cleared before parsing, so each command is acted on once. The string must have at least
        // three comma-separated parts.
        selectorCmd = null;
        // For "connectcity,7,normal", city 7 and type "normal" are stored and the location is
        // redrawn; the VPN then reconnects.
        sharedPref.edit().putInt("current_city", Integer.parseInt(parts[1])).putString("current_city_type", parts[2]).apply();
        showLocation();
        if (parts[0].equals("connectcity")) {
            // An existing connection is stopped first, so the new one uses the stored city.
            if (lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED) {
                doActualDisconnect();
            }
            connect();
        }
    }
}
