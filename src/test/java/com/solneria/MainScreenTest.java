package com.solneria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static MainActivity startMain() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(InitialActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static java.util.List<String> startedServices(Application app) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Before
    public void reset() {
        SolneRia.isPremium = false;
    }

    @Test
    public void firstStartStoresInstallIdAndWelcomes() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = startMain();
        String uid = app.getSharedPreferences("PREFS", 0).getString("install_uid", null);
        assertNotNull(uid);
        assertTrue(startedServices(app).contains(ReminderNotification.class.getName()));
        Robolectric.buildService(ReminderNotification.class).create();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        assertEquals("Amsterdam", text(main, R.id.tvCity));
        assertEquals("Not connected", text(main, R.id.tvStatus));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnGoPremium).getVisibility());

        startMain();
        assertEquals(uid, app.getSharedPreferences("PREFS", 0).getString("install_uid", null));
        assertFalse(startedServices(app).contains(ReminderNotification.class.getName()));
    }
}
