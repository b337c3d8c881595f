package com.garsavex.gpcpkit;

import android.content.res.Configuration;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// Placement element structure for interstitials
public class PlacementElementInterstitial extends PlacementElement {
  private FullScreenLayout layout;
  private FullScreenMedia media;

  /**
   * Fields absent from the JSON keep the defaults from super (-1, ""), and layout and media stay
   * null. A JSON or URL error stops parsing at that point, so fields already set are kept.
   */
  public PlacementElementInterstitial(JSONObject json, Ad ad) {
    super(-1, "", ad);
    try {
      if (json != null) {
        if (json.has("type")) {
          this.type = json.getString("type");
        }
        if (json.has("id")) {
          this.id = json.getInt("id");
        }
        if (json.has("layout")) {
          // An unknown layout string leaves layout null.
          switch (json.getString("layout")) {
            case "embed":
              this.layout = FullScreenLayout.EMBED;
              break;
            case "fullscreen":
              this.layout = FullScreenLayout.FULLSCREEN;
              break;
            case "app_page":
              this.layout = FullScreenLayout.APP_PAGE;
              break;
          }
        }
        if (json.has("media")) {
          // media exists only when the JSON has a "media" key. Otherwise getMedia returns null.
          JSONObject mediaJSON = json.getJSONObject("media");
          if (mediaJSON != null) {
            this.media = new FullScreenMedia();
            if (mediaJSON.has("url_portrait")) {
              this.media.portrait = new URL(mediaJSON.getString("url_portrait"));
            }
            if (mediaJSON.has("url_landscape")) {
              this.media.landscape = new URL(mediaJSON.getString("url_landscape"));
            }
            if (mediaJSON.has("url_video")) {
              this.media.portrait = new URL(mediaJSON.getString("url_video"));
            }
          }
        }
      }
    } catch (JSONException | MalformedURLException e) {
      e.printStackTrace();
    }
  }

  public FullScreenLayout getLayout() {
    return layout;
  }

  public FullScreenMedia getMedia() {
    return media;
  }

  // Layout styles
  public enum FullScreenLayout {
    EMBED,
    FULLSCREEN,
    APP_PAGE
  }

  // Interstitial media structure
  public class FullScreenMedia {

    public URL portrait;
    public URL landscape;

    // If the device is in portrait, return portrait media if available. If not, return landscape.
    // Or, if device is in landscape, get the landscape media if available. Otherwise,
    // return portrait media.
    public URL getFileUrl(int orientation) {
      // A portrait request returns portrait when it is set, and otherwise landscape. A landscape
      // request falls back to portrait only when landscape is missing. Any other orientation value
      // returns landscape or null, with no portrait fallback.
      if (((this.portrait != null) && (orientation == Configuration.ORIENTATION_PORTRAIT)) || ((orientation == Configuration.ORIENTATION_LANDSCAPE) && (this.landscape == null))) {
        return this.portrait;
      }
      if (this.landscape != null) {
        return this.landscape;
      } else {
        return null;
      }
    }

    // Media type of one of the two medias (portrait/landscape)
    public MediaType mediaTypeFor(int orientation) {
      ArrayList<String> videoExtensions = new ArrayList<>();
      videoExtensions.add("mp4");
      videoExtensions.add("mov");
      videoExtensions.add("rm");
      videoExtensions.add("mkv");
      videoExtensions.add("wmv");
      videoExtensions.add("wmf");
      videoExtensions.add("webm");

      // A portrait request without a portrait URL takes the landscape one, as getFileUrl does.
      if ((orientation == Configuration.ORIENTATION_PORTRAIT) && (this.portrait != null)) {
        // The extension is everything after the last dot of the URL's path, compared
        // case-sensitively. ".../a.mp4?v=2" gives "mp4" (video), ".../a.MP4" counts as image,
        // and a path without a dot compares the whole path.
        String extension = this.portrait.getPath().substring(this.portrait.getPath().lastIndexOf(".") + 1);
        if (videoExtensions.contains(extension)) {
          return MediaType.video;
        }
        return MediaType.image;
      } else {
        // Every non-portrait orientation, and a portrait one without a portrait URL, lands here
        // and falls back to the portrait URL when landscape is missing.
        if (this.landscape != null) {
          String extension = this.landscape.getPath().substring(this.landscape.getPath().lastIndexOf(".") + 1);
          if (videoExtensions.contains(extension)) {
            return MediaType.video;
          }
          return MediaType.image;
        } else {
          if (this.portrait != null) {
            String extension = this.portrait.getPath().substring(this.portrait.getPath().lastIndexOf(".") + 1);
            if (videoExtensions.contains(extension)) {
              return MediaType.video;
            }
            return MediaType.image;
          } else {
            return MediaType.none;
          }
        }
      }
    }
  }

  public enum MediaType {
    none,
    image,
    video
  }
}
