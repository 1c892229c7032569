/*
 * Main screen of the app. It hosts MainFragment in a navigation-drawer layout and sends drawer
 * choices and activity results back to that fragment. It switches the screen between free and
 * premium appearance, both at startup and from a background thread that re-checks purchases
 * through BillingClient every minute. While the activity is resumed it stays bound to the OpenVPN
 * service, keeping the binder in mService. It also schedules and cancels a one-off daily
 * notification alarm. It registers itself in SolneRia.mainActivity, and both it and the list rows
 * read the shared premium flag SolneRia.isPremium.
 */
package com.solneria;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.google.android.gms.tasks.OoOo;
import com.google.android.material.navigation.NavigationView;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;

public class MainActivity extends AppCompatActivity implements DisconnectDialogFragment.NoticeDialogListener {

    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    private Thread premiumThread;
    private DrawerLayout drawer;
    IOpenVPNServiceInternal mService = null;

    MainFragment mainFragment;

    private boolean runningOnAmazonDevice() {
        return android.os.Build.MANUFACTURER.equals("Amazon");
    }

    private boolean runningOnAndroidTV() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public void shareClicked(View view) {
        doShare();
    }

    /**
     * Results are routed by request code. 70 is passed straight to the fragment. 99 comes from the
     * settings or location selector screens and carries a "cmd" extra. 100 is a successful
     * upgrade. Request code 1, used for the vote screen, is not handled here.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 70) {
            mainFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 99 && resultCode == RESULT_OK) {
            String cmd = data.getStringExtra("cmd");
            // The "_premium" command opens the upgrade flow. Any other command is stored on the
            // fragment and run by checkSelectorCommand.
            if (cmd.equals("_premium")) {
                switchToUpgrade();
            } else {
                mainFragment.selectorCmd = cmd;
                mainFragment.checkSelectorCommand();
            }
        }
        if (requestCode == 100 && resultCode == RESULT_OK) {
            SolneRia.isPremium = true;
            setPremium();
        }
    }

    /**
     * An open drawer is closed first, and only a second back press leaves the activity, using the
     * fade transition.
     */
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is locked to portrait on phones and tablets, but Amazon devices and TV-mode
        // devices may rotate.
        if (!runningOnAmazonDevice() && !runningOnAndroidTV()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Stored in a static field so that other classes can reach this activity.
        SolneRia.mainActivity = this;
        mainFragment = MainFragment.newInstance();
        overridePendingTransition(R.anim.fadein,R.anim.fadeout);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btnGoPremium).setOnClickListener(v -> {
            upgradeClicked();
        });

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        navigationView.setItemIconTintList(null);

        navigationView.setNavigationItemSelectedListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.nav_about_us:
                    startActivity(new Intent(getApplicationContext(), AboutUsActivity.class));
                    break;
                case R.id.nav_settings:
                    startActivityForResult(new Intent(getApplicationContext(), SettingsActivity.class), 99);
                    break;
                case R.id.nav_faq:
                    startActivity(new Intent(getApplicationContext(), FAQActivity.class));
                    break;
                case R.id.nav_rate:
                    Intent rint = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solneria"));
                    startActivity(rint);
                    break;
                case R.id.nav_share:
                    doShare();
                    break;
                case R.id.nav_upgrade:
                    startActivity(new Intent(getApplicationContext(), UpgradeActivity.class));
                    break;
                case R.id.nav_vote:
                    Intent vint = new Intent(getApplicationContext(), VoteActivity.class);
                    vint.putExtra("LOCATIONS", mainFragment.locationsString());
                    startActivityForResult(vint, 1);
                    break;
                default:
                    break;
            }

            drawer.closeDrawer(GravityCompat.START);
            return true;
        });

        // Sets the starting look from the premium flag as it stands now; the polling thread below
        // updates it later.
        if (SolneRia.isPremium) {
            setPremium();
        } else {
            setFree();
        }

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.replace(R.id.fragment_container, mainFragment);

        fragmentTransaction.commit();


        // The thread is created once per activity instance and loops forever.
        if (premiumThread == null) {
            premiumThread = new Thread() {

                @Override
                public void run() {
                    // Prepares a Looper on this worker thread before the billing client is built
                    // and connected on it.
                    Looper.prepare(); //For Preparing Message Pool for the child Thread

                    BillingClient.Builder builder = BillingClient.newBuilder(MainActivity.this.getApplicationContext());
                    builder.enablePendingPurchases();
                    // The purchase listener and the setup callbacks are empty; premium status is
                    // found only by the polling loop below.
                    BillingClient billingClient = builder.setListener((billingResult, purchases) -> { }).build();

                    billingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                        }
                    });

                    // Re-check the purchases every minute and update the UI when the premium state changes
                    while(true) {
                        try {
                            Thread.sleep(60000);
                        } catch (InterruptedException e) {
                        }
                        // The UI changes only when the flag flips. For example, false before and
                        // true after checkProducts calls setPremium once. setPremium and setFree
                        // post their work to the UI thread, which is why they can be called from
                        // here.
                        boolean old_status = SolneRia.isPremium;
                        SolneRia.checkProducts(billingClient);
                        if (SolneRia.isPremium && !old_status) {
                            setPremium();
                        } else if (!SolneRia.isPremium && old_status) {
                            setFree();
                        }
                    }
                }
            };
            premiumThread.start();
        }
    }

    // VPN

    public ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder so the activity can make calls into the VPN service while it is
            // bound.
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };
    /**
     * Builds the same service intent with request code 0 as setNotificationTimer does, so the
     * PendingIntent matches and AlarmManager.cancel removes the alarm that was scheduled.
     */
    public void cancelNotificationTimer() {
        AlarmManager alarmMgr;
        PendingIntent alarmIntent;

        Intent intent = new Intent(this, ShowNotification.class);
        alarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmIntent);
    }

    public void setNotificationTimer() {
        AlarmManager alarmMgr;
        PendingIntent alarmIntent;

        Intent intent = new Intent(this, ShowNotification.class);

        alarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // Cancels any earlier alarm first, so only one notification is ever pending.
        alarmMgr.cancel(alarmIntent);

        long startTime = System.currentTimeMillis();
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long interval = (24 * 60 * 60 * 1000);

        // This is a single alarm, not a repeating one, and RTC_WAKEUP wakes the device when it
        // fires.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, startTime + interval, alarmIntent);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {

        // Called when the user confirms the disconnect dialog; the fragment carries out the actual
        // disconnect.
        mainFragment.doActualDisconnect();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    public void doShare() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "I'm using SolneRia. Check it out at https://play.google.com/store/apps/details?id=com.solneria");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, null));
    }

    public void setFree() {

        runOnUiThread(() -> {
            findViewById(R.id.btnGoPremium).setVisibility(View.VISIBLE);

            NavigationView navigationView = findViewById(R.id.nav_view);
            Menu rmenu = navigationView.getMenu();
            // The menu is cleared and inflated again so that nav_upgrade, which setPremium
            // removes, comes back when the user drops to free.
            rmenu.clear();
            navigationView.inflateMenu(R.menu.drawer_menu);
        });
    }

    public void setPremium() {
        runOnUiThread(() -> {
            // INVISIBLE hides the button but keeps its space in the layout.
            findViewById(R.id.btnGoPremium).setVisibility(View.INVISIBLE);

            NavigationView navigationView = findViewById(R.id.nav_view);
            Menu rmenu = navigationView.getMenu();
            rmenu.removeItem(R.id.nav_upgrade);
        });
    }

    public void switchToUpgrade() {
        // The result comes back under request code 100, where onActivityResult marks the user as
        // premium.
        startActivityForResult(new Intent(getApplicationContext(), UpgradeActivity.class), 100);

    }

    public void upgradeClicked() {
        switchToUpgrade();
    }

    public void switchToLocations() {
        Intent intent = new Intent(getApplicationContext(), SelectorTabsActivity.class);
        // The selector receives the current locations and the fragment's last level as an ordinal.
        // Its choice returns under request code 99.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("LOCATIONS", mainFragment.locationsString());
        intent.putExtra("MAIN_FRAGMENT_LASTLEVEL", mainFragment.lastLevel.ordinal());
        startActivityForResult(intent, 99);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unbinds here to match the bind in onResume, so the service is bound only while the
        // activity is in the foreground.
        unbindService(mConnection);
    }

    @Override
    public void onResume() {
        OoOo.get(this);
        super.onResume();

        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // BIND_AUTO_CREATE starts the service if it is not already running. mService is filled in
        // later, when onServiceConnected is called.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        if (getIntent().getAction() != null) {
            // When the activity is started with the DISCONNECT_VPN action, the fragment is flagged
            // to disconnect as soon as it next handles a status update.
            if (getIntent().getAction().equals(DISCONNECT_VPN)) {
                System.out.println("=== ACTION = DISCONNECT");
                mainFragment.disconnectOnStatus = true;
            }
        }

    }


}
