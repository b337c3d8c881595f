/*
 * Robolectric tests of GPCPKit entry points that need no server: how show and nativeAd answer
 * before init, and how added placements are stored.
 */
package com.garsavex.gpcpkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPCPKitTest extends KitFixture {

    @Test
    public void beforeInitShowOpensNothingAndNativeAdCallsBackWithNull() {
        // A bare activity with no GPCPKit.init call.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        GPCPPlacement fullscreen = new GPCPPlacement("interstitial", GPCPPlacement.GPCPPlacementType.FULLSCREEN);
        GPCPPlacement natives = new GPCPPlacement("native", GPCPPlacement.GPCPPlacementType.NATIVE);
        GPCPKit.addPlacement(fullscreen);
        GPCPKit.addPlacement(natives);

        // Before init, show refuses and starts nothing, and nativeAd answers at once with a single
        // null callback.
        assertFalse(GPCPKit.show(app, fullscreen));
        assertNull(shadowOf(app).getNextStartedActivity());

        final ArrayList<Object> answers = new ArrayList<>();
        GPCPKit.nativeAd(2, natives, new GPCPKit.GPCPNativeDelegate() {
            @Override
            public void onEverythingDownloaded(ArrayList<GPCPKit.GPCPNativeAd> ads) {
                answers.add(ads);
            }
        });
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void placementsAreKeptByReference() {
        GPCPPlacement first = new GPCPPlacement("same", GPCPPlacement.GPCPPlacementType.NATIVE);
        GPCPPlacement second = new GPCPPlacement("same", GPCPPlacement.GPCPPlacementType.NATIVE);
        GPCPKit.addPlacement(first);
        // Adding the same object twice keeps one entry, while an equal-looking placement is a
        // separate entry, so lookups compare references and the list keeps insertion order.
        GPCPKit.addPlacement(first);
        assertTrue(GPCPKit.placementExists(first));
        assertFalse(GPCPKit.placementExists(second));
        GPCPKit.addPlacement(second);
        assertEquals(2, GPCPKit.getPlacements().size());
        assertSame(second, GPCPKit.getPlacements().get(1));
    }
}
