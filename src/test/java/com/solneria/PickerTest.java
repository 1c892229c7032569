/*
 * Robolectric tests for the city picker, SelectorTabsActivity. Each picker is opened with the
 * locations string from a freshly started MainActivity and a connection level, as the main
 * screen's location row sends them. Helpers find a tab's SelectorFragment by its node_type, find a
 * row by city name and tap it, and read the command the picker finishes with. The commands are
 * plain strings: "_premium" sends a free user to upgrade, setcity picks a city without connecting,
 * and connectcity switches a live connection.
 */
package com.solneria;

import static com.solneria.MainScreenTest.app;
import static com.solneria.MainScreenTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.blinkt.openvpn.core.ConnectionStatus;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    static Menu navMenu(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Returns null when the ViewPager has not created that tab yet. It keeps only the shown page
     * and one page on each side, which is why tests call showTab(picker, 2) before using the
     * streaming tab.
     */
    static SelectorFragment tab(SelectorTabsActivity picker, String nodeType) {
        for (Fragment f : picker.getSupportFragmentManager().getFragments()) {
            if (((SelectorFragment) f).node_type.equals(nodeType)) return (SelectorFragment) f;
        }
        return null;
    }

    /**
     * Index into the tab's current, possibly filtered, items, or -1 when the city is not listed.
     */
    static int row(SelectorFragment tab, String city) {
        for (int i = 0; i < tab.items.size(); i++) {
            if (((ListItem) tab.items.get(i)).cityName.equals(city)) return i;
        }
        return -1;
    }

    static void tap(SelectorFragment tab, String city) {
        // Clicks by position with no view and id 0, so the fragment's item listener has only the
        // position to work from.
        tab.listView.performItemClick(null, row(tab, city), 0);
        idle();
    }

    static ActivityController<SelectorTabsActivity> pickerController(ConnectionStatus level) {
        // Starts the main screen first so a VPN service is bound and the locations string is built
        // as the app builds it.
        MainActivity main = MainScreenTest.startMain();
        Intent intent = new Intent(app(), SelectorTabsActivity.class);
        intent.putExtra("LOCATIONS", main.mainFragment.locationsString());
        intent.putExtra("MAIN_FRAGMENT_LASTLEVEL", level.ordinal());
        ActivityController<SelectorTabsActivity> controller = Robolectric.buildActivity(SelectorTabsActivity.class, intent).setup();
        idle();
        return controller;
    }

    static SelectorTabsActivity openPicker(ConnectionStatus level) {
        return pickerController(level).get();
    }

    static SearchView search(SelectorTabsActivity picker) {
        Toolbar toolbar = picker.findViewById(R.id.toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
    }

    static String result(SelectorTabsActivity picker) {
        // Null while the picker stays open, as after tapping the connected row or answering no.
        return picker.isFinishing() ? shadowOf(picker).getResultIntent().getStringExtra("cmd") : null;
    }

    static void showTab(SelectorTabsActivity picker, int index) {
        ((ViewPager) picker.findViewById(R.id.view_pager)).setCurrentItem(index);
        idle();
    }

    @Before
    public void reset() {
        SolneRia.isPremium = false;
    }

    @Test
    public void freeUserPicksFreeCitiesAndIsSentToUpgradeForTheRest() {
        SelectorTabsActivity picker = openPicker(ConnectionStatus.LEVEL_NOTCONNECTED);
        // Per the expected results, for a free user Paris in the normal tab and the tapped rows in
        // the premium and streaming tabs lead to upgrade. London in the normal tab is free and,
        // when not connected, gives setcity with id 7.
        assertEquals(3, ((TabLayout) picker.findViewById(R.id.tabs)).getTabCount());
        SelectorFragment free = tab(picker, "normal");
        assertEquals("Amsterdam", ((ListItem) free.items.get(0)).cityName);
        tap(free, "Paris");
        assertEquals("_premium", result(picker));

        picker = openPicker(ConnectionStatus.LEVEL_NOTCONNECTED);
        tap(tab(picker, "premium"), "London");
        assertEquals("_premium", result(picker));

        picker = openPicker(ConnectionStatus.LEVEL_NOTCONNECTED);
        showTab(picker, 2);
        tap(tab(picker, "streaming"), "London");
        assertEquals("_premium", result(picker));

        picker = openPicker(ConnectionStatus.LEVEL_NOTCONNECTED);
        tap(tab(picker, "normal"), "London");
        assertEquals("setcity,7,normal", result(picker));
    }

    @Test
    public void whileConnectedTheConnectedRowStaysAndOthersAskFirst() {
        // A premium user connected to city 5: that city is the first row of the premium tab and is
        // marked connected.
        SolneRia.isPremium = true;
        app().getSharedPreferences("PREFS", 0).edit().putInt("current_city", 5).commit();
        SelectorTabsActivity picker = openPicker(ConnectionStatus.LEVEL_CONNECTED);
        SelectorFragment premium = tab(picker, "premium");
        assertTrue(((ListItem) premium.items.get(0)).isConnected);
        tap(premium, "Amsterdam");
        // Tapping the row that is already connected gives no result.
        assertNull(result(picker));

        // Any other city asks first. No leaves the picker open, and yes finishes with connectcity
        // for Tokyo's id 21.
        tap(premium, "Tokyo");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(result(picker));
        tap(premium, "Tokyo");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("connectcity,21,normal", result(picker));

        picker = openPicker(ConnectionStatus.LEVEL_CONNECTED);
        showTab(picker, 2);
        // In the streaming tab the command carries the row's service, here streaming_netflix_us,
        // where the normal tab puts its kind.
        tap(tab(picker, "streaming"), "New York City");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("connectcity,11,streaming_netflix_us", result(picker));
    }

    @Test
    public void searchFiltersEveryCreatedTabAndLaterOnes() {
        SelectorTabsActivity picker = openPicker(ConnectionStatus.LEVEL_NOTCONNECTED);
        SearchView search = search(picker);
        // YORK finds New York City in each tab already created, so matching ignores case.
        search.setQuery("YORK", false);
        for (String type : new String[]{"premium", "normal"}) {
            assertEquals(1, tab(picker, type).items.size());
            assertEquals("New York City", ((ListItem) tab(picker, type).items.get(0)).cityName);
        }
        // The streaming tab, created only now, still comes up filtered: 5 rows, where the
        // recreated picker shows 10 with no query.
        showTab(picker, 2);
        assertEquals(5, tab(picker, "streaming").items.size());

        // A country word also matches: kingdom leaves one row in the normal tab, and an empty
        // query brings back all 7.
        search.setQuery("kingdom", false);
        assertEquals(5, tab(picker, "streaming").items.size());
        assertEquals(1, tab(picker, "normal").items.size());
        search.setQuery("", false);
        assertEquals(7, tab(picker, "normal").items.size());
    }

    @Test
    public void favouriteIconSavesAndEveryTabFollows() {
        SolneRia.isPremium = true;
        SelectorTabsActivity picker = openPicker(ConnectionStatus.LEVEL_NOTCONNECTED);
        SelectorFragment free = tab(picker, "normal");
        // getView builds a row view for London, and a click on its favourite icon saves at once.
        View londonRow = free.listView.getAdapter().getView(row(free, "London"), null, free.listView);
        londonRow.findViewById(R.id.ivFavourite).performClick();
        // Favourites are stored as comma-separated ids in s_favourites, and the premium tab marks
        // the same city without reopening.
        assertEquals("7", app().getSharedPreferences("PREFS", 0).getString("s_favourites", null));
        SelectorFragment premium = tab(picker, "premium");
        assertTrue(((ListItem) premium.items.get(row(premium, "London"))).isFavourite);

        showTab(picker, 2);
        SelectorFragment streaming = tab(picker, "streaming");
        streaming.listView.getAdapter().getView(0, null, streaming.listView).findViewById(R.id.ivFavourite).performClick();
        // The streaming row is stored under its own id, 5007, after 7. Clicking London's icon
        // again removes only 7, so the streaming row stays a favourite.
        assertEquals("7,5007", app().getSharedPreferences("PREFS", 0).getString("s_favourites", null));

        londonRow.findViewById(R.id.ivFavourite).performClick();
        assertEquals("5007", app().getSharedPreferences("PREFS", 0).getString("s_favourites", null));
        assertFalse(((ListItem) premium.items.get(row(premium, "London"))).isFavourite);
        assertTrue(((ListItem) streaming.items.get(0)).isFavourite);
    }

    @Test
    public void recreatedTabsKeepTheirKindAndUnknownServicesStillShow() {
        // Showing tab 1 makes the ViewPager create tab 2, so recreate() restores all three
        // fragments; the asserts check that each comes back with its kind.
        ActivityController<SelectorTabsActivity> controller = pickerController(ConnectionStatus.LEVEL_NOTCONNECTED);
        showTab(controller.get(), 1);
        SelectorTabsActivity picker = controller.recreate().get();
        idle();
        SelectorFragment streaming = tab(picker, "streaming");
        assertEquals(10, streaming.items.size());
        search(picker).setQuery("YORK", false);
        assertEquals(1, tab(picker, "normal").items.size());
        tap(tab(picker, "premium"), "New York City");
        assertEquals("_premium", result(picker));

        // For the service disney_uk, the row's title is the service string itself.
        ListItem unknown = new ListItem(streaming, 7, "London", "United Kingdom", "streaming", false, false, false, true, "disney_uk", false);
        View row = unknown.getView(LayoutInflater.from(picker), null);
        assertEquals("disney_uk", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
    }
}
