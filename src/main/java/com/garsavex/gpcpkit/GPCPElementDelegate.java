/*
 * Callback contract for reacting to an element that is about to show, has shown, was closed or was
 * clicked; the click callback also receives the activity.
 */
package com.garsavex.gpcpkit;

import android.app.Activity;

interface GPCPElementDelegate {
    public abstract void willShowElement(PlacementElement element);

    public abstract void didShowElement(PlacementElement element);

    public abstract void didCloseElement(PlacementElement element);

    public abstract void didClickElement(Activity activity, PlacementElement element);
}
