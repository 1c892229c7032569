/*
 * List row showing a country name with a flag image, found by turning the name into a drawable
 * resource name and looking up that field by reflection on R.drawable. getView reuses a recycled
 * row when one is given, fills it and remembers it in mView.
 */
package com.solneria;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.Locale;

public class VoteItem implements Item, View.OnClickListener {

    public String countryName;
    public View mView;
    public VoteActivity activity;

    public VoteItem(VoteActivity activity, String value) {

        this.countryName = value;
    }

    /**
     * Reads a static int field of the given class by name, so this returns the resource ID whose
     * field name equals resName, or 0 after printing the stack trace when no such field exists.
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
    public View getView(LayoutInflater inflater, @Nullable View convertView) {


        final View view = convertView != null ? convertView : inflater.inflate(R.layout.vote_item, null);

        TextView txtCountry = view.findViewById(R.id.tvCountry);
        ImageView imgFlag = view.findViewById(R.id.ivFlag);
        txtCountry.setText( countryName );

        // The name is lower-cased and spaces become underscores, so "United Kingdom" looks up
        // R.drawable.united_kingdom.
        imgFlag.setImageResource( getResId(countryName.toLowerCase(Locale.ROOT).replace(' ', '_'), R.drawable.class));


        mView = view;
        return view;
    }

    @Override
    public int getViewType() {
        return VoteLocationAdapter.RowType.LIST_ITEM.ordinal();
    }

    @Override
    public void onClick(View view) {
        // star clicked..
        view.findViewById(R.id.ivFavourite);
    }

    @NonNull
    @Override
    public String toString() {
        return countryName;
    }
}
