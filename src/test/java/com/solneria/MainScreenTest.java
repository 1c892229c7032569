/*
 * Robolectric tests that open the app the way the launcher does: they build InitialActivity, then
 * build a MainActivity from the intent it started, and check the main screen against what the VPN
 * service, billing and reminders report. No host runs here, so the helpers do its part. startMain
 * creates an OpenVPNService and registers its binder for bindService, and runVpnStart passes the
 * queued start intent to that service's onStartCommand. The service lives in the static vpn field,
 * so launch() and later screens reuse it, while each startMain replaces it. Most tests idle the
 * main looper after a click so posted status updates reach the views before the asserts.
 */
package com.solneria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set by startMain and read by runVpnStart and the tests. launch() leaves it alone, so a
     * second screen binds to the same service and sees its current state.
     */
    static OpenVPNService vpn;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs the tasks already due on the main looper; without it, status changes the activity
        // posts would not yet show in the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static Intent bindIntent() {
        return new Intent(app(), OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
    }

    /** Starts from the launcher; the host's part: the VPN service to bind and the next activity. */
    static MainActivity startMain() {
        // The binder from onBind is what bindService hands back to the app, so the activity binds
        // to this exact instance and not to a new one.
        vpn = Robolectric.buildService(OpenVPNService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), OpenVPNService.class), vpn.onBind(bindIntent()));
        return launch();
    }

    /** Opens the app from the launcher again, with the VPN service as it is. */
    static MainActivity launch() {
        // The intent the launcher activity started is popped from the shadow application and
        // becomes MainActivity's intent, so its action and extras are kept.
        Robolectric.buildActivity(InitialActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        idle();
        return main;
    }

    static List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so this drains the queue. A later
        // call sees only services started afterwards, and a bare call, as in the disconnect tests,
        // just clears what came before.
        for (Intent i = shadowOf(app()).getNextStartedService(); i != null; i = shadowOf(app()).getNextStartedService()) {
            started.add(i);
        }
        return started;
    }

    static boolean started(List<Intent> services, Class<?> cls) {
        for (Intent i : services) {
            if (i.getComponent().getClassName().equals(cls.getName())) return true;
        }
        return false;
    }

    /** The host's part of startService for the VPN: runs the start command it was sent. */
    static Intent runVpnStart() {
        // Only an intent carrying EXTRA_CITY counts as the VPN start, and every other queued
        // intent is drained and dropped with it. Returns null when the app sent no start, which
        // tests use to show that no connection was made.
        for (Intent i : startedServices()) {
            if (i.hasExtra(OpenVPNService.EXTRA_CITY)) {
                vpn.onStartCommand(i, 0, 1);
                return i;
            }
        }
        return null;
    }

    /**
     * Relies on reset() leaving the permission granted, so the click starts the VPN with no
     * dialog.
     */
    static MainActivity connectedMain() {
        MainActivity main = startMain();
        main.findViewById(R.id.btnConnect).performClick();
        runVpnStart();
        idle();
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, main.mainFragment.lastLevel);
        return main;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    @Before
    public void reset() {
        // Static state can outlive a single test, so premium and the purchase the billing client
        // reports are cleared first.
        SolneRia.isPremium = false;
        BillingClient.setTestPurchase(null);
        // The VPN permission was granted before, unless a test asks for the dialog.
        ShadowVpnService.setPrepareResult(null);
    }

    @Test
    public void firstStartStoresInstallIdAndWelcomes() {
        MainActivity main = startMain();
        // Mode 0 is MODE_PRIVATE. The install id must exist after the first start.
        String uid = app().getSharedPreferences("PREFS", 0).getString("install_uid", null);
        assertNotNull(uid);
        // A first start queues ReminderNotification, and creating that service must post the
        // welcome notification as the first one.
        assertTrue(started(startedServices(), ReminderNotification.class));
        Robolectric.buildService(ReminderNotification.class).create();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Welcome to SolneRia", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // With nothing stored, the screen shows the default location and status, and it offers
        // premium because reset() made the user free.
        assertEquals("Amsterdam", text(main, R.id.tvCity));
        assertEquals("Netherlands", text(main, R.id.tvCountry));
        assertEquals(main.getString(R.string.not_connected), text(main, R.id.tvStatus));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnGoPremium).getVisibility());

        // A second start keeps the same install id and queues no reminder, because the id already
        // exists.
        startMain();
        assertEquals(uid, app().getSharedPreferences("PREFS", 0).getString("install_uid", null));
        assertFalse(started(startedServices(), ReminderNotification.class));
    }

    @Test
    public void connectAsksPermissionThenFollowsTheService() {
        // The stored port and protocol must be copied into the start intent, which is checked
        // below as 443 and TCP.
        app().getSharedPreferences("PREFS", 0).edit().putInt("openvpn_port", 443).putString("openvpn_proto", "TCP").commit();
        MainActivity main = startMain();
        // Schedules the reminder alarm first, so the last assert shows that connecting cancels it.
        main.setNotificationTimer();
        // A non-null prepare intent means the VPN permission is missing. The click must then ask
        // for it with request code 70 and start nothing yet.
        ShadowVpnService.setPrepareResult(new Intent("prepare"));
        main.findViewById(R.id.btnConnect).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(70, ask.requestCode);
        assertNull(runVpnStart());

        // Granting the permission sends the start. With no city stored, the expected city id is 5.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, null);
        Intent start = runVpnStart();
        assertEquals(5, start.getIntExtra(OpenVPNService.EXTRA_CITY, 0));
        assertEquals(443, start.getIntExtra(OpenVPNService.EXTRA_PORT, 0));
        assertEquals("TCP", start.getStringExtra(OpenVPNService.EXTRA_PROTO));
        // Runs only the first queued task, which catches the connecting state before idle() lets
        // the service report connected.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(main.getString(R.string.connecting), text(main, R.id.tvStatus));
        idle();
        assertEquals(main.getString(R.string.connected), text(main, R.id.tvStatus));
        // Connecting stops NetworkMonitorService and leaves no reminder alarm.
        assertEquals(NetworkMonitorService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void disconnectAsksAndOnlyYesEndsTheConnection() {
        MainActivity main = connectedMain();
        main.findViewById(R.id.btnConnect).performClick();
        idle();
        // Answering no to the disconnect question keeps the connection.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, main.mainFragment.lastLevel);
        // Drains the services started so far, so the check below sees only what the positive
        // answer starts.
        startedServices();

        main.findViewById(R.id.btnConnect).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.disconnect_question), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(main.getString(R.string.not_connected), text(main, R.id.tvStatus));
        assertTrue(started(startedServices(), NetworkMonitorService.class));
        // The alarm is set a little before this reads the clock, so it falls just under a day
        // ahead. For example, if it is set 24 hours out and 5 ms pass, due is 86,399,995 ms. The
        // 23-hour lower bound leaves room for slow runs.
        long due = alarms().peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(due > 23 * 3600 * 1000L && due <= 24 * 3600 * 1000L);
    }

    @Test
    public void laterScreensFollowTheReportsAndDisconnectActionEndsTheConnection() {
        MainActivity first = connectedMain();
        // Opens a second screen over the same bound service. Two seconds of looper time let its
        // delayed work run, so it picks up the connected report.
        MainActivity again = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(again.getString(R.string.connected), text(again, R.id.tvStatus));

        // The DISCONNECT_VPN action opens a screen that waits for a status report and then ends
        // the connection; disconnectOnStatus holds that pending request.
        Intent intent = new Intent(app(), MainActivity.class).setAction(MainActivity.DISCONNECT_VPN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        assertTrue(main.mainFragment.disconnectOnStatus);
        startedServices();
        // Once a report arrives the flag clears and the service stops itself. Both this screen and
        // the first show not connected, and the monitor service and reminder alarm come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(main.mainFragment.disconnectOnStatus);
        assertTrue(shadowOf(vpn).isStoppedBySelf());
        assertEquals(main.getString(R.string.not_connected), text(main, R.id.tvStatus));
        assertEquals(first.getString(R.string.not_connected), text(first, R.id.tvStatus));
        assertTrue(started(startedServices(), NetworkMonitorService.class));
        assertNotNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void pickedLocationShowsAndConnectcityReconnectsThere() {
        MainActivity main = connectedMain();
        // The location row opens the picker with request code 99 and passes the connection level
        // as an ordinal, so the picker asks before switching.
        main.findViewById(R.id.layoutLocation).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(99, pick.requestCode);
        assertEquals(ConnectionStatus.LEVEL_CONNECTED.ordinal(), pick.intent.getIntExtra("MAIN_FRAGMENT_LASTLEVEL", -1));
        SelectorTabsActivity picker = Robolectric.buildActivity(SelectorTabsActivity.class, pick.intent).setup().get();
        idle();
        PickerTest.tap(PickerTest.tab(picker, "normal"), "New York City");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // While connected, picking a city and confirming yields connectcity with the city id and
        // the tab kind.
        assertEquals("connectcity,11,normal", shadowOf(picker).getResultIntent().getStringExtra("cmd"));

        // Returning that result updates the label, stores current_city and sends a new start for
        // city 11, which then connects.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("New York City", text(main, R.id.tvCity));
        assertEquals(11, app().getSharedPreferences("PREFS", 0).getInt("current_city", 0));
        assertEquals(11, runVpnStart().getIntExtra(OpenVPNService.EXTRA_CITY, 0));
        idle();
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, main.mainFragment.lastLevel);

        // A setcity command only changes the selection: the label shows London and no start is
        // sent.
        main.mainFragment.selectorCmd = "setcity,7,normal";
        main.mainFragment.checkSelectorCommand();
        assertEquals("London", text(main, R.id.tvCity));
        assertNull(runVpnStart());
    }

    @Test
    public void premiumStateFollowsThePurchases() {
        MainActivity main = startMain();
        // checkProducts asks this client for purchases and finds the test purchase set next.
        BillingClient client = BillingClient.newBuilder(main).build();
        BillingClient.setTestPurchase("solneria_month");
        SolneRia.checkProducts(client);
        assertTrue(SolneRia.isPremium);
        // The test calls setPremium and setFree itself, so it checks what they do to the views,
        // not when the app calls them.
        main.setPremium();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btnGoPremium).getVisibility());
        assertNull(PickerTest.navMenu(main).findItem(R.id.nav_upgrade));

        BillingClient.setTestPurchase(null);
        SolneRia.checkProducts(client);
        assertFalse(SolneRia.isPremium);
        main.setFree();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnGoPremium).getVisibility());
        assertNotNull(PickerTest.navMenu(main).findItem(R.id.nav_upgrade));
    }

    @Test
    public void remindersWarnWhileUnprotected() throws Exception {
        MainActivity main = startMain();
        main.setNotificationTimer();
        // getNextScheduledAlarm pops the reminder alarm. Its PendingIntent's saved intent starts
        // ShowNotification as the alarm would.
        Intent show = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(ShowNotification.class, show).create();
        // The expected count depends on the tun0 interface of the machine running the test: one
        // notification when tun0 is missing or down, none when it is up.
        NetworkInterface tun = NetworkInterface.getByName("tun0");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(tun == null || !tun.isUp(), nm.getActiveNotifications().length == 1);

        // Once started, the monitor runs in the foreground with an ongoing notification.
        NetworkMonitorService monitor = Robolectric.buildService(NetworkMonitorService.class).create().startCommand(0, 1).get();
        Notification ongoing = shadowOf(monitor).getLastForegroundNotification();
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void layoutScreensOpenWithTheirLayouts() {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        // innerText gathers the text of all views in the window, so the string only has to appear
        // somewhere on the screen.
        assertTrue(shadowOf(test.getWindow().getDecorView()).innerText().contains(test.getString(R.string.test_screen)));
        LayoutTestActivity layout = Robolectric.buildActivity(LayoutTestActivity.class).setup().get();
        assertNotNull(layout.findViewById(R.id.btnConnect));
    }
}
