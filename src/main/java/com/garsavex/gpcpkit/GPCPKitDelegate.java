/*
 * Callbacks an app receives from GPCPKit when a placement is about to show, shows, closes or is
 * clicked.
 */
package com.garsavex.gpcpkit;

public interface GPCPKitDelegate
{
    abstract void GPCPKitWillShow(GPCPPlacement placement);
    abstract void GPCPKitDidShow(GPCPPlacement placement, PlacementElement element);
    abstract void GPCPKitDidClose(GPCPPlacement placement);
    abstract void GPCPKitDidClickOn(GPCPPlacement placement, PlacementElement element);
}
