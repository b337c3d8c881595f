/*
 * Robolectric tests of the fullscreen ad screen, impression tracking and log levels. Each test
 * starts from fresh kit singletons through KitFixture, mostly serves an edited copy of the sample
 * config from a local AdServer, and starts an app activity that has run GPCPKit.init. Delegate
 * callbacks are read back from KitFixture.calls and tracking posts from the server's received list
 * via lastPost, after AndroidHost.settle has let background and main-looper work run.
 */
package com.garsavex.gpcpkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.gpcpkit.example.AndroidHost;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FullscreenTest extends KitFixture {





    /**
     * Width in pixels of the bitmap behind the view; the cast throws if the drawable is not a
     * BitmapDrawable, so it is only called once an image file is shown.
     */
    private static int imageWidth(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void showOpensTheScreenTracksItAndATapOpensTheStore() throws Exception {
        server = KitFixture.startServer(c -> c);
        Activity app = KitFixture.startApp();
        // The host window's fullscreen flag is set first so the ad screen can be checked to carry
        // the same system UI visibility.
        app.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // show returns true and reports willShow at once, before the ad screen has started.
        assertTrue(GPCPKit.show(app, KitFixture.FULLSCREEN));
        assertEquals("[willShow fullscreen_ad]", KitFixture.calls.toString());
        ActivityController<? extends Activity> controller = AndroidHost.openNextStarted();
        Activity screen = controller.get();
        assertTrue(screen instanceof GPCPAdFullscreenActivity);
        assertNull(GPCPKit.shared.pendingPlacement);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, screen.getWindow().getDecorView().getSystemUiVisibility());
        ImageView image = screen.findViewById(R.id.gpcpkit_adview_imageview);
        // The portrait image is 90 px wide; after the switch to landscape the same view shows a
        // 160 px one, so each orientation gets its own file.
        assertEquals(90, imageWidth(image));
        assertEquals(View.GONE, screen.findViewById(R.id.gpcpkit_adview_videoview).getVisibility());

        // didShow and the impression post come only after settle, so both are sent asynchronously;
        // the post carries appId 42 from startApp, element id 201 and a udid starting with gp.
        AndroidHost.settle(0);
        assertEquals("[willShow fullscreen_ad, didShow fullscreen_ad #201]", KitFixture.calls.toString());
        assertTrue(lastPost(), lastPost().matches(
                "/track/impression appId=42&country=US&device=phone&lang=en&placementIds\\[0]=201&udid=gp\\w+"));

        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change keeps the same activity instance, so the image swap happens
        // inside it rather than through a restart.
        controller.configurationChange(landscape);
        assertSame(screen, controller.get());
        assertEquals(160, imageWidth(image));

        // A tap on the image reports didClick as the third call, posts a click for id 201,
        // finishes the screen and opens the element's store link.
        image.performClick();
        AndroidHost.settle(0);
        assertEquals("didClick fullscreen_ad #201", KitFixture.calls.get(2));
        assertTrue(lastPost(), lastPost().matches("/track/click .*placementId=201&.*"));
        assertTrue(screen.isFinishing());
        Intent store = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.towerbuilder", store.getDataString());
    }

    @Test
    public void showRefusesAndTheScreenAloneShowsTheDefaultImage() throws Exception {
        // Both media paths of the sample config are renamed, so the fullscreen_ad image files
        // never become ready.
        server = KitFixture.startServer(c -> c.replace("/media/tower_portrait.png", "/media/none.png")
                .replace("/media/tower_landscape.png", "/media/none2.png"));
        Activity app = KitFixture.startApp();

        // A new placement with the same name and type is refused, since placements are matched by
        // reference, and a NATIVE placement is refused by show too.
        assertFalse(GPCPKit.show(app, new GPCPPlacement("fullscreen_ad", GPCPPlacement.GPCPPlacementType.FULLSCREEN)));
        assertFalse(GPCPKit.show(app, KitFixture.NATIVE));
        // nothing of fullscreen_ad is ready
        assertFalse(GPCPKit.show(app, KitFixture.FULLSCREEN));
        assertNull(shadowOf(app.getApplication()).getNextStartedActivity());
        assertTrue(KitFixture.calls.isEmpty());

        // started without show(): the first placement, with nothing ready, gives bg_portrait
        Activity screen = Robolectric.buildActivity(GPCPAdFullscreenActivity.class).setup().get();
        ImageView image = screen.findViewById(R.id.gpcpkit_adview_imageview);
        assertEquals(R.drawable.bg_portrait, shadowOf(image.getDrawable()).getCreatedFromResId());

        // EMBED can be shown while a network is active; once the active network info is null, show
        // returns false.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(GPCPKit.show(app, KitFixture.EMBED));
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(GPCPKit.show(app, KitFixture.EMBED));
    }

    @Test
    public void closeWorksOnlyOnceTheCountdownEnds() throws Exception {
        server = KitFixture.startServer(c -> c);
        Activity app = KitFixture.startApp();
        GPCPKit.show(app, KitFixture.FULLSCREEN);
        Activity screen = AndroidHost.openNextStarted().get();
        View close = screen.findViewById(R.id.gpcpkit_adview_close_layout);
        TextView countdown = screen.findViewById(R.id.gpcpkit_adview_close_countdown_text);
        View icon = screen.findViewById(R.id.gpcpkit_adview_close_icon);

        // Each second of main-looper time counts down from 5 to 1; meanwhile the close icon stays
        // hidden and taps on the close area leave the screen open.
        for (String shown : new String[] {"5", "4", "3", "2", "1"}) {
            assertEquals(shown, countdown.getText().toString());
            assertEquals(View.GONE, icon.getVisibility());
            close.performClick();
            assertFalse(screen.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // After the fifth second the icon is visible and a tap closes the screen, reporting
        // didClose as the last call.
        assertEquals(View.VISIBLE, icon.getVisibility());
        close.performClick();
        assertTrue(screen.isFinishing());
        assertEquals("didClose fullscreen_ad", KitFixture.calls.get(KitFixture.calls.size() - 1));
    }

    @Test
    public void aVideoPlaysOnTheTextureOnceItsSurfaceExists() throws Exception {
        // replaceFirst changes only the first portrait media URL, making that one element a video.
        server = KitFixture.startServer(c -> c.replaceFirst("/media/tower_portrait.png", "/media/clip.mp4"));
        // An eight-byte file is written at the served path so the download has content; its local
        // copy is checked to be 8 bytes long.
        Files.write(KitFixture.folder.resolve("media/clip.mp4"), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Activity app = KitFixture.startApp();
        GPCPKit.show(app, KitFixture.FULLSCREEN);
        ActivityController<? extends Activity> controller = AndroidHost.openNextStarted();
        Activity screen = controller.get();

        TextureView video = screen.findViewById(R.id.gpcpkit_adview_videoview);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.gpcpkit_adview_imageview).getVisibility());
        String path = app.getFilesDir() + "/media/media/media/clip.mp4";
        assertEquals(8, new java.io.File(path).length());
        // ShadowMediaPlayer only prepares data sources registered beforehand; this one gets a 3000
        // ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Robolectric gives the TextureView no real surface, so the listener is called by hand;
        // after one looper pass the player is started on the clip's local path.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 90, 160);
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = ReflectionHelpers.getField(screen, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());

        // left with the back button while it plays: the audio focus goes back
        screen.onBackPressed();
        controller.pause().stop().destroy();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void failedImpressionIdsGoWithTheNextImpression() throws Exception {
        // Port 0 lets the system choose a free port for a server that answers every request with
        // HTTP 500.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // "/empty" answers with no body
            boolean empty = exchange.getRequestURI().getPath().equals("/empty");
            exchange.sendResponseHeaders(500, empty ? -1 : 4);
            exchange.getResponseBody().write(empty ? new byte[0] : "down".getBytes());
            exchange.close();
        });
        failing.start();
        server = KitFixture.startServer(c -> c);
        String failingUrl = "http://127.0.0.1:" + failing.getAddress().getPort();
        try {
            // Ids 7 and 6 fail on the 500 answers and 5 fails once the server is stopped; a click
            // sent meanwhile does not flush them, and the next successful impression sends 8
            // first, then 7, 6, 5 in the order they failed.
            TrackingManager.shared.setImpressionsUrl(new URL(failingUrl + "/i"));
            TrackingManager.trackImpression(elements(7));
            AndroidHost.settle(0);
            TrackingManager.shared.setImpressionsUrl(new URL(failingUrl + "/empty"));
            TrackingManager.trackImpression(elements(6));
            AndroidHost.settle(0);
        } finally {
            failing.stop(0);
        }
        // no server there any more
        TrackingManager.trackImpression(elements(5));
        AndroidHost.settle(0);
        // a tracked click keeps them
        TrackingManager.shared.setClicksUrl(new URL("http://127.0.0.1:" + server.port() + "/c"));
        TrackingManager.trackClick(elements(3).get(0));
        AndroidHost.settle(0);
        TrackingManager.shared.setImpressionsUrl(new URL("http://127.0.0.1:" + server.port() + "/i"));
        TrackingManager.trackImpression(elements(8));
        AndroidHost.settle(0);
        assertEquals("/i placementIds[0]=8&placementIds[1]=7&placementIds[2]=6&placementIds[3]=5", lastPost());
        TrackingManager.trackImpression(elements(9));
        AndroidHost.settle(0);
        // Once sent, the failed ids are cleared, so the next impression carries only its own id.
        assertEquals("/i placementIds[0]=9", lastPost());
    }

    private static ArrayList<PlacementElement> elements(int id) {
        ArrayList<PlacementElement> list = new ArrayList<>();
        list.add(new PlacementElement(id, "x", null));
        return list;
    }

    @Test
    public void logsAboveTheLevelSetAreNotPrinted() {
        ShadowLog.clear();
        GPCPKit.setLogLevel(GPCPLogs.LogLevel.LOW);
        // At level LOW a message with the default level is printed at INFO while a MEDIUM one is
        // dropped, and at NONE even the default-level message is dropped.
        GPCPLogs.log("low");
        GPCPLogs.log("medium", GPCPLogs.LogLevel.MEDIUM);
        GPCPKit.setLogLevel(GPCPLogs.LogLevel.NONE);
        GPCPLogs.log("none set");
        GPCPKit.setLogLevel(GPCPLogs.LogLevel.MEDIUM);
        assertEquals(1, ShadowLog.getLogsForTag("GPCPKit").size());
        assertEquals("low", ShadowLog.getLogsForTag("GPCPKit").get(0).msg);
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("GPCPKit").get(0).type);
    }
}
