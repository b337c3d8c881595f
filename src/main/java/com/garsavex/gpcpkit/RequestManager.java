/*
 * Talks to the configuration server and turns its reply into placement elements. initialize must
 * run first. It fixes the tablet flag, udid, country, language and app id that commonParams sends
 * with each request, then replays any config JSON cached under "json" through applyConfig.
 * fetchPlacements starts a JSONRetriever. Its doInBackground posts the common parameters through
 * sendRequest and parses the body, and its onPostExecute hands the result to applyConfig on the
 * main thread. applyConfig fills PlacementElementManager and the TrackingManager URLs and caches
 * the raw JSON; TrackingManager.Tracker also sends its requests through sendRequest.
 */
package com.garsavex.gpcpkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager for the connection to the server
 */
class RequestManager {

  // Server URL; the system property "gpcpkit.server" points the kit at another server
  private static final String BASE_URL = "https://crosspromo.example";
  /**
   * Shared instance read by commonParams; its public fields hold whatever the last initialize call
   * stored.
   */
  public static RequestManager instance = new RequestManager();
  /**
   * These flags are set once per process by detectTablet, so a later initialize with another
   * context does not check the resources again.
   */
  private static boolean tabletChecked = false;
  private static boolean isTabletTen = false;
  private static boolean isTabletSeven = false;
  // Device udid
  public String udid = null;
  // Device country code
  public String countryCode = null;
  // Device language code
  public String languageCode = null;
  // Application id (to be set by application's developer)
  public int appId = 1;

  // Initialize the Request Manager
  public void initialize(Context context, int applicationId) {
    // Runs first so that commonParams can report tablet or phone in every later request.
    detectTablet(context);

    this.udid = RequestManager.getUdid(context);
    this.countryCode = RequestManager.getCountryCode(context);
    this.languageCode = RequestManager.getLanguageCode(context);
    this.appId = applicationId;

    // Load cache
    SharedPreferences preferences = context.getSharedPreferences("gpcpkit_cache", Context.MODE_PRIVATE);
    // Replaying the cached reply fills the element lists before any network fetch finishes;
    // applyConfig then writes the same JSON back to the cache.
    if (preferences.contains("json")) {
      try {
        // A stored value that is not a valid JSON object throws here and is only logged, leaving
        // the elements unset until a fetch succeeds.
        applyConfig(context, new JSONObject(preferences.getString("json", "")));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  // Fetch udid
  public static String getUdid(Context context) {
    // Get udid from identifier.
    return UserIdentifier.getUserId(context);
  }

  // Fetch country code
  public static String getCountryCode(Context context) {
    String countryCode;

    // 7.0 Nougat users locale are based on user most used language over country location (eg; french language in Canada = fr-CA), using new api call to fix this.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // On N and later the first entry of the user's locale list is used, so a user with fr-CA
      // first gets "CA"; a locale without a country gives an empty string.
      countryCode = context.getResources().getConfiguration().getLocales().get(0).getCountry();
    } else {
      // Use older and deprecated API for countries using previous android versions.
      countryCode = context.getResources().getConfiguration().locale.getCountry();
    }
    return countryCode;
  }

  // Fetch language code
  public static String getLanguageCode(Context context) {
    String languageCode;

    // 7.0 Nougat users locale are based on user most used language over country location (eg; french language in Canada = fr-CA), using new api call to fix this.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // Uses the same locale choice as getCountryCode, so fr-CA first gives "fr".
      languageCode = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    } else {
      // Use older and deprecated API for countries using previous android versions.
      languageCode = context.getResources().getConfiguration().locale.getLanguage();
    }
    return languageCode;
  }

  // Fetch Placements
  public void fetchPlacements(final Context context, final Runnable callback) {
    try {
      URL url = new URL(System.getProperty("gpcpkit.server", BASE_URL) + "/api/v2/campaigns/placements");
      new JSONRetriever(context, callback).execute(url);
    } catch (MalformedURLException e) {
      // On a malformed base the retriever is never started and the callback is not run.
      e.printStackTrace();
    }
  }

  // Set config to SDK
  public static void applyConfig(Context context, JSONObject json) {
    if (json != null) {
      // Both lists start empty and are handed over even if they stay empty, so a successful reply
      // with no natives replaces the previous native elements with none.
      ArrayList<NativeAdPlacement> nativeElements = new ArrayList<>();
      ArrayList<PlacementElementInterstitial> interstitialElements = new ArrayList<>();

      try {
        // A reply without success set to true skips all parsing, but its JSON is still cached
        // below.
        if (json.has("success") && json.getBoolean("success")) {
          if (json.has("results")) {
            JSONObject results = json.getJSONObject("results");

            if (results != null) {
              // Native
              if (results.has("natives")) {
                JSONArray ads = results.getJSONArray("natives");

                if (ads != null) {
                  for (int i = 0; i < ads.length(); i++) {
                    JSONObject adJSON = ads.getJSONObject(i);

                    if (adJSON != null) {
                      // One Ad is built per ad entry and shared by every placement element created
                      // from that entry's placements array.
                      Ad ad = new Ad(adJSON);
                      if (adJSON.has("placements")) {
                        JSONArray elements = adJSON.getJSONArray("placements");

                        if (elements != null) {
                          for (int j = 0; j < elements.length(); j++) {
                            nativeElements.add(new NativeAdPlacement(elements.getJSONObject(j), ad));
                          }
                        }
                      }
                    }
                  }
                }
              }
              // Interstitial
              if (results.has("interstitials")) {
                JSONArray ads = results.getJSONArray("interstitials");

                if (ads != null) {
                  for (int i = 0; i < ads.length(); i++) {
                    JSONObject adJSON = ads.getJSONObject(i);

                    if (adJSON != null) {
                      Ad ad = new Ad(adJSON);
                      if (adJSON.has("placements")) {
                        JSONArray elements = adJSON.getJSONArray("placements");

                        if (elements != null) {
                          for (int j = 0; j < elements.length(); j++) {
                            interstitialElements.add(new PlacementElementInterstitial(elements.getJSONObject(j), ad));
                          }
                        }
                      }
                    }
                  }
                }
              }

              // Reached only for a successful reply with a results object and no JSONException
              // before this point; setElements also starts the asset downloads.
              PlacementElementManager.PlacementProvider.setElements(nativeElements, interstitialElements);

              // Link Click
              if (results.has("link_click")) {
                try {
                  // A malformed link is only logged and the previous URL stays; TrackingManager
                  // skips tracking while its URL is null.
                  TrackingManager.shared.setClicksUrl(new URL(results.getString("link_click")));
                } catch (MalformedURLException e) {
                  e.printStackTrace();
                }
              }
              // Link Impression
              if (results.has("link_impression")) {
                try {
                  TrackingManager.shared.setImpressionsUrl(new URL(results.getString("link_impression")));
                } catch (MalformedURLException e) {
                  e.printStackTrace();
                }
              }
            }
          }
        }
      } catch (JSONException e) {
        // A parse error part-way through keeps whatever was already applied and still falls
        // through to the caching below.
        e.printStackTrace();
      }

      // Cache raw config JSON for later
      SharedPreferences cache = context.getSharedPreferences("gpcpkit_cache", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = cache.edit();
      editor.putString("json", json.toString());
      // commit writes synchronously on the calling thread, which is the main thread when called
      // from onPostExecute.
      editor.commit();
    }
  }

  // Send a HTTP request
  public static String sendRequest(URL url, boolean provideUdid, HashMap<String, String> additionalParams, String errorMessage, Runnable callbackError) throws IOException {
    String line;
    InputStream is;
    StringBuilder response = null;
    BufferedReader rd;

    // openConnection does not contact the server; the body write and connect below do, and their
    // IOException propagates to the caller.
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

    // Enabling output makes HttpURLConnection send a POST whose form body is the common
    // parameters, followed by additionalParams after an ampersand.
    if (provideUdid) {
      // Add parameters
      connection.setRequestProperty("Accept", "application/json");
      connection.setDoInput(true);
      connection.setDoOutput(true);
      try {
        OutputStream os = connection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(encodeParams(commonParams()));
        if (additionalParams != null) {
          writer.write("&" + encodeParams(additionalParams));
        }
        writer.flush();
        writer.close();
        os.close();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      } catch (UnknownHostException e) {
        e.printStackTrace();
      }
    }
    connection.connect();

    // Any status other than 200, other 2xx codes included, takes the failure path.
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      // Below 400 the body comes from the input stream; 4xx and 5xx bodies come from the error
      // stream, which is null when there is no body.
      if (connection.getResponseCode() < 400) {
        is = connection.getInputStream();
      } else {
        is = connection.getErrorStream();
      }
      // The log line joins the caller's message, the status and any body, as in "Failed to fetch
      // config JSON-500 : " followed by the body.
      GPCPLogs.log(errorMessage + "-" + connection.getResponseCode() + " : " + (is != null ? readStream(is) : ""));
      connection.disconnect();

      // callbackError runs synchronously on the thread that called sendRequest, before null is
      // returned; an exception thrown earlier skips it.
      if (callbackError != null) {
        callbackError.run();
      }
      return null;
    } else {
      // Each line gets a trailing newline, so a one-line body {"a":1} comes back with a newline
      // after it, which JSONObject ignores.
      rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      response = new StringBuilder();

      while ((line = rd.readLine()) != null) {
        response.append(line + '\n');
      }
      connection.disconnect();
      return response.toString();
    }
  }

  // Generate basic params :  udid, appId, device, country, language
  private static HashMap<String, String> commonParams() {
    HashMap<String, String> params = new HashMap<>();
    // If any of the three values is null the map stays empty, so the request carries none of the
    // common parameters, appId included.
    if ((instance.udid != null) && (instance.countryCode != null) && (instance.languageCode != null)) {
      params.put("udid", instance.udid);
      params.put("appId", Integer.toString(instance.appId));
      // Both tablet flags come from detectTablet, so tablet is reported only after initialize has
      // run.
      params.put("device", (isTabletSeven || isTabletTen) ? "tablet" : "phone");
      params.put("country", instance.countryCode);
      params.put("lang", instance.languageCode);
    }
    return params;
  }

  // Detect if the unit is a tablet or phone
  private static void detectTablet(Context context) {
    if (!tabletChecked) {
      // The seven-inch resource wins; the ten-inch one is read only when it is false, so at most
      // one flag is set.
      if (context.getResources().getBoolean(R.bool.is_tablet_seven)) {
        isTabletSeven = true;
      } else if (context.getResources().getBoolean(R.bool.is_tablet_ten)) {
        isTabletTen = true;
      }
      tabletChecked = true;
    }
  }

  // Encode parameters
  private static String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
    StringBuilder encodedParams = new StringBuilder();
    boolean first = true;

    // Pairs come out in HashMap iteration order, which is not fixed.
    for (Map.Entry<String, String> entry : params.entrySet()) {
      if (first) {
        first = false;
      } else {
        encodedParams.append("&");
      }

      // Keys are written as they are while values are URL-encoded, so {lang=fr, udid=a b} gives
      // lang=fr&udid=a+b in either order.
      encodedParams.append(entry.getKey());
      encodedParams.append("=");
      encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
    }
    return encodedParams.toString();
  }

  // Read a stream
  private static String readStream(InputStream is) {
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
    StringBuilder stringBuilder = new StringBuilder();

    String line = null;
    try {
      while ((line = bufferedReader.readLine()) != null) {
        stringBuilder.append(line).append('\n');
      }
    } catch (IOException e) {
      // A read failure keeps the lines read so far, and the stream is closed either way.
      e.printStackTrace();
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return stringBuilder.toString();
  }

  // Retrieve and parse a JSON
  public static class JSONRetriever extends AsyncTask<URL, Void, JSONObject> {

    /**
     * Kept for applyConfig, which onPostExecute runs on the main thread.
     */
    private Context context;
    private Runnable callback;

    public JSONRetriever(Context context, Runnable callback) {
      this.context = context;
      this.callback = callback;
    }

    @Override
    protected JSONObject doInBackground(URL... urls) {
      // Try to get the JSON
      URL url = urls[0];
      String json = null;
      try {
        // An IOException and a non-200 status both leave json null, which becomes the null result
        // passed to onPostExecute.
        json = sendRequest(url, true, null, "Failed to fetch config JSON", null);
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (json != null) {
        try {
          // A body that is not a JSON object also ends in a null result.
          return new JSONObject(json);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
      // Parse the JSON
      this.context.getSharedPreferences("gpcpkit_cache", Context.MODE_PRIVATE);
      // With a null result applyConfig does nothing, so the previous elements and cache stay; the
      // callback below still runs.
      applyConfig(this.context, json);
      // Run the completion handler
      this.callback.run();
    }
  }
}
