/*
 * Native-format placement element, built either from explicit values or from JSON, that turns its
 * Ad into a GPCPKit.GPCPNativeAd carrying the element id, the ad's title and an icon bitmap loaded
 * through FileManager.
 */
package com.garsavex.gpcpkit;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

class PlacementElementNative extends PlacementElement {

    public PlacementElementNative(int id, String type, Ad ad) {
        super(id, type, ad);
    }

    public PlacementElementNative(JSONObject object, Ad ad) {
        // Starts at id -1 and an empty type; absent keys keep these defaults, and a JSONException
        // keeps only the fields read before it.
        super(-1, "", ad);

        try {
            if (object != null) {
                if (object.has("type")) {
                    this.type = object.getString("type");
                }

                if (object.has("id")) {
                    this.id = object.getInt("id");
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public GPCPKit.GPCPNativeAd getNativeAd() {
        Bitmap image = FileManager.loadBitmap(this.ad.iconUrl, FileManager.FileType.ICON);

        return new GPCPKit.GPCPNativeAd(this.id, this.ad.getTitle(), image);
    }

}
