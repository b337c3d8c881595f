/*
 * Robolectric tests of kit start-up against a local AdServer: the placements request and its
 * query, file downloads and their retries, reuse of the config cached in the gpcpkit_cache
 * preferences after a new process, tablet detection, rotation of used native elements, tolerance
 * of bad JSON, and the results DownloadService sends. KitFixture.newProcess rebuilds the
 * singletons while preferences and downloaded files stay, which is how a restart is simulated.
 */
package com.garsavex.gpcpkit;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garsavex.gpcpkit.example.AndroidHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        // The first request asks for placements with appId 42, country, device and language, and a
        // udid of gp plus 32 letters or digits.
        assertTrue(ask, ask.matches("/api/v2/campaigns/placements appId=42&country=US&device=phone&lang=en&udid=gp[A-Za-z0-9]{32}"));
        // The sample config yields two native elements and one embed element, and every element of
        // the four placements has its files ready after startApp.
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
        // The cached config gives two native elements before the looper runs, yet checkInit stays
        // false until the failed fetch has completed during settle.
        assertEquals(2, PlacementElementManager.PlacementProvider.countElements(KitFixture.NATIVE));
        assertFalse(GPCPKit.shared.checkInit());
        AndroidHost.settle(0);
        assertTrue(GPCPKit.shared.checkInit());
    }

    /**
     * The sw600dp qualifier makes the request say device=tablet; the tablet flags read for this
     * are reset in each newProcess.
     */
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
        // Picking one native element stores native_ad:<id> under usedElements.
        int first = pickNative();
        assertEquals("native_ad:" + first, app.getSharedPreferences("gpcpkit_cache", Context.MODE_PRIVATE)
                .getString("usedElements", null));

        // a new process reads the used ids back and gives the other element
        KitFixture.newProcess();
        GPCPKit.init(app, 42, KitFixture.DELEGATE);
        // After a new process the stored id is read back, so the other element is picked; with
        // both used the list starts over and holds only the latest id.
        int second = pickNative();
        assertNotEquals(first, second);
        // both used: the rotation starts again
        int third = pickNative();
        assertTrue(third == 101 || third == 102);
        assertEquals("native_ad:" + third, app.getSharedPreferences("gpcpkit_cache", Context.MODE_PRIVATE)
                .getString("usedElements", null));
    }

    @Test
    public void elementsSharingAnIdArePickedOnce() throws Exception {
        // Both native elements are given id 101; the pick runs on a daemon thread joined for 5
        // seconds so a pick that never ends fails the test instead of hanging it, and only one
        // element comes back.
        server = KitFixture.startServer(c -> c.replace("\"id\": 102", "\"id\": 101"));
        KitFixture.startApp();
        ArrayList<ArrayList<PlacementElement>> picked = new ArrayList<>();
        Thread pick = new Thread(() -> picked.add(PlacementElementManager.PlacementProvider.pickElements(2, KitFixture.NATIVE)));
        pick.setDaemon(true);
        pick.start();
        pick.join(5000);
        assertFalse("the pick goes on forever", pick.isAlive());
        assertEquals(1, picked.get(0).size());
    }

    /**
     * Picks one NATIVE element, asserts exactly one came back and returns its id.
     */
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
        // An element with no id gets -1, and no layout or media is read from it.
        PlacementElementInterstitial element = new PlacementElementInterstitial(
                new JSONObject("{\"type\":\"x\",\"layout\":\"banner\"}"), ad);
        assertEquals(-1, element.id);
        assertNull(element.getLayout());
        assertNull(element.getMedia());
        // a landscape video alone, its URL with a query, serves portrait too
        String landscapeOnly = "{\"media\":{\"url_landscape\":\"http://h/clip.mp4?v=2\"}}";
        PlacementElementInterstitial.FullScreenMedia media = new PlacementElementInterstitial(new JSONObject(landscapeOnly), ad).getMedia();
        // With only a landscape URL, portrait uses the same URL and is still typed as video
        // despite the ?v=2 query; the class of the same name in the objects.elements package
        // behaves the same.
        assertEquals(media.landscape, media.getFileUrl(Configuration.ORIENTATION_PORTRAIT));
        assertEquals(PlacementElementInterstitial.MediaType.video, media.mediaTypeFor(Configuration.ORIENTATION_PORTRAIT));
        assertEquals(com.garsavex.gpcpkit.objects.elements.PlacementElementInterstitial.MediaType.video,
                new com.garsavex.gpcpkit.objects.elements.PlacementElementInterstitial(new JSONObject(landscapeOnly), ad)
                        .getMedia().mediaTypeFor(Configuration.ORIENTATION_PORTRAIT));

        // "success" false or wrongly typed results set no element, and the raw config is cached
        RequestManager.applyConfig(context, new JSONObject("{\"success\":false,\"results\":{\"natives\":[]}}"));
        assertEquals(-1, PlacementElementManager.PlacementProvider.countElements(KitFixture.NATIVE));
        RequestManager.applyConfig(context, new JSONObject("{\"success\":true,\"results\":{\"natives\":5}}"));
        assertEquals(-1, PlacementElementManager.PlacementProvider.countElements(KitFixture.NATIVE));
        assertEquals("{\"success\":true,\"results\":{\"natives\":5}}", context
                .getSharedPreferences("gpcpkit_cache", Context.MODE_PRIVATE).getString("json", null));
    }

    @Test
    public void downloadsGoOnAfterFailedFilesAndLaterPassesRetryThem() throws Exception {
        // Three URLs are edited: the farm icon and farm portrait point at files the folder lacks,
        // and the tower icon loses its extension.
        server = KitFixture.startServer(c -> c.replace("/icons/farm.png", "/icons/missing.png")
                .replace("/media/farm_portrait.png", "/media/missing.mp4")
                .replace("/icons/tower.png", "/icons/tower"));
        // A copy under the extensionless name lets that download succeed.
        Files.copy(KitFixture.folder.resolve("icons/tower.png"), KitFixture.folder.resolve("icons/tower"));
        Activity app = KitFixture.startApp();

        File media = new File(app.getFilesDir(), "media");
        // Files that downloaded are saved even though two others failed, so one failure does not
        // stop the pass.
        assertTrue(new File(media, "logo_/icons/tower").isFile());
        assertTrue(new File(media, "media/media/tower_portrait.png").isFile());
        assertTrue(new File(media, "media/media/tower_landscape.png").isFile());
        assertTrue(new File(media, "media/media/farm_landscape.png").isFile());
        assertFalse(new File(media, "logo_/icons/missing.png").exists());
        assertFalse(new File(media, "media/media/missing.mp4").exists());

        // once the server has the file, a later pass gets it
        Files.copy(KitFixture.folder.resolve("icons/farm.png"), KitFixture.folder.resolve("icons/missing.png"));
        // Settling 40 seconds lets a later download pass run and fetch the now-present file.
        AndroidHost.settle(40000);
        assertTrue(new File(media, "logo_/icons/missing.png").isFile());
    }

    @Test
    public void thePre21DownloadServiceSendsOneResultForEachFileWithItsIndex() throws Exception {
        server = KitFixture.startServer(c -> c);
        Context context = RuntimeEnvironment.getApplication();
        FileManager.instance.init(context);
        ArrayList<String> results = new ArrayList<>();
        // A ResultReceiver with a null handler calls onReceiveResult on the sending thread, so
        // results arrive in order during each onHandleIntent.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                results.add(code + ":" + data.getInt("index", -1));
            }
        };
        String base = "http://127.0.0.1:" + server.port() + "/icons/";
        String[] urls = {base + "tower.png", base + "missing.png", base + "a b.png"};
        // onHandleIntent is called directly, with indexes 4 to 6 and an identifier prefix per
        // file.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        for (int i = 0; i < urls.length; i++) {
            service.onHandleIntent(new Intent().putExtra("url", urls[i]).putExtra("receiver", receiver)
                    .putExtra("index", 4 + i).putExtra("identifier", "logo_" + i));
        }
        // running, then finished or error
        assertEquals("[0:-1, 1:4, 0:-1, 2:5, 2:6]", results.toString());
        assertTrue(new File(context.getFilesDir(), "media/logo_/icons/tower.png").isFile());
    }
}
