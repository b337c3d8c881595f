/*
 * Drives the kit's example end to end under Robolectric. It reads the server, app id, native count
 * and placement specs from example.args, boots AndroidHost, starts ExampleActivity and settles so
 * init and its downloads can finish. Each placement then, in order, either asks for native ads or
 * shows a fullscreen ad and walks the opened screen through a countdown and a tap. The shaken
 * field makes only the first shown screen get shaken, and settle runs between steps so that posted
 * work and pending jobs finish before the next check.
 */
package com.garsavex.gpcpkit.example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.garsavex.gpcpkit.GPCPAdFullscreenActivity;
import com.garsavex.gpcpkit.GPCPPlacement;
import com.garsavex.gpcpkit.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The example's run: Robolectric plays Android and AndroidHost does what the system would. Its
 * arguments come in the system property example.args:
 * "SERVER APP_ID NATIVE_COUNT name:FULLSCREEN|name:NATIVE ..." (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    private boolean shaken;

    @Test
    public void run() throws Exception {
        // An unset property gives the single token "", so fewer than four tokens always fail the
        // check below.
        String[] args = System.getProperty("example.args", "").trim().split("\\s+");
        if (args.length < 4) {
            throw new IllegalArgumentException("example.args: SERVER APP_ID NATIVE_COUNT PLACEMENT...");
        }
        // Set before the activity is built so that it is already in place when onCreate calls
        // init.
        System.setProperty("gpcpkit.server", args[0]);
        AndroidHost.boot();
        ShadowLog.stream = System.out;
        // Every token from the fourth on becomes one placement spec, in the given order.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_APP_ID, Integer.parseInt(args[1]))
                .putExtra(ExampleActivity.EXTRA_NATIVE_COUNT, Integer.parseInt(args[2]))
                .putExtra(ExampleActivity.EXTRA_PLACEMENTS, Arrays.copyOfRange(args, 3, args.length));

        System.out.println("[host] start the app, server " + args[0]);
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        // The 5000 ms budget lets delayed main-looper tasks up to 5 s of Android time ahead run
        // too.
        AndroidHost.settle(5000);
        printFiles(new File(app.getFilesDir(), "media"), "");

        for (GPCPPlacement placement : app.placements) {
            if (placement.type == GPCPPlacement.GPCPPlacementType.NATIVE) {
                app.nativeAds(placement);
                AndroidHost.settle(5000);
                // Takes the intent that tapping the first native ad started, so it is not left for
                // a later openNextStarted.
                AndroidHost.openNextStarted();
            } else if (app.show(placement)) {
                showScreen(AndroidHost.openNextStarted());
            }
        }
        // With a zero budget this returns as soon as nothing runs and no job is pending, skipping
        // delayed tasks.
        AndroidHost.settle(0);
    }

    /**
     * Prints the ad screen, shakes the device on the first one, waits out its countdown, then taps
     * the ad or closes it; a finished screen is then paused, stopped and destroyed.
     */
    private void showScreen(ActivityController<? extends Activity> controller) throws Exception {
        Activity screen = controller.get();
        AndroidHost.settle(0);
        AndroidHost.printScreen(screen);
        if (!shaken) {
            shaken = true;
            System.out.println("[host] shake the device");
            AndroidHost.shake();
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("[host] dialog " + AndroidHost.dialogText(dialog));
            dialog.dismiss();
        }
        boolean fullscreen = screen instanceof GPCPAdFullscreenActivity;
        // Seven one-second steps outlast the custom screen's 7030 ms countdown, so close is
        // unlocked before the tap below.
        AndroidHost.passSeconds(screen, 7, fullscreen ? R.id.gpcpkit_adview_close_countdown_text
                : R.id.gpcpkit_custom_adview_close_countdown_text);
        AndroidHost.printScreen(screen);
        View target;
        if (fullscreen) {
            System.out.println("[host] tap the ad");
            target = screen.findViewById(R.id.gpcpkit_adview_imageview);
        } else if (screen.getIntent().getStringExtra("type").equals("embed")) {
            System.out.println("[host] tap the download button");
            target = screen.findViewById(R.id.gpcpkit_custom_adview_download_button);
        } else {
            System.out.println("[host] tap close");
            target = screen.findViewById(R.id.gpcpkit_custom_adview_close_layout);
        }
        target.performClick();
        AndroidHost.settle(0);
        AndroidHost.openNextStarted();
        System.out.println("[host] screen finishing: " + screen.isFinishing());
        // Only a screen that finished is driven through pause, stop and destroy, which cancels its
        // timer and video.
        if (screen.isFinishing()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Recurses with the path so far as prefix; listFiles gives null for a missing directory, and
     * sorting keeps the printed order stable.
     */
    private static void printFiles(File dir, String path) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                printFiles(file, path + file.getName() + "/");
            } else {
                System.out.println("[host] file media/" + path + file.getName() + " (" + file.length() + " bytes)");
            }
        }
    }
}
