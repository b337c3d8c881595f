package com.garsavex.gpcpkit;

import android.app.Activity;

import com.garsavex.gpcpkit.example.AndroidHost;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import adserver.AdServer;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the ad-server stand-in and the kit as an app does, for the tests: each test begins as in
 * a new process, and the stand-in it started is stopped after it.
 */
abstract class KitFixture {

    static final GPCPPlacement FULLSCREEN = new GPCPPlacement("fullscreen_ad", GPCPPlacement.GPCPPlacementType.FULLSCREEN);
    static final GPCPPlacement EMBED = new GPCPPlacement("embed_ad", GPCPPlacement.GPCPPlacementType.FULLSCREEN);
    static final GPCPPlacement APP_PAGE = new GPCPPlacement("apppage_ad", GPCPPlacement.GPCPPlacementType.FULLSCREEN);
    static final GPCPPlacement NATIVE = new GPCPPlacement("native_ad", GPCPPlacement.GPCPPlacementType.NATIVE);

    /** Every delegate callback, as "willShow name", "didShow name #id", "didClose name", "didClick name #id". */
    static final List<String> calls = new ArrayList<>();

    static final GPCPKitDelegate DELEGATE = new GPCPKitDelegate() {
        public void GPCPKitWillShow(GPCPPlacement p) {
            calls.add("willShow " + p.name);
        }

        public void GPCPKitDidShow(GPCPPlacement p, PlacementElement e) {
            calls.add("didShow " + p.name + " #" + e.id);
        }

        public void GPCPKitDidClose(GPCPPlacement p) {
            calls.add("didClose " + p.name);
        }

        public void GPCPKitDidClickOn(GPCPPlacement p, PlacementElement e) {
            calls.add("didClick " + p.name + " #" + e.id);
        }
    };

    /** The folder that the last stand-in serves. */
    static Path folder;

    /** The stand-in a test started, if any. */
    AdServer server;

    @Before
    public void startAsANewProcess() {
        newProcess();
    }

    @After
    public void stopTheServer() {
        if (server != null) {
            server.stop();
        }
    }

    String lastPost() {
        return server.received.get(server.received.size() - 1);
    }

    /** Fresh kit singletons, as in a new process. */
    static void newProcess() {
        GPCPKit.shared = new GPCPKit();
        PlacementElementManager.PlacementProvider = new PlacementElementManager();
        FileManager.instance = new FileManager();
        RequestManager.instance = new RequestManager();
        TrackingManager.shared = new TrackingManager();
        for (String flag : new String[] {"tabletChecked", "isTabletSeven", "isTabletTen"}) {
            ReflectionHelpers.setStaticField(RequestManager.class, flag, false);
        }
        calls.clear();
        AndroidHost.boot();
    }

    /** The stand-in on a copy of stubs/sample whose config.json text goes through edit. */
    static AdServer startServer(UnaryOperator<String> edit) throws IOException {
        Path sample = Paths.get("stubs", "sample");
        folder = Files.createTempDirectory("adserver");
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = folder.resolve(sample.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        AdServer server = new AdServer(0, folder);
        String config = new String(Files.readAllBytes(sample.resolve("config.json")), StandardCharsets.UTF_8)
                .replace("127.0.0.1:8765", "127.0.0.1:" + server.port());
        Files.write(folder.resolve("config.json"), edit.apply(config).getBytes(StandardCharsets.UTF_8));
        System.setProperty("gpcpkit.server", "http://127.0.0.1:" + server.port());
        return server;
    }

    /** An app activity that has initialised the kit, added the four placements and settled. */
    static Activity startApp() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        GPCPKit.init(app, 42, DELEGATE);
        for (GPCPPlacement placement : new GPCPPlacement[] {FULLSCREEN, EMBED, APP_PAGE, NATIVE}) {
            GPCPKit.addPlacement(placement);
        }
        AndroidHost.settle(5000);
        return app;
    }
}
