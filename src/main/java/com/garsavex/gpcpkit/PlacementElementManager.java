package com.garsavex.gpcpkit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Manage the access to Placement elements and creatives
 */
public class PlacementElementManager {

  public static PlacementElementManager PlacementProvider = new PlacementElementManager();
  private ArrayList<NativeAdPlacement> nativeElements;
  private ArrayList<PlacementElementInterstitial> interstitialElements;
  /**
   * Null until load runs; pickElements dereferences it, so load must come first.
   */
  private HashMap<String, ArrayList<Integer>> usedIds;
  private SharedPreferences preferences;

  // Load previously used elements
  public void load(Context context) {
    // Stored as "name:id,id;name:id", the format written by serialize.
    this.preferences = context.getSharedPreferences("gpcpkit_cache", Context.MODE_PRIVATE);
    if (this.preferences.contains("usedElements")) {
      if (!this.preferences.getString("usedElements", "").equals("")) {
        // Pre-parse previous config cache
        this.usedIds = this.parse(this.preferences.getString("usedElements", ""));
      } else {
        this.usedIds = new HashMap<>();
      }
    } else {
      this.usedIds = new HashMap<>();
    }
  }

  // Set the elements
  public void setElements(ArrayList<NativeAdPlacement> nativeElements, ArrayList<PlacementElementInterstitial> interstitialElements) {
    // Set elements
    if (nativeElements != null) {
      // A null list keeps the previous one; an empty list replaces it.
      this.nativeElements = nativeElements;
    }
    if (interstitialElements != null) {
      this.interstitialElements = interstitialElements;
    }

    // Start downloading assets
    downloadAll();
  }

  // Download all elements assets
  public void downloadAll() {
    // Enqueue all files for download
    ArrayList<PlacementElement> elements = new ArrayList<>();
    if (this.nativeElements != null) {
      elements.addAll(nativeElements);
    }
    if (this.interstitialElements != null) {
      elements.addAll(interstitialElements);
    }
    FileManager.instance.enqueueDownloads(elements);
  }

  // Get a random element for the current placement
  public ArrayList<PlacementElement> getElements(GPCPPlacement placement) {
    return this.pickElements(1, placement);
  }

  // Pick a number of element to be displayed in a same placement
  public ArrayList<PlacementElement> pickElements(int count, GPCPPlacement placement) {

    // Extract the elements for the current placement type
    ArrayList<PlacementElement> availableElements = new ArrayList<>();
    ArrayList<? extends PlacementElement> typeElements = null;

    if ((placement.type == GPCPPlacement.GPCPPlacementType.NATIVE) && (nativeElements != null)) {
      typeElements = nativeElements;
    } else if (interstitialElements != null) {
      typeElements = interstitialElements;
    }
    if (typeElements == null) {
      // Returns null, not an empty list, when no list is loaded or nothing is ready; callers must
      // check.
      return null;
    }

    for (PlacementElement element : typeElements) {
      // Elements match when their type equals the placement name, and only those whose files are
      // ready count.
      if (element.type.equals(placement.name) && FileManager.isElementReady(element)) {
        availableElements.add(element);
      }
    }

    // If there is at least one element for this type
    if (availableElements.size() > 0) {
      // Empty list
      ArrayList<PlacementElement> result = new ArrayList<>();
      // Distinct ids: elements that share an id count once
      HashSet<Integer> ids = new HashSet<>();
      for (PlacementElement element : availableElements) {
        ids.add(element.id);
      }
      // Number of element to pick
      int realCount = Math.min(ids.size(), count);

      // Get previously used elements
      ArrayList<Integer> usedIdsPlacement = usedIds.get(placement.name);

      // If there is no used element list yet, create one
      if (usedIdsPlacement == null) {
        usedIdsPlacement = new ArrayList<>();
      }

      // Pick the first random element
      PlacementElement next = availableElements.get((int) Math.floor(Math.random() * availableElements.size()));

      // Pick next round
      while (result.size() < realCount) {
        // If all id has already been used, reset used ids
        if (usedIdsPlacement.size() >= ids.size()) {
          usedIds.remove(placement.name);
          usedIdsPlacement = new ArrayList<>();
        }

        next = availableElements.get((int) Math.floor(Math.random() * availableElements.size()));

        // Check if the element's id has already been used recently
        if (!usedIdsPlacement.contains(next.id)) {
          // Check if we are not duplicating
          if (!containsId(result, next)) {
            // Add and continue
            usedIdsPlacement.add(next.id);
            result.add(next);
          } else {
            // If contains the element, just mark as used
            usedIdsPlacement.add(next.id);
          }
        }
      }
      // Mark as used recently
      usedIds.put(placement.name, usedIdsPlacement);
      this.save(this.serialize(usedIds));

      // Return the result
      return result;
    } else {
      GPCPLogs.log("There is no available element for this placement.", GPCPLogs.LogLevel.MEDIUM);
      return null;
    }
  }

  // Count number of elements for the specified placement
  public int countElements(GPCPPlacement placement) {
    ArrayList<PlacementElement> availableElements = new ArrayList<>();
    ArrayList<? extends PlacementElement> typeElements = null;

    if ((placement.type == GPCPPlacement.GPCPPlacementType.NATIVE) && (nativeElements != null)) {
      typeElements = nativeElements;
    } else if (interstitialElements != null) {
      typeElements = interstitialElements;
    }
    if (typeElements == null) {
      // -1 means no list is loaded, as opposed to 0 matching elements. File readiness is not
      // checked here.
      return -1;
    }

    for (PlacementElement element : typeElements) {
      if (element.type.equals(placement.name)) {
        availableElements.add(element);
      }
    }
    return availableElements.size();
  }

  // Elements for a placement
  ArrayList<PlacementElement> getPlacementElements(GPCPPlacement placement) {
    ArrayList<PlacementElement> availableElements = new ArrayList<>();
    ArrayList<? extends PlacementElement> typeElements = null;

    if ((placement.type == GPCPPlacement.GPCPPlacementType.NATIVE) && (nativeElements != null)) {
      typeElements = nativeElements;
    } else if (interstitialElements != null) {
      typeElements = interstitialElements;
    }
    if (typeElements == null) {
      return null;
    }
    for (PlacementElement element : typeElements) {
      if (element.type.equals(placement.name)) {
        availableElements.add(element);
      }
    }
    // Unlike pickElements, this does not filter on file readiness.
    return availableElements;
  }

  // Parse placement's ids
  private HashMap<String, ArrayList<Integer>> parse(String string) {
    HashMap<String, ArrayList<Integer>> result = new HashMap<>();

    if (string != null) {
      String[] placements = string.split(";");
      if ((placements != null) && (placements.length > 0)) {
        for (int i = 0; i < placements.length; i += 1) {
          ArrayList<Integer> ids = new ArrayList<>();
          String name = placements[i].split(":")[0];
          // Every entry needs a name, a colon and at least one id, otherwise this throws.
          // "a:1,2;b:3" parses to {a:[1,2], b:[3]}. Integer.decode also accepts hex such as
          // "0x1F".
          String[] elements = placements[i].split(":")[1].split(",");

          if ((elements != null) && (elements.length > 0)) {
            for (int j = 0; j < elements.length; j++) {
              ids.add(Integer.decode(elements[j]));
            }
          }
          result.put(name, ids);
        }
      }
    }
    return result;
  }

  // Serialize used ids
  private String serialize(HashMap<String, ArrayList<Integer>> placements) {
    String string = "";
    if ((placements != null) && placements.size() > 0) {
      for (String placementName : placements.keySet()) {
        string += placementName + ":";
        if ((placements.get(placementName) != null) && (placements.get(placementName).size() > 0)) {
          for (int i = 0; i < placements.get(placementName).size(); i++) {
            string += placements.get(placementName).get(i);
            if (i != placements.get(placementName).size() - 1) {
              string += ",";
            }
          }
        }
        string += ";";
      }
      if (string.length() > 0) {
        // Drops the trailing ';'. {a:[1,2], b:[3]} becomes "a:1,2;b:3", in HashMap iteration
        // order.
        string = string.substring(0, string.length() - 1);
      }
    }
    return string;
  }

  // Save used ids on disk, in sharedPrefs
  private void save(String string) {
    SharedPreferences.Editor editor = this.preferences.edit();
    editor.putString("usedElements", string);
    // apply writes to disk asynchronously; the in-memory map is already updated.
    editor.apply();
  }

  // Check if the id of element is already in the list
  private boolean containsId(ArrayList<PlacementElement> list, PlacementElement element) {
    for (PlacementElement listItem : list) {
      // Elements are compared by id only, not by identity.
      if (listItem.id == element.id) {
        return true;
      }
    }
    return false;
  }
}
