/*
 * Holds the display fields of one ad, read once from a JSON object in the constructor and exposed
 * through getters, with the icon URL also readable as a public field. Each key is optional: a
 * missing key or a null object leaves the field at its Java default, null for strings and the URL
 * and 0 for the numbers.
 */
package com.garsavex.gpcpkit;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad {

    private String title;
    /**
     * Public because FileManager reads it directly to name, queue and check the icon file; it
     * stays null when "icon" is absent.
     */
    public URL iconUrl;
    private String developer;
    private String version;
    private double rating;
    private int ratingCount;
    private String description;

    private String storeId;

    public Ad(JSONObject jsonObject) {
        // Keys are read in a fixed order and one shared catch ends the whole read. A bad "icon"
        // URL, for example, keeps title but leaves storeId, developer and the later fields at
        // their defaults.
        try {
            if (jsonObject != null) {
                if (jsonObject.has("title")) {
                    this.title = jsonObject.getString("title");
                }
                if (jsonObject.has("icon")) {
                    this.iconUrl = new URL(jsonObject.getString("icon"));
                }
                if (jsonObject.has("storeId")) {
                    this.storeId = jsonObject.getString("storeId");
                }
                if (jsonObject.has("developer")) {
                    this.developer = jsonObject.getString("developer");
                }
                if (jsonObject.has("version")) {
                    this.version = jsonObject.getString("version");
                }
                if (jsonObject.has("rating")) {
                    this.rating = jsonObject.getDouble("rating");
                }
                if (jsonObject.has("ratingCount")) {
                    this.ratingCount = jsonObject.getInt("ratingCount");
                }
                if (jsonObject.has("description")) {
                    this.description = jsonObject.getString("description");
                }
            }
        } catch (JSONException | MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public String getTitle() {
        return title;
    }

    public URL getIconUrl() {
        return iconUrl;
    }

    public String getDeveloper() {
        return developer;
    }

    public String getVersion() {
        return version;
    }

    public double getRating() {
        return rating;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public String getDescription() {
        return description;
    }

    public String getStoreId() {
        return storeId;
    }
}
