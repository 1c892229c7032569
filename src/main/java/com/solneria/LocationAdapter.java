/*
 * VoteLocationAdapter under another name; it adds no behaviour of its own.
 */
package com.solneria;

import android.content.Context;

import java.util.List;

public class LocationAdapter extends VoteLocationAdapter {

    public LocationAdapter(Context context, List<Item> listStorage) {
        super(context, listStorage);
    }
}
