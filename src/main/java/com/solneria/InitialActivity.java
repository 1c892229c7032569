package com.solneria;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.UUID;

/**
 * Launcher: on the first run stores an install ID and posts the welcome notification, then opens
 * the main screen.
 */
public class InitialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = getSharedPreferences("PREFS", 0);
        if (!sharedPref.contains("install_uid")) {
            sharedPref.edit().putString("install_uid", UUID.randomUUID().toString()).apply();
            startService(new Intent(this, ReminderNotification.class));
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
