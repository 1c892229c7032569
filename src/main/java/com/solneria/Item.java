package com.solneria;

import android.view.LayoutInflater;
import android.view.View;

/**
 * A row of the location and vote lists.
 */
public interface Item {
    View getView(LayoutInflater inflater, View convertView);

    int getViewType();
}
