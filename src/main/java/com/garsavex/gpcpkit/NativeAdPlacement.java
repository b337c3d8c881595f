/*
 * Reads a placement's type and id from JSON and turns it into a native ad carrying that id, the
 * ad's title and its cached icon bitmap.
 */
package com.garsavex.gpcpkit;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

class NativeAdPlacement extends PlacementElement {

    public NativeAdPlacement(JSONObject object, Ad ad) {
        super(-1, "", ad);
        // Each key is read only if present, so a null object, missing key or parse error keeps the
        // parent constructor's values.
        try {
            if (object != null) {
                if (object.has("type"))
                    this.type = object.getString("type");
                if (object.has("id"))
                    this.id = object.getInt("id");
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public GPCPKit.GPCPNativeAd createNativeAd(){
        Bitmap b = FileManager.loadBitmap(ad.iconUrl, FileManager.FileType.ICON);
        return new GPCPKit.GPCPNativeAd(id, ad.getTitle(), b);
    }
}
