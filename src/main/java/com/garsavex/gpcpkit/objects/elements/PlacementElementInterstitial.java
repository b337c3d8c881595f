/*
 * Interstitial placement element holding a layout mode and a pair of orientation-specific media
 * URLs, built from explicit values or parsed from JSON. The nested FullScreenMedia resolves which
 * URL to use for a given Configuration orientation and classifies that URL as image, video or none
 * by its file extension. Both of its methods fall back from one orientation's URL to the other
 * when one is missing.
 */
package com.garsavex.gpcpkit.objects.elements;

import android.content.res.Configuration;
import android.util.Log;

import com.garsavex.gpcpkit.Ad;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacementElementInterstitial extends PlacementElement {

    private FullScreenLayout layout;
    private FullScreenMedia media;

    public PlacementElementInterstitial(int id, String type, Ad ad, FullScreenMedia media, FullScreenLayout layout) {
        super(id, type, ad);

        this.media = media;
        this.layout = layout;
    }

    public PlacementElementInterstitial(JSONObject object, Ad ad) {
        // Defaults are id -1, an empty type, and null layout and media; each JSON key is optional,
        // and a JSONException or a malformed URL stops parsing, keeping only the fields set before
        // it.
        super(-1, "", ad);

        try {
            if (object != null) {
                if (object.has("type")) {
                    this.type = object.getString("type");
                }

                if (object.has("id")) {
                    this.id = object.getInt("id");
                }

                if (object.has("layout")) {
                    String jsonLayout = object.getString("layout");
                    // Matching is exact and case-sensitive, so any other text, such as "Embed",
                    // leaves layout null.
                    switch (jsonLayout) {
                        case "embed":
                            this.layout = FullScreenLayout.EMBED;
                            break;
                        case "fullscreen":
                            this.layout = FullScreenLayout.FULLSCREEN;
                            break;
                        case "apppage":
                            this.layout = FullScreenLayout.APP_PAGE;
                            break;
                    }
                }

                if (object.has("media")) {
                    JSONObject mediaObject = object.getJSONObject("media");

                    // A media object exists only when the JSON has a media key; a missing URL key
                    // leaves that URL null, which getFileUrl and mediaTypeFor then treat as a
                    // fallback case.
                    if (mediaObject != null) {
                        this.media = new FullScreenMedia();

                        Log.d("IMPORTANTTOUSSA", mediaObject.toString());

                        if (mediaObject.has("url_portrait")){
                           this.media.portrait = new URL(mediaObject.getString("url_portrait"));
                        }

                        if (mediaObject.has("url_landscape")){
                            this.media.landscape = new URL(mediaObject.getString("url_landscape"));
                        }

                        if (mediaObject.has("url_video")) {
                            this.media.portrait = new URL(mediaObject.getString("url_video"));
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

    public void setLayout(FullScreenLayout layout) {
        this.layout = layout;
    }

    public FullScreenMedia getMedia() {
        return media;
    }

    public void setMedia(FullScreenMedia media) {
        this.media = media;
    }

    public enum FullScreenLayout {
        EMBED,
        FULLSCREEN,
        APP_PAGE
    }

    public enum MediaType {
        none,
        image,
        video
    }

    /**
     * Inner (non-static) class, so each instance belongs to an enclosing interstitial element; the
     * JSON constructor creates it from inside that element.
     */
    public class FullScreenMedia {

        public URL portrait;
        public URL landscape;

        /**
         * Worked cases: portrait orientation with a portrait URL gives portrait; portrait
         * orientation without one gives landscape or null; landscape orientation gives landscape,
         * or portrait when landscape is null; any other orientation value gives landscape or null.
         */
        public URL getFileUrl(int orientation) {
            Log.d("getFireUrl", "por: " + this.portrait + " / lan: " + this.landscape);
            if ((this.portrait != null && orientation == Configuration.ORIENTATION_PORTRAIT) || orientation == Configuration.ORIENTATION_LANDSCAPE && this.landscape == null) {
                return this.portrait;
            }
            else if (this.landscape != null) {
                return this.landscape;
            }

            return null;
        }

        /**
         * The type comes from the text after the last dot of the URL's path, matched
         * case-sensitively. For example, "a/clip.mp4?v=2" is video but "a/clip.MP4" counts as
         * image.
         */
        public MediaType mediaTypeFor(int orientation) {
            // Only these seven lowercase extensions count as video; any other extension yields
            // image, and a path with no dot, such as "/media/banner", is compared whole and also
            // yields image.
            ArrayList<String> videoExtensions = new ArrayList<>();

            videoExtensions.add("mp4");
            videoExtensions.add("mov");
            videoExtensions.add("rm");
            videoExtensions.add("mkv");
            videoExtensions.add("wmv");
            videoExtensions.add("wmf");
            videoExtensions.add("webm");

            if (orientation == Configuration.ORIENTATION_PORTRAIT && this.portrait != null) {
                // Only the last dot in the whole path counts, so an extensionless file under a
                // dotted directory, as in "/v1.2/clip", compares "2/clip" and gives image.
                return videoExtensions.contains(this.portrait.getPath().substring(this.portrait.getPath().lastIndexOf(".") + 1)) ? MediaType.video : MediaType.image;
            }
            else {
                // Non-portrait orientations, and portrait without a portrait URL, check landscape
                // first and then portrait, the same order getFileUrl uses.
                return (this.landscape != null) ? (videoExtensions.contains(this.landscape.getPath().substring(this.landscape.getPath().lastIndexOf(".") + 1)) ? MediaType.video : MediaType.image) : (this.portrait != null) ? (videoExtensions.contains(this.portrait.getPath().substring(this.portrait.getPath().lastIndexOf(".") + 1)) ? MediaType.video : MediaType.image) : MediaType.none;
            }
        }
    }

}
