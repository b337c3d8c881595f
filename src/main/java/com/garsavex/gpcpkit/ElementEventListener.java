package com.garsavex.gpcpkit;

import android.app.Activity;

// Interface for the element events : show, close and click
interface ElementEventListener {
  public void didShowElement(PlacementElement element);

  /**
   * Only the click callback gets an Activity, which starting another screen needs.
   */
  public void didClickElement(Activity activity, PlacementElement element);

  public void didCloseElement(PlacementElement element);
}
