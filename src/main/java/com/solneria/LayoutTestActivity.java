/*
 * Shows the fragment_main layout on its own in an activity, with no other setup.
 */
package com.solneria;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class LayoutTestActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_main);
    }
}
