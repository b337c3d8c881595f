/*
 * Names an ad slot and says whether it holds full-screen or native ads; GPCPKit matches elements
 * to it by name.
 */
package com.garsavex.gpcpkit;

import android.support.annotation.Keep;

@Keep
public class GPCPPlacement {

    @Keep
    public enum GPCPPlacementType {
        FULLSCREEN,
        NATIVE
    }

    public String name;
    public GPCPPlacementType type;

    public GPCPPlacement(String _name, GPCPPlacementType _type) {
        name = _name;
        type = _type;
    }
}
