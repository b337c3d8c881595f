package com.garsavex.gpcpkit;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import com.garsavex.gpcpkit.example.AndroidHost;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends KitFixture {




    @Test
    public void initFetchesConfigDownloadsFilesAndNextStartUsesTheCache() throws Exception {
        server = KitFixture.startServer(c -> c);
        Activity app = KitFixture.startApp();

        assertTrue(GPCPKit.shared.checkInit());
        String ask = server.received.get(0);
        assertTrue(ask, ask.matches("/api/v2/campaigns/placements appId=42&country=US&device=phone&lang=en&udid=gp[A-Za-z]{32}"));
        assertEquals(2, PlacementElementManager.PlacementProvider.countElements(KitFixture.NATIVE));
        assertEquals(1, PlacementElementManager.PlacementProvider.countElements(KitFixture.EMBED));
        for (GPCPPlacement p : new GPCPPlacement[] {KitFixture.FULLSCREEN, KitFixture.EMBED, KitFixture.APP_PAGE, KitFixture.NATIVE}) {
            for (PlacementElement e : PlacementElementManager.PlacementProvider.getPlacementElements(p)) {
                assertTrue(p.name + " #" + e.id, FileManager.isElementReady(e));
            }
        }
        assertTrue(new File(app.getFilesDir(), "media/media/media/farm_landscape.png").isFile());

        // a second init is ignored
        GPCPKit.init(app, 7, null);
        AndroidHost.settle(0);
        assertEquals(1, server.received.size());
        assertEquals(42, RequestManager.instance.appId);

        // the next start, with the server gone: the cached config gives the elements at once,
        // and the failed fetch still calls back
        server.stop();
        server = null;
        KitFixture.newProcess();
        GPCPKit.init(app, 42, KitFixture.DELEGATE);
        assertEquals(2, PlacementElementManager.PlacementProvider.countElements(KitFixture.NATIVE));
        assertFalse(GPCPKit.shared.checkInit());
        AndroidHost.settle(0);
        assertTrue(GPCPKit.shared.checkInit());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aSevenInchScreenAsksAsATablet() throws Exception {
        server = KitFixture.startServer(c -> c);
        KitFixture.startApp();
        assertTrue(server.received.get(0), server.received.get(0).contains("&device=tablet&"));
    }

    @Test
    public void usedIdsRotateAndAreKeptInPreferences() throws Exception {
        server = KitFixture.startServer(c -> c);
        Activity app = KitFixture.startApp();
        int first = pickNative();
        assertEquals("native_ad:" + first, app.getSharedPreferences("gpcpkit_cache", Context.MODE_PRIVATE)
                .getString("usedElements", null));

        // a new process reads the used ids back and gives the other element
        KitFixture.newProcess();
        GPCPKit.init(app, 42, KitFixture.DELEGATE);
        int second = pickNative();
        assertNotEquals(first, second);
        // both used: the rotation starts again
        int third = pickNative();
        assertTrue(third == 101 || third == 102);
        assertEquals("native_ad:" + third, app.getSharedPreferences("gpcpkit_cache", Context.MODE_PRIVATE)
                .getString("usedElements", null));
    }

    private static int pickNative() {
        ArrayList<PlacementElement> picked = PlacementElementManager.PlacementProvider.pickElements(1, KitFixture.NATIVE);
        assertEquals(1, picked.size());
        return picked.get(0).id;
    }

    @Test
    public void configWithMissingOrWrongKeys() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // fields read before a wrong one keep their value, the rest stay at their default
        Ad ad = new Ad(new JSONObject("{\"title\":\"T\",\"storeId\":\"s\",\"rating\":\"high\",\"ratingCount\":9}"));
        assertEquals("T", ad.getTitle());
        assertEquals("s", ad.getStoreId());
        assertEquals(0, ad.getRatingCount());
        assertNull(ad.getIconUrl());
        PlacementElementInterstitial element = new PlacementElementInterstitial(
                new JSONObject("{\"type\":\"x\",\"layout\":\"banner\"}"), ad);
        assertEquals(-1, element.id);
        assertNull(element.getLayout());
        assertNull(element.getMedia());

        // "success" false or wrongly typed results set no element, and the raw config is cached
        RequestManager.applyConfig(context, new JSONObject("{\"success\":false,\"results\":{\"natives\":[]}}"));
        assertEquals(-1, PlacementElementManager.PlacementProvider.countElements(KitFixture.NATIVE));
        RequestManager.applyConfig(context, new JSONObject("{\"success\":true,\"results\":{\"natives\":5}}"));
        assertEquals(-1, PlacementElementManager.PlacementProvider.countElements(KitFixture.NATIVE));
        assertEquals("{\"success\":true,\"results\":{\"natives\":5}}", context
                .getSharedPreferences("gpcpkit_cache", Context.MODE_PRIVATE).getString("json", null));
    }

    @Test
    public void downloadsGoOnAfterFailedFiles() throws Exception {
        server = KitFixture.startServer(c -> c.replace("/icons/farm.png", "/icons/missing.png")
                .replace("/media/farm_portrait.png", "/media/missing.png"));
        Activity app = KitFixture.startApp();

        File media = new File(app.getFilesDir(), "media");
        assertTrue(new File(media, "logo_/icons/tower.png").isFile());
        assertTrue(new File(media, "media/media/tower_portrait.png").isFile());
        assertTrue(new File(media, "media/media/tower_landscape.png").isFile());
        assertTrue(new File(media, "media/media/farm_landscape.png").isFile());
        assertFalse(new File(media, "logo_/icons/missing.png").exists());
        assertFalse(new File(media, "media/media/missing.png").exists());
    }
}
