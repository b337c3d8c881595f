/*
 * Shared singleton that holds the native and interstitial element lists and picks random elements
 * for a placement. reload sends the combined lists to FileManager for download. randomElements
 * keeps only elements whose type matches the placement name and whose image is available, then
 * draws them at random with distinct ids. Used ids are tracked per placement name, but the map is
 * rebuilt empty on each call, so repeats are avoided only within one call.
 */
package com.garsavex.gpcpkit.objects.elements;

import android.util.Log;

import com.garsavex.gpcpkit.FileManager;
import com.garsavex.gpcpkit.GPCPLogs;
import com.garsavex.gpcpkit.GPCPPlacement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class PlacementElementManager {
    public static PlacementElementManager shared = new PlacementElementManager();

    private ArrayList<PlacementElementNative> natives;
    private ArrayList<PlacementElementInterstitial> interstitials;

    /**
     * Keyed by placement name, holding the element ids already handed out.
     */
    private HashMap<String, ArrayList<Integer>> usedElementsForPlacement;

    /**
     * A null argument keeps the list already held, so either list can be replaced on its own.
     */
    public void reload(ArrayList<PlacementElementNative> natives, ArrayList<PlacementElementInterstitial> interstitials) {
        if (natives != null) this.natives = natives;
        if (interstitials != null) this.interstitials = interstitials;

        reload();
    }

    public void reload() {
        ArrayList<PlacementElement> array = new ArrayList<>();
        if (natives != null) array.addAll(natives);
        if (interstitials != null) array.addAll(interstitials);
        Log.d("ReloadNotWorking", "elements: " + array.size());

        FileManager.shared.downloadElements(array);
    }

    public ArrayList<PlacementElement> randomElements(GPCPPlacement placement) {
        return randomElements(1, placement);
    }

    public ArrayList<PlacementElement> randomElements(int numberWanted, GPCPPlacement placement) {
        ArrayList<PlacementElement> elementsSameType = new ArrayList<>();
        ArrayList<? extends PlacementElement> elements = null;
        // A native placement with no native list falls through to the interstitials.
        if (placement.type == GPCPPlacement.GPCPPlacementType.NATIVE && natives != null) {
            elements = natives;
        } else if (interstitials != null) {
            elements = interstitials;
        }
        // Returns null when no suitable list is held.
        if (elements == null) return null;
        usedElementsForPlacement = new HashMap<>();

        Log.d("ElementsSize: ", elements.size()+"");
        for (PlacementElement e : elements) {
            Log.d("ElementsTest", e.type + " / imageAvailable ? " + FileManager.isImageAvailableForPlacementElement(e));
            // Matching compares the element's type with the placement's name, not its type.
            if (e.type.equals(placement.name) && FileManager.isImageAvailableForPlacementElement(e)) {
                elementsSameType.add(e);
            }
        }
        Log.d("Random", elementsSameType.size() + "");

        if (elementsSameType.size() > 0) {
            ArrayList<PlacementElement> toReturn = new ArrayList<>();
            HashSet<Integer> ids = new HashSet<>();
            for (PlacementElement e : elementsSameType) ids.add(e.id);
            // For example, asking for 3 with 2 matching returns 2; elements that share an id
            // count once.
            int max = Math.min(ids.size(), numberWanted);

            ArrayList<Integer> usedElements = usedElementsForPlacement.get(placement.name);
            if (usedElements == null) usedElements = new ArrayList<>();
            // floor(random * size) gives an index from 0 to size - 1; for example, size 4 and 0.8
            // give 3.
            int rand = (int)Math.floor(Math.random() * elementsSameType.size());
            PlacementElement element = elementsSameType.get(rand);

            // Keeps drawing at random until max distinct ids are collected; rejected draws simply
            // loop again.
            while (toReturn.size() < max) {
                // Once every candidate has been used, the used list is cleared so drawing can
                // start over.
                if (usedElements.size() == elementsSameType.size()) {
                    Log.d("RandomChosing", "the usedElements list is the same size (" + usedElements.size() + ") of elementsSameType so we remove it and start fresh.");
                    usedElementsForPlacement.remove(placement.name);
                    usedElements = new ArrayList<>();
                }

                rand = (int)Math.floor(Math.random() * elementsSameType.size());
                element = elementsSameType.get(rand);
                Log.d("RandomChosing", "element: " + element.id + "\nIs element in usedElements?");
                // The check is by id, so two elements that share an id can never both be returned.
                if (!usedElements.contains(element.id)) {
                    Log.d("RandomChosing", "na so we add it");
                    usedElements.add(element.id);
                    toReturn.add(element);
                    Log.d("RandomChosing", "did we really ? " + usedElements.contains(element.id));
                } else {
                    Log.d("RandomChosing", "ya so nothing");
                }
            }

            usedElementsForPlacement.put(placement.name, usedElements);
            return toReturn;
        } else {
            // Logged when no element both matches and has its image, and null is returned.
            GPCPLogs.log("There is no available element for this placement.", GPCPLogs.LogLevel.MEDIUM);
        }

        return null;
    }
}
