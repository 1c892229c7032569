/*
 * Holds one VPN location or streaming entry and turns it into a JSONObject and back. The JSON
 * constructor reads the keys that toJSON writes, so the two together preserve id, names, best-city
 * flag, type and premium-only flag. isConnected and isFavourite are not part of the JSON form.
 */
package com.solneria;

import org.json.JSONException;
import org.json.JSONObject;

public class Location {

    public String cityName;
    public String countryName;
    public int cityId;
    public boolean isBestCity = false;
    public boolean isConnected = false;
    public boolean isFavourite = false;
    public boolean isPremiumOnly = false;
    public String type;

    public Location() {
    }


    public Location(int id, String cityname, String countryname,  String type, boolean bestCity, boolean connected, boolean favourite, boolean premiumOnly) {

        cityId = id;
        cityName = cityname;
        countryName = countryname;
        isBestCity = bestCity;
        isConnected = connected;
        isFavourite = favourite;
        this.type = type;
        this.isPremiumOnly = premiumOnly;

    }

    /**
     * A missing required key throws, and the exception is swallowed, which leaves any fields not
     * yet read at their defaults. Absent optional keys default to not premium-only and to type
     * "normal".
     */
    public Location(JSONObject json) {

        try {
            this.cityId = json.getInt("cityId");
            this.cityName = json.getString("cityName");
            this.countryName = json.getString("countryName");
            this.isBestCity = json.getBoolean("isBestCity");

            if (json.has("location_premium")) {
                // The premium flag is a string, and only "1" counts as true.
                this.isPremiumOnly = json.getString("location_premium").equals("1");
            } else {
                this.isPremiumOnly = false;
            }
            if (json.has("type")) {
                this.type = json.getString("type");
            } else {
                this.type = "normal";
            }

        } catch(JSONException e) {
        }

    }


    public JSONObject toJSON() {
        JSONObject json = null;

        try {
            json = new JSONObject();
            json.put("cityId", this.cityId);
            json.put("cityName", this.cityName);
            json.put("countryName", this.countryName);
            json.put("isBestCity", this.isBestCity);
            json.put("type", this.type);
            json.put("location_premium", this.isPremiumOnly ? "1" : "0");

        } catch (JSONException e) {
            // Any JSON failure returns null instead of a partly filled object.
            json = null;
        }
        return json;
    }

    @Override
    public String toString() {

        // Comma-joined fields, with the premium-only flag written as 1 or 0, for example
        // "7,Paris,France,normal,0".
        return "" + cityId + "," + cityName + "," + countryName + "," + type + "," + (isPremiumOnly ? "1":"0");
    }
}
