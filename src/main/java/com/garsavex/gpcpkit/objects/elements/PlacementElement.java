/*
 * Base data holder that pairs an element's numeric id and type text with its Ad.
 */
package com.garsavex.gpcpkit.objects.elements;

import com.garsavex.gpcpkit.Ad;

public class PlacementElement {

    protected int id;
    public String type;

    public Ad ad;

    public PlacementElement(int id, String type, Ad ad) {
        this.id = id;
        this.type = type;
        this.ad = ad;
    }

}
