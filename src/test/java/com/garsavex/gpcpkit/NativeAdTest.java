/*
 * Robolectric tests of GPCPKit.nativeAd against a local AdServer started before each test: which
 * ready ads the delegate receives, when impressions and clicks are tracked, waiting for files
 * still downloading, and null answers for placements that cannot serve.
 */
package com.garsavex.gpcpkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.garsavex.gpcpkit.example.AndroidHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest extends KitFixture {

    /** Each callback's ads, null for a null answer. */
    private final ArrayList<ArrayList<GPCPKit.GPCPNativeAd>> answers = new ArrayList<>();

    /**
     * Records each answer in call order so tests can count callbacks and tell synchronous ones
     * from later ones.
     */
    private final GPCPKit.GPCPNativeDelegate callback = new GPCPKit.GPCPNativeDelegate() {
        @Override
        public void onEverythingDownloaded(ArrayList<GPCPKit.GPCPNativeAd> ads) {
            answers.add(ads);
        }
    };

    @Before
    public void startTheServer() throws Exception {
        server = KitFixture.startServer(c -> c);
    }


    /** "id title iconWidth" for each ad, by id. */
    private static String describe(ArrayList<GPCPKit.GPCPNativeAd> ads) {
        // A TreeMap keyed by id gives a stable order whatever order the ads come in; the icon
        // width shows which bitmap was loaded.
        TreeMap<Integer, String> lines = new TreeMap<>();
        for (GPCPKit.GPCPNativeAd ad : ads) {
            lines.put(ad.id, ad.id + " " + ad.title + " " + ad.icon.getWidth());
        }
        return lines.values().toString();
    }

    @Test
    public void nativeAdGivesTheReadyAdsTracksThemAndAClickOpensTheStore() throws Exception {
        Activity app = KitFixture.startApp();
        // Five are asked but only the two native elements exist; the answer comes synchronously,
        // and the impression for both ids follows after settle in either order.
        GPCPKit.nativeAd(5, KitFixture.NATIVE, callback);
        assertEquals(1, answers.size());
        ArrayList<GPCPKit.GPCPNativeAd> ads = answers.get(0);
        assertEquals("[101 Tower Builder 64, 102 Farm Days 48]", describe(ads));
        AndroidHost.settle(0);
        assertTrue(lastPost(), lastPost().matches("/track/impression .*placementIds\\[0]=10[12]&placementIds\\[1]=10[12]&udid=.*"));

        GPCPKit.GPCPNativeAd first = ads.get(0);
        // A click reports didClick, posts a click for that id and opens the store link, leaving
        // the app activity running.
        first.didClickElement(app);
        AndroidHost.settle(0);
        assertEquals("[didClick native_ad #" + first.id + "]", KitFixture.calls.toString());
        assertTrue(lastPost(), lastPost().matches("/track/click .*placementId=" + first.id + "&.*"));
        Intent store = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example." + (first.id == 101 ? "towerbuilder" : "farmdays"),
                store.getDataString());
        assertFalse(app.isFinishing());
    }

    @Test
    public void tooFewReadyWaitsForTheDownloads() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        GPCPKit.init(app, 42, KitFixture.DELEGATE);
        GPCPKit.addPlacement(KitFixture.NATIVE);
        // the config is in, no file is downloaded yet
        while (!GPCPKit.shared.checkInit()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Asking for three before the downloads finish gives no answer yet; the callback comes
        // during settle, with the two ads that exist.
        GPCPKit.nativeAd(3, KitFixture.NATIVE, callback);
        assertTrue(answers.isEmpty());

        AndroidHost.settle(5000);
        assertEquals(1, answers.size());
        assertEquals("[101 Tower Builder 64, 102 Farm Days 48]", describe(answers.get(0)));
    }

    @Test
    public void onlyTheAdsHandedOutAreTracked() throws Exception {
        // The farm icon is moved out of the served folder before start, so one native element
        // stays unready and no answer or impression is sent.
        Path farm = KitFixture.folder.resolve("icons/farm.png");
        Path away = KitFixture.folder.resolve("farm.png");
        Files.move(farm, away);
        KitFixture.startApp();
        // one icon of two is ready: nothing is handed out yet
        GPCPKit.nativeAd(2, KitFixture.NATIVE, callback);
        AndroidHost.settle(0);
        assertTrue(answers.isEmpty());

        Files.move(away, farm);
        // After the icon returns, a 40-second settle lets a retry fetch it; the ads are then
        // handed out with a single impression post for both.
        AndroidHost.settle(40000);
        assertEquals("[101 Tower Builder 64, 102 Farm Days 48]", describe(answers.get(0)));
        List<String> impressions = server.received.stream().filter(p -> p.startsWith("/track/impression")).collect(Collectors.toList());
        assertEquals(1, impressions.size());
        assertTrue(impressions.get(0), impressions.get(0).matches(".*placementIds\\[0]=10[12]&placementIds\\[1]=10[12]&.*"));
    }

    @Test
    public void nativeAdRefusesWithNull() throws Exception {
        KitFixture.startApp();
        GPCPPlacement nothing = new GPCPPlacement("nothing", GPCPPlacement.GPCPPlacementType.NATIVE);
        GPCPKit.addPlacement(nothing);
        // A placement that was never added, a FULLSCREEN one, and an added one without elements
        // each get null at once.
        GPCPKit.nativeAd(2, new GPCPPlacement("native_ad", GPCPPlacement.GPCPPlacementType.NATIVE), callback);
        GPCPKit.nativeAd(2, KitFixture.FULLSCREEN, callback);
        GPCPKit.nativeAd(2, nothing, callback);
        assertEquals(3, answers.size());
        for (ArrayList<GPCPKit.GPCPNativeAd> answer : answers) {
            assertNull(answer);
        }
    }
}
