/*
 * Shows the settings screen: two spinners for port and protocol, the install user ID, and a list
 * of feature switches loaded from the server. Each spinner listener saves both the chosen value
 * and its index. onCreate attaches these listeners before updateSettings restores the saved
 * indices, so restoring a selection can fire a listener and save the same values again.
 * updateSettings posts the device uuid with the API key, then swaps its loading label for one
 * SwitchPlus per returned feature. Each switch toggle posts an update, and the shared
 * initialSetting flag mutes that listener while switches are changed by code. Without
 * SolneRia.isPremium the controls are disabled, and tapping the premium hint returns "_premium" to
 * the caller.
 */
package com.solneria;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    /**
     * While true, switch checked-changes send nothing. It starts true so nothing is sent before
     * the first feature list is built, and it is set true again around every change made by code.
     */
    private boolean initialSetting = true;
    /**
     * Added to featuresContainer by updateSettings. The error paths write to it, and a successful
     * load detaches it through removeAllViews.
     */
    public TextView lblLoading;
    private SharedPreferences sharedPref;
    private TextView userIdText;
    /**
     * When attached to a spinner, turns the view shown for the selection (child 0) blue and sets
     * its text size to 5 sp.
     */
    private AdapterView.OnItemSelectedListener OnCatSpinnerCL = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            ((TextView) adapterView.getChildAt(0)).setTextColor(Color.BLUE);
            ((TextView) adapterView.getChildAt(0)).setTextSize(5.0f);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * The result is truncated by the int cast. For example, 10 dp at density 1.5 gives 15 px, and
     * at density 2.0 it gives 20.
     */
    public static int dpToPx(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // MODE_PRIVATE keeps the file private to this app. The same file holds the port, protocol,
        // user ID, device uuid and API key.
        this.sharedPref = getSharedPreferences("PREFS", MODE_PRIVATE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was called just above.
        getSupportActionBar().setTitle(getString(R.string.settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes without setResult, so the caller receives RESULT_CANCELED and no "cmd"
                // extra.
                SettingsActivity.this.finish();
            }
        });
        ((Spinner) findViewById(R.id.spnOpenVpnPort)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences.Editor edit = SettingsActivity.this.sharedPref.edit();
                // Spinner entries must be numeric strings, or parseInt throws
                // NumberFormatException. The index is saved too, so updateSettings can restore the
                // position without searching the values.
                edit.putInt("openvpn_port", Integer.parseInt((String) adapterView.getItemAtPosition(i)));
                edit.putInt("openvpn_port_idx", i);
                // commit writes synchronously and returns only after the file is updated, unlike
                // apply.
                edit.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        ((Spinner) findViewById(R.id.spnOpenVpnProto)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences.Editor edit = SettingsActivity.this.sharedPref.edit();
                edit.putString("openvpn_proto", (String) adapterView.getItemAtPosition(i));
                edit.putInt("openvpn_proto_idx", i);
                edit.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Must run after both listeners are attached, because restoring a selection can trigger
        // them.
        updateSettings();
        // INVISIBLE hides the hint but keeps its space, and VISIBLE shows it to non-premium users.
        // Saved port and protocol still load for everyone; only editing is locked.
        findViewById(R.id.available_in_premium).setVisibility(SolneRia.isPremium ? View.INVISIBLE : View.VISIBLE);
        // Disabled spinners still show the saved selection.
        findViewById(R.id.spnOpenVpnPort).setEnabled(SolneRia.isPremium);
        findViewById(R.id.spnOpenVpnProto).setEnabled(SolneRia.isPremium);
        this.userIdText = findViewById(R.id.txtUserId);
        // Falls back to the localized "unknown" text when no install_uid is stored.
        this.userIdText.setText(this.sharedPref.getString("install_uid", getString(R.string.unknown)));
        this.userIdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ClipboardManager) SettingsActivity.this.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("UserIdText", SettingsActivity.this.userIdText.getText().toString()));
                // The copy takes whatever the label shows, so it can be the fallback text.
                Toast.makeText(SettingsActivity.this, "User ID copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.available_in_premium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsActivity.this.returnWithData("_premium");
            }
        });
    }

    /**
     * Hands a "cmd" extra back with RESULT_OK and finishes. The caller reads it from its
     * activity result.
     */
    public void returnWithData(String str) {
        Intent intent = new Intent();
        intent.putExtra("cmd", str);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void updateSettings() {
        // Missing indices default to 0, the first entry. The label is appended to whatever the
        // container already holds.
        LinearLayout linearLayout = findViewById(R.id.featuresContainer);
        ((Spinner) findViewById(R.id.spnOpenVpnPort)).setSelection(this.sharedPref.getInt("openvpn_port_idx", 0));
        ((Spinner) findViewById(R.id.spnOpenVpnProto)).setSelection(this.sharedPref.getInt("openvpn_proto_idx", 0));
        this.lblLoading = new TextView(this);
        this.lblLoading.setText("Loading features...");
        this.lblLoading.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.lblLoading.setTextColor(Color.BLACK);
        this.lblLoading.setTextSize(18.0f);
        linearLayout.addView(this.lblLoading);
        JSONObject body = new JSONObject();
        try {
            // A missing uuid is sent as "__NONE__"; the same default applies to the API key below.
            body.put("devicename", this.sharedPref.getString("uuid", "__NONE__"));
        } catch (JSONException unused) {
        }
        String apiKey = this.sharedPref.getString("api_key", "__NONE__");
        // Builds a new OkHttpClient for this request and sends the key in the X-Api-Key header.
        // The result arrives in one of the two callbacks below.
        AndroidNetworking.post(SolneRia.apiBase + "/api/session/features").addJSONObjectBody(body).addHeaders("X-Api-Key", apiKey).setOkHttpClient(new OkHttpClient.Builder().build()).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError anError) {
                // The label says so for any failure, with or without a JSON error body.
                if (anError.getErrorBody() != null) {
                    try {
                        new JSONObject(anError.getErrorBody());
                    } catch (JSONException unused) {
                        SettingsActivity.this.lblLoading.setText("Could not load features.");
                        return;
                    }
                }
                try {
                    SettingsActivity.this.lblLoading.setText("Could not load features.");
                } catch (Exception unused2) {
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    try {
                        // A missing "data" array, or a missing name, shortname or default_state,
                        // throws JSONException. That jumps to the catch and skips resetting
                        // initialSetting at the end of the loop.
                        JSONArray data = response.getJSONArray("data");
                        final LinearLayout linearLayout = SettingsActivity.this.findViewById(R.id.featuresContainer);
                        // Drops the loading label and any switches from an earlier load before
                        // rebuilding.
                        linearLayout.removeAllViews();
                        // Set before any switch is created, so the setChecked call below does not
                        // post an update.
                        SettingsActivity.this.initialSetting = true;
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject feature = data.getJSONObject(i);
                            SwitchPlus switchPlus = new SwitchPlus(SettingsActivity.this.getApplicationContext());
                            // Grey text marks switches that non-premium users cannot toggle.
                            switchPlus.setTextColor(SolneRia.isPremium ? Color.BLACK : Color.GRAY);
                            switchPlus.setTextSize(18.0f);
                            switchPlus.setText(feature.getString("name"));
                            // Captured per switch so each listener posts its own key.
                            final String shortname = feature.getString("shortname");
                            switchPlus.setEnabled(SolneRia.isPremium);
                            switchPlus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                    // Ignore changes made while the switches are being populated
                                    if (!SettingsActivity.this.initialSetting) {
                                        JSONObject body = new JSONObject();
                                        JSONObject features = new JSONObject();
                                        try {
                                            // For example, turning on a feature with shortname "x"
                                            // sends {"features":{"x":"1"},"devicename":<uuid>}.
                                            // Turning it off sends "-1".
                                            features.put(shortname, isChecked ? "1" : "-1");
                                            body.put("features", features);
                                            body.put("devicename", SettingsActivity.this.sharedPref.getString("uuid", "__NONE__"));
                                        } catch (JSONException unused) {
                                        }
                                        String apiKey = SettingsActivity.this.sharedPref.getString("api_key", "__NONE__");
                                        // A failed update puts the switch back without sending
                                        // again.
                                        AndroidNetworking.post(SolneRia.apiBase + "/api/session/features/update").addJSONObjectBody(body).addHeaders("X-Api-Key", apiKey).setOkHttpClient(new OkHttpClient.Builder().build()).build().getAsJSONObject(new JSONObjectRequestListener() {
                                            @Override
                                            public void onError(ANError anError) {
                                                // CompoundButton.setChecked calls the listener
                                                // synchronously, so the flag must be true during the
                                                // revert to mute it.
                                                SettingsActivity.this.initialSetting = true;
                                                compoundButton.setChecked(!isChecked);
                                                SettingsActivity.this.initialSetting = false;
                                            }

                                            // On success the switch simply keeps the state the
                                            // user chose.
                                            @Override
                                            public void onResponse(JSONObject response) {
                                            }
                                        });
                                    }
                                }
                            });
                            // Runs after the listener is attached, which the flag mutes, and lets
                            // SwitchPlus recolour. Only the string "1" checks the switch; any
                            // other value leaves it unchecked.
                            switchPlus.setChecked(feature.getString("default_state").equals("1"));
                            linearLayout.addView(switchPlus);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // Gives a 10 dp margin on every side, converted to pixels.
                            layoutParams.setMargins(SettingsActivity.dpToPx(10.0f, SettingsActivity.this.getApplicationContext()), SettingsActivity.dpToPx(10.0f, SettingsActivity.this.getApplicationContext()), SettingsActivity.dpToPx(10.0f, SettingsActivity.this.getApplicationContext()), SettingsActivity.dpToPx(10.0f, SettingsActivity.this.getApplicationContext()));
                            switchPlus.setLayoutParams(layoutParams);
                        }
                        // From here on, user toggles post updates.
                        SettingsActivity.this.initialSetting = false;
                    } catch (JSONException unused) {
                        SettingsActivity.this.lblLoading.setText("Could not load features.");
                    }
                } catch (Exception unused2) {
                }
            }
        });
    }
}
