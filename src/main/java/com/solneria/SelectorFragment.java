/*
 * Shows one tab of the location picker: a list of cities built from the host activity's
 * colon-separated locations string and filtered by its search text. setLocations parses each
 * "id,city,country,type,premiumFlag" record into Location models and ListItem rows, orders the
 * rows and wires a click handler. On normal tabs the order is connected city, best city, then the
 * rest; the favourites tab shows favourites only. A tap either returns "_premium" or returns a
 * command such as "setcity,7,normal" or "connectcity,7,normal" through SelectorTabsActivity, which
 * finishes with it. items is the filtered view of allItems that the adapter shows.
 */
package com.solneria;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solneria.ui.main.PageViewModel;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;

import java.util.ArrayList;
import java.util.List;

public class SelectorFragment extends Fragment {


    private PageViewModel pageViewModel;

    /**
     * When true this tab lists only favourite cities, and only for premium users;
     * favouritesUpdated then rebuilds the list instead of toggling flags.
     */
    public boolean isFavourites = false;

    // The fragment argument representing the section number for a
    // fragment.
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_NODE_TYPE = "node_type";

    /**
     * "streaming" builds a fixed list on two cities; "premium" and "streaming" flag rows as
     * premium and require premium to connect; other values build the normal list.
     */
    public String node_type = "normal";

    IOpenVPNServiceInternal mService = null;

    /**
     * Rebuilt by every setLocations call and searched by findLocationByCityId.
     */
    ArrayList<Location> dataModels;
    ListView listView;
    private LocationAdapter adapter;

    /**
     * allItems holds every row built by setLocations; items is the subset matching the current
     * search filter, and both the adapter and the click handler index it.
     */
    ArrayList<Item> items = new ArrayList<Item>();
    ArrayList<Item> allItems = new ArrayList<Item>();

    public View mainView;

    /**
     * Distinct country names in first-seen order, collected while parsing records.
     */
    ArrayList<String> countries = new ArrayList<String>();

    int pIndex;
    /**
     * Assigned in setLocations; favouritesUpdated returns early while it is still null, i.e.
     * before the first list build.
     */
    SharedPreferences sharedPref;

    /**
     * Updated by the list's selection listener; -1 means nothing is selected.
     */
    int selectedItem = -1;

    private BroadcastReceiver listener =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getStringExtra("type") =="time") {
                        intent.getStringExtra("time");
                    }
                }
            };

    /**
     * The section number and node_type go into the arguments bundle, so a fragment recreated by
     * the system gets them back in onCreate.
     */
    public static SelectorFragment newInstance(int index, String node_type) {
        SelectorFragment fragment = new SelectorFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        bundle.putString(ARG_NODE_TYPE, node_type);
        fragment.setArguments(bundle);
        // The fields are also set directly so they hold before onCreate runs; onCreate re-reads
        // node_type from the bundle after recreation.
        fragment.pIndex = index;
        fragment.node_type = node_type;
        return fragment;
    }

    /**
     * Linear search of dataModels; returns the first match, or null when no location has that id.
     */
    private Location findLocationByCityId(int cityId) {
        for(Location l : dataModels) {
            if (l.cityId == cityId) {
                return l;
            }
        }

        return null;
    }

    /**
     * Hands the command to the host, which sets it as the activity result and finishes; the cast
     * requires the host to be SelectorTabsActivity.
     */
    private void returnWithData(String cmd) {
        SelectorTabsActivity realActivity = (SelectorTabsActivity) getActivity();
        realActivity.returnWithData(cmd);
    }

    /**
     * With an active connection (lastLevel not LEVEL_NOTCONNECTED's ordinal) asks for confirmation
     * before returning "connectcity,<id>,<type>"; otherwise returns it at once. type arrives
     * already expanded, e.g. "streaming_netflix_uk".
     */
    public void doConnect(final int cityId, final String type) {
        System.out.println("=== in doConnect()");
        final Location l = findLocationByCityId(cityId);
        System.out.println("=== Location is " + l);

        SelectorTabsActivity realActivity = (SelectorTabsActivity) getActivity();
        if(realActivity.lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED.ordinal()) {
            System.out.println("=== Is connected, so show dialog");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // l is dereferenced here, so cityId must be present in dataModels whenever a
            // connection is active.
            builder.setMessage(getString(R.string.about_to_connect, l.cityName + ", " + l.countryName))
                    .setTitle(R.string.about_to_connect_title);
            builder.setPositiveButton("Yes", (dialog, id) -> returnWithData("connectcity," + cityId + "," + type));
            // Declining only closes the dialog; the picker stays open.
            builder.setNegativeButton("No", (dialog, id) -> {

            });
            AlertDialog dialog = builder.create();
            System.out.println("=== " + dialog);
            dialog.show();
        } else {
            returnWithData("connectcity," + cityId + "," + type);
        }
    }

    /**
     * Brings the favourite flag of existing rows in line with stored favourites without
     * rebuilding; the favourites tab reloads instead, because its membership itself changes.
     */
    public void favouritesUpdated() {
        if(sharedPref == null) return;

        if(isFavourites) {
            reloadItems();
            return;
        } else {
            Favourites f = new Favourites(sharedPref.getString("s_favourites", ""));

            for(Item i : allItems) {
                try {
                    ListItem li = (ListItem)i;

                    // Streaming entries are stored with the city id offset by 5000, so a streaming
                    // row on city 7 is looked up as 5007, apart from the normal city 7.
                    boolean isFav = f.hasCity(li.type.equals("streaming") ? li.cityId + 5000 : li.cityId);
                    // Only rows whose state differs are touched.
                    if(li.isFavourite != isFav) {
                        li.setFavourite(isFav);
                    }

                } catch(ClassCastException e) {

                } catch(NullPointerException e) {

                }
            }
        }
    }

    /**
     * Used for the status bar below: (25, 102, 127) packs to 0xFF19667F.
     */
    public int getIntFromColor(int Red, int Green, int Blue) {
        Red = (Red << 16) & 0x00FF0000; //Shift red 16-bits and mask out other stuff
        Green = (Green << 8) & 0x0000FF00; //Shift Green 8-bits and mask out other stuff
        Blue = Blue & 0x000000FF; //Mask out anything not blue.

        return 0xFF000000 | Red | Green | Blue; //0xFF000000 for 100% Alpha. Bitwise OR everything together.
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == 1) {
            Uri uri = data.getData();

            String newText = uri.toString();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel only receives the section index here; the list content comes from the host
        // activity's fields.
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        // Defaults to 1 when the fragment was created without arguments.
        int index = 1;
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
            // Keeps the current field value if the bundle lacks the key.
            node_type = getArguments().getString(ARG_NODE_TYPE, node_type);
        }
        pageViewModel.setIndex(index);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_selector, container, false);

        listView = root.findViewById(R.id.list);

        // setStatusBarColor exists from API 21 (Lollipop) on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Replaces the dark grey that SelectorTabsActivity.onCreate set with rgb(25, 102,
            // 127).
            this.getActivity().getWindow().setStatusBarColor(getIntFromColor(25, 102, 127));
        }

        ((ListView) root.findViewById(R.id.list)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                selectedItem = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedItem = -1;
            }

        });

        // mainView must be set before setLocations below, because on the favourites tab it toggles
        // views found through mainView.
        this.mainView = root;

        // Registered here and unregistered in onDestroy; a LocalBroadcastManager receiver only
        // gets broadcasts sent within this app.
        IntentFilter filter = new IntentFilter("STATUS_UPDATE");

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        manager.registerReceiver(listener, filter);

        SelectorTabsActivity realActivity = (SelectorTabsActivity)getActivity();
        // The list is built from the locations string that SelectorTabsActivity read from its
        // launch intent.
        setLocations(realActivity.locationsString);

        root.findViewById(R.id.btnGoPremium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the "_premium" command instead of a city.
                returnWithData("_premium");
            }
        });



        return root;
    }

    /**
     * Asks the host to refresh each existing tab, so a favourite changed in one tab shows in the
     * others.
     */
    public void updateFavourites() {
        SelectorTabsActivity realActivity = (SelectorTabsActivity)getActivity();
        realActivity.updateFavourites();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        manager.unregisterReceiver(listener);
        super.onDestroy();
    }

    public void reloadItems() {
        // Does nothing when detached, since setLocations needs the activity for preferences and
        // the locations string.
        if(getActivity() == null) return;
        SelectorTabsActivity realActivity = (SelectorTabsActivity)getActivity();
        setLocations(realActivity.locationsString);
    }

    /**
     * Rebuilds every list from scratch, so repeated calls are fine; it needs an attached activity
     * and the listView from onCreateView.
     */
    public void setLocations(String locations) {
        sharedPref = getActivity().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        dataModels = new ArrayList<Location>();
        items.clear();
        allItems.clear();
        countries.clear();

        if(node_type.equals("streaming")) {
            // The streaming tab ignores the locations string: each "uk" service becomes a row on
            // city 7 (London) and any other on city 11 (New York City), with the service key as
            // streaming_type.
            String[][] streamingLocations = new String[][]{
                    {"uk", "netflix_uk"},
                    {"us", "netflix_us"},
                    {"uk", "bbc_iplayer"},
                    {"uk", "itv_hub"},
                    {"us", "hbo_now"},
                    {"us", "cbs"},
                    {"uk", "youtube_premium_uk"},
                    {"us", "youtube_premium_us"},
                    {"uk", "other_uk"},
                    {"us", "other_us"}
            };
            for(int i = 0; i < streamingLocations.length; i++) {
                String[] thisLocation = streamingLocations[i];
                ListItem meListItem;
                if(thisLocation[0].equals("uk")) {
                    meListItem = new ListItem(this, 7, "London", "United Kingdom", "streaming", false, false, false, true, thisLocation[1], false);
                } else {
                    meListItem = new ListItem(this, 11, "New York City", "United States", "streaming", false, false, false, true, thisLocation[1], false);
                }
                this.items.add(meListItem);
                this.allItems.add(meListItem);
            }
            // Only the two cities go into dataModels, which is enough for findLocationByCityId to
            // resolve any streaming row.
            this.dataModels.add(new Location(7, "London", "United Kingdom", "streaming", false, false, false, false));
            this.dataModels.add(new Location(11, "New York City", "United States", "streaming", false, false, false, false));
        } else {
            int current_city = sharedPref.getInt("best_city", 0);
            Favourites f = new Favourites(sharedPref.getString("s_favourites", ""));

            List<ListItem> favs = new ArrayList<ListItem>();
            List<ListItem> nofavs = new ArrayList<ListItem>();
            List<ListItem> streaming = new ArrayList<ListItem>();

            // Records are split on ':' and fields on ','; in "7,London,United
            // Kingdom,normal,0::11,..." the empty piece between the colons is skipped below.
            String[] arr = locations.split(":");

            ListItem thisCity = null;
            ListItem connectedCity = null;

            for(String l : arr) {
                if(!l.equals("")) {
                    // Non-premium users get no rows on the favourites tab; the premium advert is
                    // shown there instead, further down.
                    if(isFavourites && !SolneRia.isPremium) continue;

                    String[] parts = l.split(",");
                    Location l2 = new Location();
                    // Each record needs at least five fields and a numeric id; otherwise parsing
                    // throws.
                    l2.cityId = Integer.parseInt(parts[0]);
                    l2.cityName = parts[1];
                    l2.countryName = parts[2];
                    l2.type = parts[3];
                    // Only the exact string "1" marks a city as premium-only.
                    l2.isPremiumOnly = parts[4].equals("1");

                    // Rows in the premium and streaming tabs are flagged premium regardless of the
                    // record.
                    boolean isPremium = node_type.equals("premium") || node_type.equals("streaming");

                    if(!this.countries.contains(l2.countryName)) {
                        this.countries.add(l2.countryName);
                    }

                    // Only a normal-type record with the stored best_city id is marked; a
                    // streaming record with the same id is not.
                    if(l2.cityId == current_city && "normal".equals(l2.type)) {
                        l2.isBestCity = true;
                    }

                    if(f.hasCity(l2.type.equals("streaming") ? l2.cityId + 5000 : l2.cityId)) {
                        l2.isFavourite = true;
                    }

                    SelectorTabsActivity realActivity = (SelectorTabsActivity)getActivity();
                    // A city counts as connected only when a connection is active and both its id
                    // and type match current_city and current_city_type.
                    if(realActivity.lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED.ordinal()) {
                        int c1 = sharedPref.getInt("current_city", 0);
                        String ct1 = sharedPref.getString("current_city_type", "normal");
                        if(c1 == l2.cityId && ct1 != null && ct1.equals(l2.type)) {
                            l2.isConnected = true;
                        }
                    }

                    this.dataModels.add(l2);

                    // streaming_type is empty for rows built from the locations string.
                    ListItem meListItem = new ListItem(this, l2.cityId, l2.cityName, l2.countryName, l2.type, l2.isBestCity, l2.isConnected, l2.isFavourite, isPremium, "", l2.isPremiumOnly);
                    if(l2.type.equals("streaming")) {
                        streaming.add(meListItem);
                    }

                    // Besides the streaming list, each row goes to at most one of connectedCity,
                    // favs (favourites tab only), thisCity or nofavs (non-streaming rest); if
                    // several rows match, the last wins for connectedCity and thisCity.
                    if(l2.isConnected) {
                        connectedCity = meListItem;
                    } else {
                        if(l2.isFavourite && isFavourites && SolneRia.isPremium) {
                            favs.add(meListItem);
                        } else {
                            if(l2.isBestCity) {
                                thisCity = meListItem;
                            } else {
                                if(!l2.isBestCity && !l2.type.equals("streaming")) {
                                    nofavs.add(meListItem);
                                }
                            }
                        }
                    }
                }
            }

            // The connected city heads normal tabs; the favourites tab leaves it out even if it is
            // a favourite.
            if(connectedCity != null && !isFavourites) {
                this.items.add(connectedCity);
                this.allItems.add(connectedCity);
            }

            if(favs.size() > 0 && isFavourites) {
                for(ListItem favcity : favs) {
                    this.items.add(favcity);
                    this.allItems.add(favcity);
                }
            }

            // The favourites tab shows the empty label when a premium user has no favourites, and
            // the premium advert to everyone else.
            if(isFavourites) {
                if(SolneRia.isPremium) {
                    mainView.findViewById(R.id.lblNoFavourites).setVisibility(favs.size() == 0 ? View.VISIBLE : View.INVISIBLE);
                    mainView.findViewById(R.id.premiumAd).setVisibility(View.INVISIBLE);
                } else {
                    mainView.findViewById(R.id.lblNoFavourites).setVisibility(View.INVISIBLE);
                    mainView.findViewById(R.id.premiumAd).setVisibility(View.VISIBLE);
                }
            } else {
                if(node_type.equals("streaming")) {
                    for (ListItem streamLocation : streaming) {
                        items.add(streamLocation);
                        allItems.add(streamLocation);
                    }
                } else {
                    if (thisCity != null) {
                        this.items.add(thisCity);
                        this.allItems.add(thisCity);
                    }
                    for (ListItem item : nofavs) {
                        this.items.add(item);
                        this.allItems.add(item);
                    }
                }
            }
        }

        // The adapter is given the items list that setSearch later refilters in place.
        adapter = new LocationAdapter(getActivity(), items);

        SelectorTabsActivity realActivity = (SelectorTabsActivity)getActivity();
        // Reapplies the activity's current search text so a rebuilt list keeps the filter.
        setSearch(realActivity.currentFilter);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            try {
                // position indexes items, the filtered list, matching what the adapter shows.
                ListItem li = (ListItem) this.items.get(position);

                // Premium and streaming tabs, and premium-only cities, send non-premium users to
                // the upgrade command instead of connecting.
                if (node_type.equals("premium") || node_type.equals("streaming") || li.isPremiumOnly) {
                    if (!SolneRia.isPremium) {
                        returnWithData("_premium");
                        return;
                    }
                }

                // Tapping the already connected city does nothing and leaves the picker open.
                if(li.isConnected) {
                    // Leave it alone
                } else {
                    int current_city = sharedPref.getInt("current_city", 0);
                    System.out.println("=== Trying to connect to " + li.cityId + ", current is " + current_city);
                    SelectorTabsActivity realActivity1 = (SelectorTabsActivity)getActivity();
                    // With an active connection to a different city id the switch is confirmed
                    // through doConnect; otherwise it returns "setcity", e.g.
                    // "setcity,11,streaming_netflix_us" for a US Netflix row.
                    if(realActivity1.lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED.ordinal() && li.cityId != current_city) {
                        System.out.println("=== doing doConnect()");
                        this.doConnect(li.cityId, li.type.equals("streaming") ? "streaming_" + li.streaming_type : li.type);
                    } else {
                        System.out.println("=== Just setting");
                        String cmd = "setcity," + li.cityId + "," + (li.type.equals("streaming") ? "streaming_" + li.streaming_type : li.type);
                        System.out.println("=== " + cmd);
                        returnWithData(cmd);
                    }
                }
            } catch(Exception e) {

            }
        });
    }

    /**
     * Case-insensitive substring match on country or city name; an empty filter keeps every row,
     * and "king" keeps London via "United Kingdom".
     */
    public void setSearch(String filter) {
        this.items.clear();

        for(Item item : allItems) {
            // Any row whose class is not exactly ListItem, such as a category header, is always
            // kept.
            if(item.getClass() == ListItem.class) {
                ListItem li = (ListItem)item;
                if(li.countryName.toUpperCase().contains(filter.toUpperCase()) || li.cityName.toUpperCase().contains(filter.toUpperCase())) {
                    this.items.add(item);
                }
            } else {
                // Add categories
                this.items.add(item);
            }
        }

        // Null until the first setLocations, e.g. when the activity's search fires before this
        // tab's view exists.
        if(this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }
}
