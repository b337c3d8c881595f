package com.garsavex.gpcpkit.example;

import android.app.Activity;
import android.os.Bundle;

import com.garsavex.gpcpkit.GPCPKit;
import com.garsavex.gpcpkit.GPCPKitDelegate;
import com.garsavex.gpcpkit.GPCPLogs;
import com.garsavex.gpcpkit.GPCPPlacement;
import com.garsavex.gpcpkit.PlacementElement;

import java.util.ArrayList;

/**
 * The app's part of the example: an activity of an app that uses the kit. It sets the log level,
 * initialises the kit with a delegate that prints each callback and adds its placements; once
 * init has called back, it shows a fullscreen placement or asks for native ads.
 */
public class ExampleActivity extends Activity {

    /** Extras: the app id (int), the placements ("name:FULLSCREEN" or "name:NATIVE") and the native count. */
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_PLACEMENTS = "placements";
    public static final String EXTRA_NATIVE_COUNT = "nativeCount";

    public final ArrayList<GPCPPlacement> placements = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GPCPKit.setLogLevel(GPCPLogs.LogLevel.HIGH);
        GPCPKit.init(this, getIntent().getIntExtra(EXTRA_APP_ID, 1), new GPCPKitDelegate() {
            @Override
            public void GPCPKitWillShow(GPCPPlacement placement) {
                System.out.println("[app] delegate: will show " + placement.name);
            }

            @Override
            public void GPCPKitDidShow(GPCPPlacement placement, PlacementElement element) {
                System.out.println("[app] delegate: did show " + placement.name + ", element #" + element.id);
            }

            @Override
            public void GPCPKitDidClose(GPCPPlacement placement) {
                System.out.println("[app] delegate: did close " + placement.name);
            }

            @Override
            public void GPCPKitDidClickOn(GPCPPlacement placement, PlacementElement element) {
                System.out.println("[app] delegate: did click on " + placement.name + ", element #" + element.id);
            }
        });
        for (String spec : getIntent().getStringArrayExtra(EXTRA_PLACEMENTS)) {
            String[] parts = spec.split(":");
            GPCPPlacement placement = new GPCPPlacement(parts[0], GPCPPlacement.GPCPPlacementType.valueOf(parts[1]));
            placements.add(placement);
            GPCPKit.addPlacement(placement);
        }
    }

    /** Shows a fullscreen placement. */
    public boolean show(GPCPPlacement placement) {
        boolean shown = GPCPKit.show(this, placement);
        System.out.println("[app] show(" + placement.name + ") -> " + shown);
        return shown;
    }

    /** Asks for native ads of a placement, prints each and taps the first. */
    public void nativeAds(final GPCPPlacement placement) {
        int count = getIntent().getIntExtra(EXTRA_NATIVE_COUNT, 2);
        System.out.println("[app] nativeAd(" + count + ", " + placement.name + ")");
        GPCPKit.nativeAd(count, placement, new GPCPKit.GPCPNativeDelegate() {
            @Override
            public void onEverythingDownloaded(ArrayList<GPCPKit.GPCPNativeAd> ads) {
                if (ads == null) {
                    System.out.println("[app] native ads of " + placement.name + ": none");
                    return;
                }
                System.out.println("[app] native ads of " + placement.name + ": " + ads.size());
                for (GPCPKit.GPCPNativeAd ad : ads) {
                    System.out.println("[app]   #" + ad.id + " \"" + ad.title + "\" icon "
                            + (ad.icon == null ? "none" : ad.icon.getWidth() + "x" + ad.icon.getHeight()));
                }
                if (!ads.isEmpty()) {
                    System.out.println("[app] tap native ad #" + ads.get(0).id);
                    ads.get(0).didClickElement(ExampleActivity.this);
                }
            }
        });
    }
}
