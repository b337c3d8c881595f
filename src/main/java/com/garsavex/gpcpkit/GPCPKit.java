/*
 * Holds the kit's single shared state (init status, app id, app delegate, registered placements
 * and the element waiting to be shown) and is the entry point for full-screen and native ads. init
 * moves from NOT_INIT to INITIALIZING, sets up the provider, file and request managers, and
 * reaches INIT only when the placement fetch calls back, which then starts all downloads. show
 * hands the first element of a placement to an ad activity through pendingPlacement and an intent
 * carrying the caller's UI flags. nativeAd builds simple ad objects and waits on the file manager
 * when too few are ready. As the event listener of those screens and ads, the kit maps each
 * element back to its placement, tracks impressions and clicks, and forwards the event to the
 * app's delegate.
 */
package com.garsavex.gpcpkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Keep;
import android.util.Log;

import java.util.ArrayList;

@Keep
public class GPCPKit implements ElementEventListener {

    /**
     * The one instance all static methods work on; the ad activity also reads pendingPlacement
     * from it and uses it as its event listener.
     */
    static GPCPKit shared = new GPCPKit();

    /**
     * May be null; events are then still tracked but not forwarded.
     */
    private GPCPKitDelegate delegate;
    /**
     * Stored by init and handed to RequestManager.
     */
    private int appId= 0;
    /**
     * Compared by identity in placementExists, so callers must pass back the very objects they
     * added.
     */
    private ArrayList<GPCPPlacement> placements = new ArrayList<>();

    private State state = State.NOT_INIT;

    /**
     * Set by show just before it starts the activity, which takes it and clears it in onCreate.
     */
    public PlacementElement pendingPlacement = null;

    /**
     * NOT_INIT until init is called, INITIALIZING until the placement fetch calls back, then INIT
     * for good.
     */
    private enum State
    {
        NOT_INIT,
        INIT,
        INITIALIZING
    }

    /**
     * Initialisation :
     * - Initialize Placementprovider, File Manager et Request Manager
     * - Récupération des placements, puis rechargement
     */
    public static void init(Context context, final int appId, GPCPKitDelegate delegate) {
        // Calls during or after initialization are ignored, so the first call's app id and
        // delegate stay in place.
        if (shared.state == State.INIT) {
            GPCPLogs.log("Already initialized");
            return;
        } else if (shared.state == State.INITIALIZING) {
            GPCPLogs.log("Initializing...");
            return;
        }

        // commencer l'initialisation
        shared.state = State.INITIALIZING;
        shared.appId = appId;
        shared.delegate = delegate;

        PlacementElementManager.PlacementProvider.load(context);
        FileManager.instance.init(context);
        RequestManager.instance.initialize(context, appId);
        // State becomes INIT only inside this callback, so checkInit and nativeAd refuse until the
        // fetch has finished.
        RequestManager.instance.fetchPlacements(context, new Runnable() {
            @Override
            public void run() {
                shared.state = State.INIT;
                GPCPKit.reload();
            }
        });

    }

    public static void reload() {
        PlacementElementManager.PlacementProvider.downloadAll();
    }

    /**
     * Ajouter un nouvel emplacement à partir d'un GPCPPlacement
     *
     * @param placement emplacement à ajouter
     */
    public static void addPlacement(GPCPPlacement placement) {
        // Adding the same instance twice does nothing; a new object with the same name and type is
        // added as a separate entry.
        if (!placementExists(placement)) {
            shared.placements.add(placement);
        }
    }

    /**
     * Définir le niveau de logs
     * @param level niveau de logs
     */
    public static void setLogLevel(GPCPLogs.LogLevel level) {
        GPCPLogs.setLevel(level);
    }

    /**
     * Définir notre délégué
     *
     * @param delegate délégué
     */
    public static void setDelegate(GPCPKitDelegate delegate) {
        shared.delegate = delegate;
    }

    /**
     * Afficher un placement fullscreen
     *
     * @param placement placement à afficher
     * @return true si une activité a été lancée
     */
    public static boolean show(Activity context, GPCPPlacement placement) {

        // Only NOT_INIT is refused here, so show goes on while initialization is still running.
        if (shared.state == State.NOT_INIT) {
            GPCPLogs.log("Not initialized yet");
            return false;
        }

        if (!placementExists(placement)) {
            GPCPLogs.log("This placement does not exist. Please use a good one.");
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
            GPCPLogs.log("There is no working internet connection.");
            return false;
        }

        // Read from the caller so the ad activity can apply the same system UI flags.
        int windowFlags = context.getWindow().getDecorView().getSystemUiVisibility();

        if (placement.type == GPCPPlacement.GPCPPlacementType.FULLSCREEN) {

            ArrayList<PlacementElement> assets = PlacementElementManager.PlacementProvider.getElements(placement);

            if (assets != null) {
                // An empty list gives null, which fails the instanceof test below and ends in
                // false.
                PlacementElement element = assets.isEmpty() ? null : assets.get(0);

                if (element instanceof PlacementElementInterstitial) {
                    // will show
                    shared.willShowElement(element);

                    // The started activity reads this rather than choosing its own element.
                    shared.pendingPlacement = element;

                    /* differents possible layouts */
                    if (((PlacementElementInterstitial)element).getLayout()
                            == PlacementElementInterstitial.FullScreenLayout.FULLSCREEN) {
                        // open adview activity to display ad
                        Intent myIntent = new Intent(context, GPCPAdFullscreenActivity.class);
                        myIntent.putExtra("options", windowFlags);
                        context.startActivity(myIntent);

                        return true;
                    } else if (((PlacementElementInterstitial)element).getLayout()
                            == PlacementElementInterstitial.FullScreenLayout.APP_PAGE)
                    {
                        // APP_PAGE and any other layout open the custom activity; only the "type"
                        // extra tells them apart.
                        Intent apppageIntent = new Intent(context, GPCPAdCustomActivity.class);
                        apppageIntent.putExtra("type","app_page");
                        apppageIntent.putExtra("options", windowFlags);
                        context.startActivity(apppageIntent);
                        return true;
                    } else
                    {
                        Intent customIntent = new Intent(context, GPCPAdCustomActivity.class);
                        customIntent.putExtra("type","embed");
                        customIntent.putExtra("options", windowFlags);
                        context.startActivity(customIntent);
                        return true;
                    }
                }

            } else {
                GPCPLogs.log("No ad found for this placement : " + placement.name);
            }
        } else {
            GPCPLogs.log("It's not a fullscreen placement. You can't call this function.", GPCPLogs.LogLevel.MEDIUM);
        }

        // False covers a missing element list, a first element that is not an interstitial, and
        // non-fullscreen placements.
        return false;
    }

    /**
     * Returns null when the kit is not ready, the placement is unknown or it is not native;
     * otherwise a list that may be empty. Impressions are tracked for the ads returned, once they
     * are as many as the callback form waits for.
     */
    private static ArrayList<GPCPNativeAd> nativeAd(int count, GPCPPlacement placement) {

        // checkInit passes only in INIT, which is stricter than the check in show.
        if (!shared.checkInit()) {
            GPCPLogs.log("Not initialized yet");
            return null;
        }

        if (!placementExists(placement)) {
            GPCPLogs.log("This placement does not exist. Please use a good one.");
            return null;
        }

        if (placement.type == GPCPPlacement.GPCPPlacementType.NATIVE) {

            ArrayList<GPCPNativeAd> ads = new ArrayList<>();

            ArrayList<PlacementElement> assets = PlacementElementManager.PlacementProvider.pickElements(count, placement);

            if (assets != null) {

                ArrayList<PlacementElement> valid_elements = new ArrayList<>();

                // Only native elements whose createNativeAd returns an ad are kept, each wired
                // back to the kit so its clicks are tracked.
                for (PlacementElement asset : assets) {
                    if (asset instanceof NativeAdPlacement) {
                        NativeAdPlacement native_ad = (NativeAdPlacement) asset;
                        // Creating an nativeAd
                        GPCPNativeAd ad = native_ad.createNativeAd();
                        if (ad != null) {
                            ad.delegate = shared;
                            ad.element = native_ad;
                            ads.add(ad);
                            valid_elements.add(native_ad);
                        }
                    }
                }
                // Fewer ads than the callback form waits for are not handed out, nor tracked.
                if (ads.size() >= Math.min(PlacementElementManager.PlacementProvider.countElements(placement), count)) {
                    // Example: count 4 on a placement with 3 elements sets the threshold at 3; two
                    // built ads are returned untracked, three are returned and tracked.
                    TrackingManager.trackImpression(valid_elements);
                }
            }
            return ads;
        }

        GPCPLogs.log("It's not a native placement. You can't call this function.", GPCPLogs.LogLevel.MEDIUM);

        return null;
    }

    /**
     * The callback runs on this thread when enough ads are ready, or later through FileManager's
     * kick otherwise.
     */
    public static void nativeAd(final int count, final GPCPPlacement placement, final GPCPNativeDelegate callback) {

        Log.d("GPLenteurKit", "on essaie les native ads");
        final ArrayList<GPCPNativeAd> ads = nativeAd(count, placement);

        if(ads == null) {
            // not initialized, unknown placement or not a native placement
            callback.onEverythingDownloaded(null);
            return;
        }

        final int file_count = PlacementElementManager.PlacementProvider.countElements(placement);

        if(file_count < 1) {
            // no ads for current placement
            callback.onEverythingDownloaded(null);
            return;
        }

        // Example: count 5 on a placement holding 3 elements gives a limit of 3; with only 1 ad
        // ready, the call waits for FileManager.
        final int limit = Math.min(file_count, count);

        if(ads.size() < limit) {
            // kick rebuilds the list with limit as the count, which tracks impressions once enough
            // ads are ready, and passes it on even if it is still short.
            FileManager.instance.setCallback(new FileManager.NativeCallback() {
                @Override
                public void kick() {
                    Log.d("GPLenteurKit", "kicking the callback");
                    ArrayList<GPCPNativeAd> ads = nativeAd(limit, placement);
                    callback.onEverythingDownloaded(ads);
                }
            }, limit, placement);
        } else {
            callback.onEverythingDownloaded(ads);
        }
    }


    /**
     * Holds one native ad; nativeAd fills in delegate and element, and didClickElement needs both.
     */
    public static class GPCPNativeAd {
        public int id;
        public String title;
        public Bitmap icon;
        public ElementEventListener delegate;
        public NativeAdPlacement element;

        public GPCPNativeAd(int id, String title, Bitmap icon) {
            this.id = id;
            this.title = title;
            this.icon = icon;
        }

        public void didClickElement(Activity activity) {
            delegate.didClickElement(activity, element);
        }
    }

    /**
     * Gets the native ads, or null when the kit is not ready, the placement is unknown or not
     * native, or it has no elements.
     */
    public interface GPCPNativeDelegate
    {
        void onEverythingDownloaded(ArrayList<GPCPNativeAd> ads);
    }

    /**
     * Uses identity, not equals, so only the instances passed to addPlacement match.
     */
    public static boolean placementExists(GPCPPlacement _placement) {
        for (GPCPPlacement placement : shared.placements) {
            if (_placement == placement) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appeler checkinit() lorsque l'on utilise une fonction demandant une initialisation au préalable.
     *
     * @return true si le kit est initialisé
     */
    public boolean checkInit() {
        if (state == State.NOT_INIT) {
            GPCPLogs.log("Not initialized");
            return false;
        } else if (state == State.INITIALIZING) {
            GPCPLogs.log("Initializing...");
            return false;
        }
        return true;
    }

    public GPCPPlacement getPlacementForElement(PlacementElement element) {
        for (GPCPPlacement placement : placements) {
            // An element matches by kind (native to NATIVE, interstitial to FULLSCREEN) and by its
            // type equalling the placement's name. The first match in registration order wins, and
            // null makes every event method return without tracking.
            if ((element instanceof NativeAdPlacement
                    && placement.type == GPCPPlacement.GPCPPlacementType.NATIVE
                    || element instanceof PlacementElementInterstitial
                    && placement.type == GPCPPlacement.GPCPPlacementType.FULLSCREEN)
                    && placement.name.equals(element.type)) {
                return placement;
            }
        }
        return null;
    }

    /**
     * Called from show before launch; unlike the event methods below, it tracks nothing.
     */
    public void willShowElement(PlacementElement element) {
        GPCPPlacement placement = getPlacementForElement(element);
        if(placement == null) {
            return;
        }

        GPCPLogs.log("Will show placement" + placement.name, GPCPLogs.LogLevel.MEDIUM);
        if (delegate != null) {
            delegate.GPCPKitWillShow(placement);
        }
    }

    @Override
    public void didShowElement(PlacementElement element) {
        GPCPPlacement placement = getPlacementForElement(element);

        if(placement == null) {
            return;
        }

        GPCPLogs.log("Did show placement : " + placement.name, GPCPLogs.LogLevel.MEDIUM);

        // One impression per showing, tracked before the app is told.
        ArrayList<PlacementElement> elements = new ArrayList<>();
        elements.add(element);
        TrackingManager.trackImpression(elements);
        if (delegate != null) {
            delegate.GPCPKitDidShow(placement, element);
        }
    }

    @Override
    public void didCloseElement(PlacementElement element) {
        GPCPPlacement placement = getPlacementForElement(element);

        if(placement == null) {
            return;
        }

        GPCPLogs.log("Did close placement : " + placement.name, GPCPLogs.LogLevel.MEDIUM);

        if (delegate != null) {
            delegate.GPCPKitDidClose(placement);
        }
    }

    @Override
    public void didClickElement(Activity activity, PlacementElement element) {
        GPCPPlacement placement = getPlacementForElement(element);

        if(placement == null) {
            return;
        }

        GPCPLogs.log("Did click on placement : " + placement.name, GPCPLogs.LogLevel.MEDIUM);

        // The click is handled with the caller's activity before the app's delegate hears of it.
        TrackingManager.handleClick(activity, element);

        if (delegate != null) {
            delegate.GPCPKitDidClickOn(placement, element);
        }
    }

    /**
     * Returns the list itself, so changes made through it alter the registrations; the ad activity
     * falls back to its first entry.
     */
    public static ArrayList<GPCPPlacement> getPlacements() {
        return shared.placements;
    }
}
