/*
 * Robolectric tests that drive the kit's ad screens the way an app would: a fixture server and app
 * are started, GPCPKit.show opens a screen, and AndroidHost runs it. Each test then checks the
 * views, the listener calls recorded in KitFixture.calls and the tracking posts read through
 * lastPost. Time is moved forward on the paused main looper, so countdowns tick only when a test
 * lets them. Other tests cover rotation, screens opened straight from an Intent, the shake debug
 * dialog, star rendering from a rating, and ShakeDetector timing, which uses the shakes and high
 * fields across calls.
 */
package com.garsavex.gpcpkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garsavex.gpcpkit.example.AndroidHost;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The server field and lastPost come from KitFixture; each test assigns server before starting the
 * app.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomScreenTest extends KitFixture {





    /**
     * Casts the view to TextView, so a wrong id fails with a ClassCastException or
     * NullPointerException, not a false match.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The width is that of the bitmap behind the ImageView, so this also checks that the drawable
     * set is a BitmapDrawable.
     */
    private static int imageWidth(Activity screen, int id) {
        return ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    /** The five stars as F (full), H (half) or - (empty). */
    private static String stars(Activity screen) {
        StringBuilder stars = new StringBuilder();
        for (int id : new int[] {R.id.gpcpkit_custom_adview_star1, R.id.gpcpkit_custom_adview_star2,
                R.id.gpcpkit_custom_adview_star3, R.id.gpcpkit_custom_adview_star4, R.id.gpcpkit_custom_adview_star5}) {
            // The Robolectric shadow reports which resource the drawable was made from; any
            // resource other than full or half is written as empty.
            int resource = shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
            stars.append(resource == R.drawable.star_full ? 'F' : resource == R.drawable.star_half ? 'H' : '-');
        }
        return stars.toString();
    }

    /**
     * The screen's layout sets this height: WRAP_CONTENT for the embed layout and MATCH_PARENT for
     * the app page layout.
     */
    private static int globalHeight(Activity screen) {
        return screen.findViewById(R.id.gpcpkit_custom_adview_global_layout).getLayoutParams().height;
    }

    /**
     * Advances the paused main looper's clock by whole seconds and runs every task due in that
     * span, which is what moves the countdown.
     */
    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void embedSlidesInCountsDownFromFourAndDownloadOpensTheStore() throws Exception {
        // The identity function serves the fixture content unchanged; the rotation test rewrites
        // it instead.
        server = KitFixture.startServer(c -> c);
        Activity app = KitFixture.startApp();
        assertTrue(GPCPKit.show(app, KitFixture.EMBED));
        ActivityController<? extends Activity> controller = AndroidHost.openNextStarted();
        Activity screen = controller.get();
        assertTrue(screen instanceof GPCPAdCustomActivity);
        assertEquals("embed", screen.getIntent().getStringExtra("type"));

        // Once settled, the show has been reported once in order, willShow then didShow, along
        // with an impression post carrying placement 203.
        AndroidHost.settle(0);
        assertEquals("[willShow embed_ad, didShow embed_ad #203]", KitFixture.calls.toString());
        assertTrue(lastPost(), lastPost().matches("/track/impression .*placementIds\\[0]=203&.*"));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, globalHeight(screen));
        assertEquals(0f, screen.findViewById(R.id.gpcpkit_custom_adview_global_layout).getTranslationY(), 0f);
        assertEquals(72, imageWidth(screen, R.id.gpcpkit_custom_adview_image));
        assertEquals(48, imageWidth(screen, R.id.gpcpkit_custom_adview_icon));
        assertEquals("Farm Days", text(screen, R.id.gpcpkit_custom_adview_title));
        assertEquals("FFFFH", stars(screen));
        assertEquals("2301", text(screen, R.id.gpcpkit_custom_adview_reviews));
        ShadowLegacyTypeface font = Shadow.extract(((TextView) screen.findViewById(R.id.gpcpkit_custom_adview_new_game_by)).getTypeface());
        assertEquals("monsterrat_bold.ttf", font.getFontDescription().getFamilyName());
        // The embed countdown starts at 4, while the app page below starts at 6.
        assertEquals("4", text(screen, R.id.gpcpkit_custom_adview_close_countdown_text));
        // paused and resumed, it neither slides in nor reports the show again
        controller.pause().resume();
        AndroidHost.settle(0);
        assertEquals(2, KitFixture.calls.size());
        assertEquals("4", text(screen, R.id.gpcpkit_custom_adview_close_countdown_text));

        // One click must report the click, post it, open the store link of the shown app, and
        // finish the screen.
        screen.findViewById(R.id.gpcpkit_custom_adview_download_button).performClick();
        AndroidHost.settle(0);
        assertEquals("didClick embed_ad #203", KitFixture.calls.get(2));
        assertTrue(lastPost(), lastPost().matches("/track/click .*placementId=203&.*"));
        assertEquals("market://details?id=com.example.farmdays",
                shadowOf(app.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void appPageFillsTheScreenAndClosesOnceTheCountdownFromSixEnds() throws Exception {
        server = KitFixture.startServer(c -> c);
        Activity app = KitFixture.startApp();
        assertTrue(GPCPKit.show(app, KitFixture.APP_PAGE));
        ActivityController<? extends Activity> controller = AndroidHost.openNextStarted();
        Activity screen = controller.get();
        assertEquals("app_page", screen.getIntent().getStringExtra("type"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, globalHeight(screen));
        assertEquals("Tower Builder", text(screen, R.id.gpcpkit_custom_adview_title));
        assertEquals("FFFH-", stars(screen));
        assertEquals(90, imageWidth(screen, R.id.gpcpkit_custom_adview_image));

        View close = screen.findViewById(R.id.gpcpkit_custom_adview_close_layout);
        // Each pass(1) lowers the shown number by one. Clicking close while a number still shows
        // must not finish the screen, and the pause and resume at 4 must not reset or stop the
        // count.
        for (String shown : new String[] {"6", "5", "4", "3", "2", "1"}) {
            assertEquals(shown, text(screen, R.id.gpcpkit_custom_adview_close_countdown_text));
            close.performClick();
            assertFalse(screen.isFinishing());
            if (shown.equals("4")) {
                // paused and resumed, the countdown goes on
                controller.pause().resume();
            }
            pass(1);
        }
        // After six one-second steps the close icon shows, and only now does a click finish the
        // screen and report didClose.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.gpcpkit_custom_adview_close_icon).getVisibility());
        close.performClick();
        assertTrue(screen.isFinishing());
        assertEquals("didClose apppage_ad", KitFixture.calls.get(KitFixture.calls.size() - 1));
    }

    @Test
    public void rotationKeepsTheElementTheVideoPositionAndTheCountdown() throws Exception {
        // Both orientation URLs point to one mp4, so the video view is used whichever orientation
        // is active. The file is written into the fixture folder so a file exists on disk for it.
        server = KitFixture.startServer(c -> c.replace("/media/farm_portrait.png", "/media/clip.mp4")
                .replace("/media/farm_landscape.png", "/media/clip.mp4"));
        java.nio.file.Files.write(KitFixture.folder.resolve("media/clip.mp4"), new byte[] {0, 0, 0, 24});
        Activity app = KitFixture.startApp();
        GPCPKit.show(app, KitFixture.EMBED);
        ActivityController<? extends Activity> controller = AndroidHost.openNextStarted();
        AndroidHost.settle(0);
        VideoView video = controller.get().findViewById(R.id.gpcpkit_custom_adview_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        // The seek to 1200 ms is the position that must survive rotation. Two seconds later the
        // embed countdown reads 2, from its start of 4.
        video.seekTo(1200);
        pass(2);
        assertEquals("2", text(controller.get(), R.id.gpcpkit_custom_adview_close_countdown_text));

        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the configuration change, the same element, the videoSeekPosition field and the
        // remaining count of 2 must all carry over. The count then keeps running to 1 and to the
        // close icon.
        controller.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();
        Activity rotated = controller.get();
        assertEquals("Farm Days", text(rotated, R.id.gpcpkit_custom_adview_title));
        assertEquals(1200, (int) ReflectionHelpers.getField(rotated, "videoSeekPosition"));
        VideoView rotatedVideo = rotated.findViewById(R.id.gpcpkit_custom_adview_video);
        assertTrue(shadowOf(rotatedVideo).getVideoPath().endsWith("/media/media/media/clip.mp4"));
        assertEquals("2", text(rotated, R.id.gpcpkit_custom_adview_close_countdown_text));
        pass(1);
        assertEquals("1", text(rotated, R.id.gpcpkit_custom_adview_close_countdown_text));
        pass(1);
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.gpcpkit_custom_adview_close_icon).getVisibility());
        // no second show is reported
        assertEquals(2, KitFixture.calls.size());
    }

    @Test
    public void theOtherVersionsScreenOpensByIntent() throws Exception {
        server = KitFixture.startServer(c -> c);
        Activity app = KitFixture.startApp();
        // A null type gives WRAP_CONTENT and "app_page" gives MATCH_PARENT. Both show the Tower
        // Builder element, with a 64-pixel icon where the embed test saw 48.
        for (String type : new String[] {null, "app_page"}) {
            Intent intent = new Intent(app, com.garsavex.gpcpkit.objects.GPCPAdCustomActivity.class).putExtra("type", type);
            Activity screen = Robolectric.buildActivity(com.garsavex.gpcpkit.objects.GPCPAdCustomActivity.class, intent)
                    .setup().get();
            assertEquals(90, imageWidth(screen, R.id.gpcpkit_custom_adview_image));
            assertEquals(64, imageWidth(screen, R.id.gpcpkit_custom_adview_icon));
            assertEquals("Tower Builder", text(screen, R.id.gpcpkit_custom_adview_title));
            assertEquals("FFFH-", stars(screen));
            assertEquals(type == null ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                    globalHeight(screen));
            screen.findViewById(R.id.gpcpkit_custom_adview_close_layout).performClick();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void shakingAnAdScreenShowsTheDebugDialog() throws Exception {
        server = KitFixture.startServer(c -> c);
        Activity app = KitFixture.startApp();
        GPCPKit.show(app, KitFixture.FULLSCREEN);
        ActivityController<? extends Activity> fullscreen = AndroidHost.openNextStarted();
        AndroidHost.shake();
        // The debug text lists the placement id, placement type, app id and icon URL of the
        // element on screen.
        assertDialog("Placement #201 | Type: fullscreen_ad | App: com.example.towerbuilder | Icon URL: tower.png");
        fullscreen.pause();

        GPCPKit.show(app, KitFixture.EMBED);
        ActivityController<? extends Activity> embed = AndroidHost.openNextStarted();
        AndroidHost.settle(0);
        AndroidHost.shake();
        assertDialog("Placement #203 | Type: embed_ad | App: com.example.farmdays | Icon URL: farm.png");
        embed.pause();

        // started alone with nothing to show, a screen has only the default background to tell of
        KitFixture.newProcess();
        // After newProcess, only a placement is registered and nothing is loaded for it. Each
        // screen is built directly, and a shake must leave no dialog showing.
        GPCPKit.addPlacement(KitFixture.FULLSCREEN);
        for (Class<? extends Activity> type : Arrays.asList(GPCPAdFullscreenActivity.class, GPCPAdCustomActivity.class)) {
            Robolectric.buildActivity(type).setup();
            AndroidHost.shake();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void starsFillFromTheRating() {
        // started alone, the screen falls back to the first placement
        GPCPKit.addPlacement(KitFixture.EMBED);
        // Built with no Intent extras; setStars is then called directly on the live screen.
        GPCPAdCustomActivity screen = Robolectric.buildActivity(GPCPAdCustomActivity.class).setup().get();
        // The expected strings follow one rule: star i is full when the rating is at least i, half
        // when it is at least i minus 0.5, and empty otherwise. For example, 3.7 gives three full
        // stars, then a half (3.7 ≥ 3.5), then an empty one. 4.49 leaves the fifth star empty
        // because it is below 4.5.
        double[] ratings = {0.4, 0.5, 1.5, 3.7, 4.49, 4.5, 5};
        String[] shown = {"-----", "H----", "FH---", "FFFH-", "FFFF-", "FFFFH", "FFFFF"};
        for (int i = 0; i < ratings.length; i++) {
            screen.setStars(ratings[i]);
            assertEquals("rating " + ratings[i], shown[i], stars(screen));
        }
    }

    /**
     * shakes counts onShake calls. high flips on every reading and lives outside readings, so
     * values keep alternating between 10 and 0 across calls.
     */
    private int shakes;
    private boolean high;

    @Test
    public void aShakeIsThreeStrongReadingsEachWithinHalfASecond() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The listener wraps the application context and only counts the shakes it is told of.
        class Listener extends ContextWrapper implements ShakeDetector.OnShakeListener {
            Listener() {
                super(RuntimeEnvironment.getApplication());
            }

            @Override
            public void onShake() {
                shakes++;
            }
        }
        ShakeDetector detector = new ShakeDetector(new Listener());
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // readings less than 100 ms apart are sampled out
        readings(detector, accelerometer, 0, 6);
        assertEquals(0, shakes);
        // more than half a second apart, the count starts again
        readings(detector, accelerometer, 600, 4);
        assertEquals(0, shakes);
        // Three readings 110 ms apart, each gap under half a second, complete one shake.
        readings(detector, accelerometer, 110, 3);
        assertEquals(1, shakes);
        // at most one shake a second
        readings(detector, accelerometer, 110, 3);
        assertEquals(1, shakes);
    }

    private void readings(ShakeDetector detector, Sensor accelerometer, long gapMillis, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Gaps are real sleeps, not looper time, so the test takes about 4×600 + 6×110 ms,
            // roughly 3 seconds, of wall time.
            Thread.sleep(gapMillis);
            high = !high;
            float value = high ? 10f : 0f;
            // All three axes get the same value, so a reading is either 10 on every axis or 0 on
            // every axis.
            detector.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] {value, value, value}).build());
        }
    }

    /**
     * The latest dialog must be showing with the given text after the fixed prefix. It is
     * dismissed so no dialog is left showing before the next shake is checked.
     */
    private static void assertDialog(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("GPCPKit DebugShake\u00a9: " + message, AndroidHost.dialogText(dialog));
        dialog.dismiss();
    }
}
