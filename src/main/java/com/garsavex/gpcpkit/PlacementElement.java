/*
 * One ad in a placement: an id, a type matched against the placement name, and the ad data.
 */
package com.garsavex.gpcpkit;

public class PlacementElement {

    public int id;
    public String type;
    public Ad ad;

    /**
     * Constructeur
     */
    public PlacementElement(int _id, String _type, Ad _ad) {
        id = _id;
        type = _type;
        ad = _ad;
    }
}
