/*
 * Robolectric tests for the screens reached from the main drawer and buttons: settings, upgrade
 * and purchase, About and FAQ, rate and share, and voting. Each test runs against a fresh local
 * ApiServer that apiBase points at, with premium off and no test purchase. Tests build each screen
 * from the intent MainActivity started, then pass its result back with receiveResult to check what
 * MainActivity does next. Helpers shared with MainScreenTest are imported statically.
 */
package com.solneria;

import static com.solneria.MainScreenTest.app;
import static com.solneria.MainScreenTest.idle;
import static com.solneria.MainScreenTest.startMain;
import static com.solneria.MainScreenTest.text;
import static com.solneria.MainScreenTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    ApiServer server;

    @Before
    public void start() throws Exception {
        // Static app state carries over between tests, so it is reset before each one.
        SolneRia.isPremium = false;
        BillingClient.setTestPurchase(null);
        // The server's port is read back with port() instead of being fixed, and every API call
        // reaches it through apiBase.
        server = ApiServer.start(0);
        SolneRia.apiBase = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stop() {
        // Runs after each test; aFailedFeatureLoadSaysSo already stops the server inside the test.
        server.stop();
    }

    /**
     * Taps a drawer item and returns the activity MainActivity then started for a result, together
     * with its request code.
     */
    static ShadowActivity.IntentForResult fromDrawer(MainActivity main, int item) {
        PickerTest.navMenu(main).performIdentifierAction(item, 0);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * The toolbar's navigation button is an ImageButton child, so clicking each such child fires
     * the back arrow that finishes the screen.
     */
    static void clickUp(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
    }

    /**
     * Features load asynchronously, so this waits until the first row has become a SwitchPlus.
     */
    static ViewGroup features(Activity settings) throws InterruptedException {
        LinearLayout container = settings.findViewById(R.id.featuresContainer);
        waitFor(() -> container.getChildAt(0) instanceof SwitchPlus);
        return container;
    }

    @Test
    public void settingsForAFreeUserAreLockedAndSendToUpgrade() throws Exception {
        MainActivity main = startMain();
        ShadowActivity.IntentForResult open = fromDrawer(main, R.id.nav_settings);
        // 99 is the request code that settings are opened with.
        assertEquals(99, open.requestCode);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup().get();
        assertFalse(settings.findViewById(R.id.spnOpenVpnPort).isEnabled());
        assertFalse(settings.findViewById(R.id.spnOpenVpnProto).isEnabled());
        ViewGroup features = features(settings);
        // Three features are listed, and for a free user the first switch is disabled.
        assertEquals(3, features.getChildCount());
        assertFalse(features.getChildAt(0).isEnabled());

        // The shown user ID is the install_uid stored on the first run, and tapping it copies that
        // value to the clipboard.
        String uid = app().getSharedPreferences("PREFS", 0).getString("install_uid", null);
        assertEquals(uid, text(settings, R.id.txtUserId));
        settings.findViewById(R.id.txtUserId).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(View.VISIBLE, settings.findViewById(R.id.available_in_premium).getVisibility());
        // Tapping the premium notice gives settings a result intent. Fed back to MainActivity with
        // RESULT_OK, that intent must start UpgradeActivity.
        settings.findViewById(R.id.available_in_premium).performClick();
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void premiumSettingsSaveThePortProtocolAndFeatures() throws Exception {
        SolneRia.isPremium = true;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.spnOpenVpnPort)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.spnOpenVpnProto)).setSelection(1);
        // idle lets the spinners' selection listeners run and save; position 1 maps to port 443
        // and protocol TCP.
        idle();
        assertEquals(443, app().getSharedPreferences("PREFS", 0).getInt("openvpn_port", 0));
        assertEquals("TCP", app().getSharedPreferences("PREFS", 0).getString("openvpn_proto", null));
        SwitchPlus adblock = (SwitchPlus) features(settings).getChildAt(0);
        assertFalse(adblock.isChecked());
        adblock.setChecked(true);

        // A second SettingsActivity reads the saved state back: spinner position 1 and the first
        // feature switch checked.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(1, ((Spinner) again.findViewById(R.id.spnOpenVpnPort)).getSelectedItemPosition());
        ViewGroup features = again.findViewById(R.id.featuresContainer);
        waitFor(() -> features.getChildAt(0) instanceof SwitchPlus && ((SwitchPlus) features.getChildAt(0)).isChecked());
    }

    @Test
    public void aFailedFeatureLoadSaysSo() throws Exception {
        // With the server down, the feature request fails and the loading label reports the
        // failure.
        server.stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor(() -> settings.lblLoading.getText().toString().equals("Could not load features."));
    }

    @Test
    public void upgradeShowsPricesAndACancelledBuyEnablesTheButtonsAgain() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.btnGoPremium).performClick();
        ShadowActivity.IntentForResult up = shadowOf(main).getNextStartedActivityForResult();
        // 100 is the request code for the upgrade screen.
        assertEquals(100, up.requestCode);
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, up.intent).setup().get();
        // Price patterns accept either . or , as the decimal mark, since the locale decides it.
        // 47.99 / 12 ≈ 3.999, which matches the 4.00 figure.
        assertTrue(text(upgrade, R.id.txt1monthLabel).matches(".*7[.,]99.*"));
        assertTrue(text(upgrade, R.id.txt12monthLabel).matches(".*4[.,]00.*"));
        assertTrue(text(upgrade, R.id.billed_annually).matches(".*47[.,]99.*"));
        waitFor(() -> ((ImageView) upgrade.findViewById(R.id.imgSpeedo)).getDrawable() != null);

        upgrade.findViewById(R.id.btnBuyYear).performClick();
        // Tapping a buy button disables the other one while the purchase is pending. With no test
        // purchase set, idling ends the flow as cancelled and enables the button again.
        assertFalse(upgrade.findViewById(R.id.btnBuyMonth).isEnabled());
        idle();
        assertTrue(upgrade.findViewById(R.id.btnBuyMonth).isEnabled());
        assertFalse(upgrade.isFinishing());
    }

    @Test
    public void aPurchaseIsAcknowledgedAndTurnsTheAppPremium() {
        // The fake billing client will report a purchased "solneria_year", one of the SKUs that
        // checkProducts counts as premium.
        BillingClient.setTestPurchase("solneria_year");
        MainActivity main = startMain();
        main.findViewById(R.id.btnGoPremium).performClick();
        ShadowActivity.IntentForResult up = shadowOf(main).getNextStartedActivityForResult();
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, up.intent).setup().get();
        upgrade.findViewById(R.id.btnBuyYear).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
        // The purchase must be acknowledged by the time the upgrade screen returns RESULT_OK.
        assertTrue(BillingClient.newBuilder(main).build().queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList().get(0).isAcknowledged());

        // Handing the result to MainActivity makes the app premium and hides the go-premium
        // button.
        shadowOf(main).receiveResult(up.intent, shadowOf(upgrade).getResultCode(), shadowOf(upgrade).getResultIntent());
        assertTrue(SolneRia.isPremium);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btnGoPremium).getVisibility());
    }

    @Test
    public void drawerOpensAboutAndFaqAndFiresRateAndShare() {
        MainActivity main = startMain();
        String[] titles = {main.getString(R.string.about_us), main.getString(R.string.faq)};
        int[] items = {R.id.nav_about_us, R.id.nav_faq};
        // Each pass opens About, then FAQ, checks its toolbar title and checks that the up arrow
        // finishes it.
        for (int i = 0; i < 2; i++) {
            PickerTest.navMenu(main).performIdentifierAction(items[i], 0);
            Intent screen = shadowOf(app()).getNextStartedActivity();
            // The cast lets both classes pass through one ternary expression.
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) (i == 0 ? AboutUsActivity.class : FAQActivity.class), screen).setup().get();
            assertEquals(i == 0 ? AboutUsActivity.class.getName() : FAQActivity.class.getName(), screen.getComponent().getClassName());
            assertEquals(titles[i], ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            clickUp(activity);
            assertTrue(activity.isFinishing());
        }

        PickerTest.navMenu(main).performIdentifierAction(R.id.nav_upgrade, 0);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        PickerTest.navMenu(main).performIdentifierAction(R.id.nav_rate, 0);
        // Rate opens the store page through an ACTION_VIEW market URI.
        Intent rate = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.solneria", rate.getDataString());

        PickerTest.navMenu(main).performIdentifierAction(R.id.nav_share, 0);
        main.findViewById(R.id.btnShare).performClick();
        // Both the drawer item and btnShare start a chooser that wraps an ACTION_SEND intent, and
        // the two are read back in order.
        for (int i = 0; i < 2; i++) {
            Intent share = shadowOf(app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, share.getAction());
            assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        }
    }

    @Test
    public void voteListsEachCountryOnceAndSendsTheTappedOne() throws Exception {
        MainActivity main = startMain();
        ShadowActivity.IntentForResult open = fromDrawer(main, R.id.nav_vote);
        VoteActivity vote = Robolectric.buildActivity(VoteActivity.class, open.intent).setup().get();
        ListView list = vote.findViewById(R.id.list);
        // Six distinct countries are expected, with United States at row 2 and Germany at row 3.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("United States", list.getAdapter().getItem(2).toString());
        assertEquals("Germany", list.getAdapter().getItem(3).toString());
        // Clicking row 3 votes for Germany, and the screen finishes only after a successful reply.
        list.performItemClick(null, 3, 0);
        waitFor(vote::isFinishing);
        assertEquals(vote.getString(R.string.vote_thanks), ShadowToast.getTextOfLatestToast());

        // A second Germany vote, sent directly, must report 2. That only holds if the app's vote
        // reached the server first.
        HttpURLConnection http = (HttpURLConnection) new URL(SolneRia.apiBase + "/api/session/vote").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("X-Api-Key", "key");
        try (OutputStream out = http.getOutputStream()) {
            // devicename is "__NONE__", the value the app sends when no "uuid" preference exists.
            out.write("{\"country\":\"Germany\",\"devicename\":\"__NONE__\"}".getBytes("UTF-8"));
        }
        assertEquals(2, new JSONObject(new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getInt("votes"));
    }
}
