/*
 * Keeps an ordered, duplicate-free list of favourite ids, parsed from a comma-separated string and
 * written back to the same form by toString.
 */
package com.solneria;

import java.util.ArrayList;

/**
 * Favourite city ids, stored as a comma-separated string. Streaming ids are offset by 5000.
 */
public class Favourites {

    private final ArrayList<Integer> cities = new ArrayList<Integer>();

    public Favourites(String favourites) {
        // Empty pieces are skipped, so "" gives an empty list and "3,,5005" gives [3, 5005]; a
        // non-numeric piece throws NumberFormatException.
        for (String id : favourites.split(",")) {
            if (!id.equals("")) {
                cities.add(Integer.parseInt(id));
            }
        }
    }

    public boolean hasCity(int cityId) {
        return cities.contains(cityId);
    }

    public void add(int cityId) {
        if (!hasCity(cityId)) {
            cities.add(cityId);
        }
    }

    public void remove(int cityId) {
        // Integer.valueOf selects remove(Object), so the id is removed by value rather than used
        // as a list index.
        cities.remove(Integer.valueOf(cityId));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Integer cityId : cities) {
            if (sb.length() > 0) sb.append(",");
            sb.append(cityId);
        }
        return sb.toString();
    }
}
