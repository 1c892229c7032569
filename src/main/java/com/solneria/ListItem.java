/*
 * Each instance is one row of the location list, built from a city or streaming entry, and draws
 * that row into an inflated view. getView chooses the layout, the text and the icons by the item
 * type and by the user's premium status, and keeps the view it returns in mView and imgFavourite.
 * Clicking the favourite icon runs toggleFavourite, which updates the favourites string in shared
 * preferences and then tells the owning SelectorFragment to refresh. setFavourite and
 * toggleFavourite rely on getView having already run for this item.
 */
package com.solneria;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * The fields are public and set once by the constructor, except isFavourite, which the favourite
 * methods change later.
 */
public class ListItem implements Item, View.OnClickListener {

    public View mView;
    public String cityName;
    public String countryName;
    public int cityId;
    public boolean isBestCity = false;
    public boolean isConnected = false;
    public boolean isFavourite = false;
    public SelectorFragment fragment = null;
    public String type = "";
    public String streaming_type = "";
    ImageView imgFavourite = null;
    boolean isPremium = false;
    boolean isPremiumOnly = false;

    public ListItem(SelectorFragment fragment, int id, String cityname, String countryname, String type,  boolean bestCity, boolean connected, boolean isfavourite, boolean isPremium, String streaming_type, boolean premiumOnly) {
        cityId = id;
        cityName = cityname;
        countryName = countryname;
        isBestCity = bestCity;
        isConnected = connected;
        isFavourite = isfavourite;
        this.fragment = fragment;
        this.type = type;
        this.isPremium = isPremium;
        this.streaming_type = streaming_type;
        this.isPremiumOnly = premiumOnly;
    }

    /**
     * Looks up a static int field by name on a generated resource class through reflection.
     * Because the field is static, the argument passed to getInt is ignored. Any failure, such as
     * no resource with that name, is printed and returns 0, which callers treat as "not found".
     */
    public static int getResId(String resName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {

        // A recycled convertView is reused as it is, so it is expected to have been inflated for
        // the same row type.
        View view = convertView;

        ImageView ivFlag;
        TextView tvCity;
        TextView tvCountry;
        TextView tvTitle;
        TextView tvDescription;
        TextView tvExtra;

        if (view == null) {
            // Streaming rows use streaming_item and every other type uses location_item; the views
            // looked up below must exist in both layouts.
            if (type.equals("streaming")) {
                view = inflater.inflate(R.layout.streaming_item, null);
            } else {
                view = inflater.inflate(R.layout.location_item, null);
            }
        }

        ivFlag = view.findViewById(R.id.ivFlag);
        imgFavourite = view.findViewById(R.id.ivFavourite);


        tvExtra = view.findViewById(R.id.tvExtra);

        tvCity = view.findViewById(R.id.tvCity);
        tvCountry = view.findViewById(R.id.tvCountry);

        if (type.equals("streaming")) {

            // Streaming resources are found by naming convention: for streaming_type "x", the icon
            // is drawable streaming_x, the title is string streaming_t_x and the description is
            // string streaming_b_x.
            ivFlag.setImageResource(getResId("streaming_" + streaming_type, R.drawable.class));

            tvTitle = view.findViewById(R.id.tvTitle);
            int titleId = getResId("streaming_t_" + streaming_type, R.string.class);
            // A missing title string falls back to the raw streaming_type text, and a missing
            // description string falls back to an empty line.
            tvTitle.setText(titleId == 0 ? streaming_type : view.getContext().getString(titleId));

            tvDescription = view.findViewById(R.id.tvDescription);
            int descriptionId = getResId("streaming_b_" + streaming_type, R.string.class);
            tvDescription.setText(descriptionId == 0 ? "" : view.getContext().getString(descriptionId));

        } else {

            tvCity.setText(cityName);
            tvCountry.setText(countryName);
            // The flag drawable name comes from the country name in lower case with spaces turned
            // into underscores, so "United Kingdom" becomes united_kingdom.
            ivFlag.setImageResource(getResId((countryName).toLowerCase(Locale.ROOT).replace(' ', '_'), R.drawable.class));

            tvExtra.setVisibility(View.VISIBLE);
        }

        // There are three tiers. Premium locations, streaming rows and premium users all get the
        // full-speed look. Free users see premium-only locations greyed out and all other
        // locations marked as limited. Colours are ARGB, so 0xff008800 is an opaque green.
        if (isPremium || type.equals("streaming") || SolneRia.isPremium) {
            imgFavourite.setImageResource(R.drawable.wifi_signal);
            tvExtra.setText("Unlimited Speed");
            tvExtra.setTextColor(0xff008800);
        } else {
            if (isPremiumOnly) {
                imgFavourite.setImageResource(R.drawable.wifi_low );
                tvExtra.setText("Premium Location Only");

                tvExtra.setTextColor(0xffaaaaaa);
                tvCity.setTextColor(0xffcccccc);
                tvCountry.setTextColor(0xffcccccc);
            } else {
                imgFavourite.setImageResource(R.drawable.wifi_signal_amber);
                tvExtra.setText("Restricted to 2Mbit/s");

                tvExtra.setTextColor(0xffaaaaaa);
                tvCity.setTextColor(0xffaaaaaa);
                tvCountry.setTextColor(0xff000000);
            }
        }

        // The flag is made non-focusable so that it does not take focus away from the row.
        ivFlag.setFocusable(false);
        ivFlag.setFocusableInTouchMode(false);

        // The ivFavourite view shows the signal icon set above, and clicking it toggles the
        // favourite.
        imgFavourite.setOnClickListener(this);

        mView = view;

        return view;
    }

    @Override
    public int getViewType() {
        // The adapter uses this ordinal to choose which kind of row view to recycle.
        return LocationAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public void onClick(View v) {
        toggleFavourite(v);
    }

    public void setFavourite(boolean fav) {
        // Only premium users can change the favourite through this method. It needs imgFavourite,
        // which getView sets.
        if (!SolneRia.isPremium) return;
        isFavourite = fav;

        imgFavourite.setImageResource(fav ? R.drawable.favorite_star_icon : R.drawable.fav_grey);

    }

    @Override
    public String toString() {
        return cityId + "," + cityName + "," + countryName;
    }

    public void toggleFavourite(View mView) {

        SharedPreferences sharedPref = fragment.getActivity().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        Favourites fav = new Favourites(sharedPref.getString("s_favourites", ""));
        SharedPreferences.Editor editor = sharedPref.edit();
        // Streaming ids are offset by 5000 so they share one favourites set with location ids
        // without clashing. For example, streaming id 3 is stored as 5003.
        int cid = (type.equals("streaming")) ? cityId + 5000 : cityId;

        if (isFavourite) {
            isFavourite = false;
            ((ImageView)mView.findViewById(R.id.ivFavourite)).setImageResource(R.drawable.fav_grey);
            fav.remove(cid);

            // When an item is unfavourited, the "favourites" key is also deleted in the same edit,
            // alongside the rewritten s_favourites string.
            editor.remove("favourites");
            editor.putString("s_favourites", fav.toString());
        } else {
            isFavourite = true;
            ((ImageView)mView.findViewById(R.id.ivFavourite)).setImageResource(R.drawable.favorite_star_icon);
            fav.add(cid);
            editor.putString("s_favourites", fav.toString());
        }
        editor.apply();

        // Runs after the preference edit has been applied, so the fragment reads the updated list.
        fragment.updateFavourites();
    }
}
