/*
 * Builds the vote list from the "LOCATIONS" extra, with one row per distinct country in first-seen
 * order, and posts the tapped country to the API's vote endpoint with the stored API key. A
 * successful reply thanks the user and closes the screen, while a failed one leaves it open for
 * another try.
 */
package com.solneria;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;


import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists each country of the "LOCATIONS" records once; a tap sends that country as the user's vote.
 */
public class VoteActivity extends AboutUsActivity {

    private SharedPreferences sharedPref;

    /**
     * Runs after AboutUsActivity's field initializers and before its onCreate reads these fields.
     */
    public VoteActivity() {
        layout = R.layout.activity_vote;
        title = R.string.vote;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPref = getSharedPreferences("PREFS", 0);
        ArrayList<Item> items = new ArrayList<Item>();
        ArrayList<String> countries = new ArrayList<String>();
        // The records come from MainFragment.locationsString. Empty pieces are skipped, as happens
        // when the extra is an empty string.
        for (String record : getIntent().getStringExtra("LOCATIONS").split(":")) {
            if (!record.equals("")) {
                // Field 2 of "cityId,city,country,..." is the country.
                String country = record.split(",")[2];
                if (!countries.contains(country)) {
                    // countries stays parallel to items, so a tapped row's position indexes its
                    // country directly.
                    countries.add(country);
                    items.add(new VoteItem(this, country));
                }
            }
        }
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(new VoteLocationAdapter(this, items));
        listView.setOnItemClickListener((parent, view, position, id) -> vote(countries.get(position)));
    }

    private void vote(String country) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("country", country);
            // If a preference is missing, both the device name and the API key fall back to
            // "__NONE__".
            jSONObject.put("devicename", sharedPref.getString("uuid", "__NONE__"));
        } catch (JSONException unused) {
        }
        String string = sharedPref.getString("api_key", "__NONE__");
        AndroidNetworking.post(SolneRia.apiBase + "/api/session/vote").addJSONObjectBody(jSONObject).addHeaders("X-Api-Key", string).setOkHttpClient(new OkHttpClient.Builder().build()).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject jSONObject) {
                Toast.makeText(VoteActivity.this, getString(R.string.vote_thanks), Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onError(ANError aNError) {
                Toast.makeText(VoteActivity.this, getString(R.string.vote_failed), Toast.LENGTH_LONG).show();
            }
        });
    }
}
