/*
 * ArrayAdapter over Item rows, each of which builds its own view and reports its own row type.
 * getView and getItemViewType only forward to the Item at that position, so the adapter itself
 * holds no row layout logic.
 */
package com.solneria;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class VoteLocationAdapter extends ArrayAdapter<Item> {

    private ArrayList<Location> dataSet;
    Context mContext;

    public enum RowType {
        LIST_ITEM, HEADER_ITEM
    }
    public LayoutInflater mInflater;
    private int lastPosition = -1;

    public VoteLocationAdapter(Context context, List<Item> listStorage) {
        super(context, 0, listStorage);
        mInflater = LayoutInflater.from(context);
    }
  
    @Override
    public int getViewTypeCount() {
        // The view type count comes from LocationAdapter.RowType, so any view type an Item returns
        // must stay below that enum's size.
        return LocationAdapter.RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        Item component = getItem(position);
        // The recycled view is passed straight through, so each Item must handle a convertView
        // made by another Item of the same view type.
        return component.getView(mInflater, convertView);
    }
}
