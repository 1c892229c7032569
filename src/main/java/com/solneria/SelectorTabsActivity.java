/*
 * Hosts the location picker: a tabbed ViewPager of SelectorFragment pages plus a toolbar search
 * box. The caller passes the colon-separated locations string and the last connection level as
 * intent extras. The fragments read both through public fields here. Search text is pushed to each
 * tab the pager adapter has created and kept in currentFilter for lists built later. A choice ends
 * the activity with RESULT_OK and a "cmd" extra.
 */
package com.solneria;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.solneria.ui.main.SectionsPagerAdapter;
import com.google.android.material.tabs.TabLayout;

public class SelectorTabsActivity extends AppCompatActivity {

    /**
     * Ordinal of a ConnectionStatus value, compared by the fragments with LEVEL_NOTCONNECTED's
     * ordinal; it is 0 when the extra is missing.
     */
    public int lastLevel;
    public String currentFilter = "";
    /**
     * Taken from the LOCATIONS extra; null when the extra is absent.
     */
    public String locationsString;

    private SectionsPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selector_tabs);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(Color.DKGRAY);
        }

        pagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        Intent intent = getIntent();
        // The fragments read these fields when they build their lists.
        locationsString = intent.getStringExtra("LOCATIONS");
        lastLevel = intent.getIntExtra("MAIN_FRAGMENT_LASTLEVEL", 0);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle(getString(R.string.locations_title));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The navigation arrow only finishes, so the caller gets RESULT_CANCELED because no result
        // was set.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.locations_filter, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Tabs not yet created are skipped; they apply currentFilter when they build their
                // list.
                if(pagerAdapter.premiumFragment != null) pagerAdapter.premiumFragment.setSearch(s);
                if(pagerAdapter.freeFragment != null) pagerAdapter.freeFragment.setSearch(s);
                if(pagerAdapter.streamingFragment != null) pagerAdapter.streamingFragment.setSearch(s);
                currentFilter = s;
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Ends the picker with RESULT_OK and the command under "cmd", e.g. "setcity,7,normal"; both
     * tap paths and the premium button end here.
     */
    public void returnWithData(String cmd) {
        Intent intent = new Intent();
        intent.putExtra("cmd", cmd);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Lets each created tab resync its favourite markers after a favourite changes in any tab.
     */
    public void updateFavourites() {
        if(pagerAdapter.premiumFragment != null) pagerAdapter.premiumFragment.favouritesUpdated();
        if(pagerAdapter.freeFragment != null) pagerAdapter.freeFragment.favouritesUpdated();
        if(pagerAdapter.streamingFragment != null) pagerAdapter.streamingFragment.favouritesUpdated();
    }
}
