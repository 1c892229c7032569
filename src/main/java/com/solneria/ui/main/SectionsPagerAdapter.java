/*
 * Supplies the location picker's three tabs. It creates a SelectorFragment for each position and
 * keeps each live fragment in a public field, so callers can reach the premium, free and streaming
 * pages.
 */
package com.solneria.ui.main;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solneria.R;
import com.solneria.SelectorFragment;

/**
 * The three tabs of the location picker: premium, free and streaming.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private static final int[] TAB_TITLES = new int[]{R.string.tab_premium, R.string.tab_free, R.string.tab_streaming};
    /**
     * Indexed like TAB_TITLES, so both arrays must keep the same length and order.
     */
    private static final String[] NODE_TYPES = new String[]{"premium", "normal", "streaming"};
    private final Context mContext;

    public SelectorFragment premiumFragment;
    public SelectorFragment freeFragment;
    public SelectorFragment streamingFragment;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        // Only the visible tab's fragment is resumed; the others stay at a lower lifecycle state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 1, for example, creates SelectorFragment.newInstance(2, "normal").
        return SelectorFragment.newInstance(position + 1, NODE_TYPES[position]);
    }

    /**
     * Also called for tabs that the system restored, which getItem never sees.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SelectorFragment fragment = (SelectorFragment) super.instantiateItem(container, position);
        if (position == 0) {
            premiumFragment = fragment;
        } else if (position == 1) {
            freeFragment = fragment;
        } else {
            // Any position past 1 is treated as the streaming tab.
            streamingFragment = fragment;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        // The count comes from TAB_TITLES, so adding a tab means extending both arrays.
        return TAB_TITLES.length;
    }
}
