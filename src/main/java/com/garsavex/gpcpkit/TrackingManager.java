package com.garsavex.gpcpkit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

// Manage tracking of clicks, impressions
public class TrackingManager {

  public static TrackingManager shared = new TrackingManager();

  // URLs
  private URL impressionsUrl;
  private URL clicksUrl;

  // Pending track ids, synchronized because failures add to them on the background thread
  private List<Integer> pendingIds = Collections.synchronizedList(new ArrayList<Integer>());

  // Handle a click on an element
  public static void handleClick(Activity activity, PlacementElement element) {
    // Until the config supplies a click URL, a click neither tracks nor opens the store.
    if (shared.clicksUrl != null) {
      // Track
      TrackingManager.trackClick(element);

      // Open store
      Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + element.ad.getStoreId()));

      // Interstitial
      if (element instanceof PlacementElementInterstitial) {

        // Close at click
        activity.finish();
      }
      activity.startActivity(goToMarket);
    }
  }

  // Track impression on elements
  public static void trackImpression(final ArrayList<PlacementElement> elements) {
    if (shared.impressionsUrl != null) {
      ArrayList<Integer> ids = new ArrayList<Integer>();

      // Ids whose earlier impression request failed are sent again together with the new ones.
      for (PlacementElement element : elements) {
        ids.add(element.id);
      }
      if (shared.pendingIds != null) {
        ids.addAll(shared.pendingIds);
      }

      GPCPLogs.log("Will track impression for ids: " + ids.toString(), GPCPLogs.LogLevel.HIGH);

      // HTTP Params
      HashMap<String, String> params = new HashMap<>();

      for (int i = 0; i < ids.size(); i++) {
        // Form keys are indexed: ids [4, 7] become placementIds[0]=4 and placementIds[1]=7.
        params.put("placementIds[" + i + "]", Integer.toString(ids.get(i)));
      }

      // Track
      new TrackingManager.Tracker(params, new Runnable() {
        @Override
        public void run() {
          GPCPLogs.log("Track impression for ids: " + ids.toString(), GPCPLogs.LogLevel.HIGH);
          // Runs on the main thread after a 200 response and empties the whole pending list.
          TrackingManager.shared.pendingIds.clear();
        }
      }, "Failed to track impression for id : " + ids.toString(), new Runnable() {
        @Override
        public void run() {
          // Runs on the background thread when the server answers with an error status or the
          // request fails. It re-queues only this call's elements; pending ids sent in the same
          // request stay queued.
          for (PlacementElement element : elements) {
            TrackingManager.shared.pendingIds.add(element.id);
          }
        }
      }).execute(shared.impressionsUrl);
    }
  }

  // Track click on element
  public static void trackClick(final PlacementElement element) {
    if (shared.clicksUrl != null) {
      GPCPLogs.log("Will track click for id: " + element.id, GPCPLogs.LogLevel.HIGH);

      // HTTP params
      HashMap<String, String> params = new HashMap<>();
      params.put("placementId", Integer.toString(element.id));

      // Track
      new TrackingManager.Tracker(params, new Runnable() {
        @Override
        public void run() {
          GPCPLogs.log("Track click for id: " + element.id, GPCPLogs.LogLevel.HIGH);
        }
      }, "Failed to track click for id : " + element.id, null).execute(shared.clicksUrl);
    }
  }

  // Set clicks URL
  public void setClicksUrl(URL url) {
    this.clicksUrl = url;
  }

  // Set impressions URL
  public void setImpressionsUrl(URL url) {
    this.impressionsUrl = url;
  }

  // Track in background
  public static class Tracker extends AsyncTask<URL, Void, String> {
    private HashMap<String, String> params;
    private Runnable onSuccess;
    private Runnable onFailure;
    private String errorMessage;

    public Tracker(HashMap<String, String> params, Runnable onSuccess, String errorMessage, Runnable onFailure) {
      this.params = params;
      this.onSuccess = onSuccess;
      this.onFailure = onFailure;
      this.errorMessage = errorMessage;
    }

    @Override
    protected String doInBackground(URL... urls) {
      // Send the tracking request
      String result = null;
      try {
        result = RequestManager.sendRequest(urls[0], true, params, this.errorMessage, this.onFailure);
      } catch (IOException e) {
        e.printStackTrace();
        if (this.onFailure != null) {
          this.onFailure.run();
        }
      }

      return result;
    }

    @Override
    protected void onPostExecute(String result) {
      // onSuccess runs only for a 200 response. An IOException leaves result null and has run
      // onFailure.
      if (result != null) {
        this.onSuccess.run();
      }
      super.onPostExecute(result);
    }
  }
}
