package com.solneria;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app from its launcher and prints what the main screen shows. Not part of the default
 * test run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Robolectric.buildActivity(InitialActivity.class).setup();
        // The host's part: open the screen the launcher asked for.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Location: " + ((TextView) main.findViewById(R.id.tvCity)).getText()
                + ", " + ((TextView) main.findViewById(R.id.tvCountry)).getText());
        System.out.println("Status: " + ((TextView) main.findViewById(R.id.tvStatus)).getText());
    }
}
