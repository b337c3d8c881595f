/*
 * Holds a placement's type, id and layout read from JSON. Each key is optional: a missing key or a
 * null object leaves type and layout null and id 0. If a read throws JSONException, the trace is
 * printed and fields read earlier keep their values.
 */
package com.garsavex.gpcpkit;

import org.json.JSONException;
import org.json.JSONObject;

class Placement {

    private String type;
    private int id;
    private String layout;

    public Placement(JSONObject placement) {
        if (placement != null) {
            try {
                if (placement.has("type")) {
                    this.type = placement.getString("type");
                }

                if (placement.has("id")) {
                    this.id = placement.getInt("id");
                }

                if (placement.has("layout")) {
                    this.layout = placement.getString("layout");
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getType() {
        return this.type;
    }

    public int getId() {
        return this.id;
    }

    public String getLayout() {
        return this.layout;
    }
}
