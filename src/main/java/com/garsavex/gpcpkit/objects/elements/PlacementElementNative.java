/*
 * Placement element for native ads, built either from explicit values or from a JSON object, and
 * turned into a native ad that carries its cached icon.
 */
package com.garsavex.gpcpkit.objects.elements;

import android.graphics.Bitmap;

import com.garsavex.gpcpkit.FileManager;
import com.garsavex.gpcpkit.GPCPKit;
import com.garsavex.gpcpkit.Ad;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PlacementElementNative: Defines Placement for native type
 */
public class PlacementElementNative extends PlacementElement {

    public PlacementElementNative(int id, String type, Ad ad) {
        super(id, type, ad);
    }

    /**
     * Starts from id -1 and an empty type. A null object or a missing key keeps those values, and
     * a JSON error keeps whatever was read before it, so the type may be set while the id stays
     * -1.
     */
    public PlacementElementNative(JSONObject object, Ad ad) {
        super(-1, "", ad);
        try {
            if (object != null) {
                if (object.has("type")) type = object.getString("type");
                if (object.has("id")) id = object.getInt("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public GPCPKit.GPCPNativeAd getNativeAd() {
        // The icon is loaded from the local file cache using its URL and the icon file type.
        Bitmap bitmap = FileManager.loadBitmap(ad.iconUrl, FileManager.FileType.ICON);


        return new GPCPKit.GPCPNativeAd(id, ad.getTitle(), bitmap);
    }
}
