/*
 * Ad view that inflates its own layout and shows a placement's first interstitial element as
 * either an image or a video that starts by itself, falling back to a bundled portrait picture
 * when the placement has no elements. Every constructor sets the inflater before calling init,
 * which needs it to inflate the layout and look up the child views. setFile picks the media for
 * the current screen orientation, and tapping the close area removes the view from its parent.
 */
package com.garsavex.gpcpkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;

class GPCPAdView extends RelativeLayout {

    private LayoutInflater inflater;

    private ImageView imageView;
    private VideoView videoView;

    private RelativeLayout closeLayout;
    private TextView closeText;
    private ImageView closeImage;

    public GPCPAdView(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        init();
    }

    public GPCPAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        init();
    }

    public GPCPAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = LayoutInflater.from(context);
        init();
    }

    private void init() {
        // Inflating with attachToRoot true makes the layout's views children of this view, so the
        // findViewById lookups below can find them.
        inflater.inflate(R.layout.adview, this, true);

        imageView = (ImageView) findViewById(R.id.gpcpkit_adview_imageview);
        videoView = (VideoView) findViewById(R.id.gpcpkit_adview_videoview);

        closeLayout = (RelativeLayout) findViewById(R.id.gpcpkit_adview_close_layout);
        closeText = (TextView) findViewById(R.id.gpcpkit_adview_close_countdown_text);
        closeImage = (ImageView) findViewById(R.id.gpcpkit_adview_close_icon);

        closeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close tap dismisses the ad by detaching this view, so the view must have a
                // ViewGroup parent at that point.
                ViewGroup parent = (ViewGroup) getParent();
                parent.removeView(GPCPAdView.this);
            }
        });
    }

    public void setFile(GPCPPlacement placement) {
        ArrayList<PlacementElement> elements = PlacementElementManager.PlacementProvider.getElements(placement);

        if (elements != null) {
            // getElements returns either null or a non-empty list, so index 0 exists. The cast
            // assumes the placement resolves to interstitial elements.
            PlacementElementInterstitial element = (PlacementElementInterstitial) elements.get(0);

            // FileManager gets the element along with the current Configuration orientation; the
            // branches below treat a Bitmap result as an image and any other result as a video
            // file path String.
            Object file = FileManager.loadMedia(element, this.getContext().getResources().getConfiguration().orientation);
            if (file instanceof Bitmap) {
                imageView.setImageBitmap((Bitmap) file);

                imageView.setVisibility(VISIBLE);
                videoView.setVisibility(GONE);
            } else {
                videoView.setVisibility(VISIBLE);
                imageView.setVisibility(GONE);

                videoView.setVideoPath((String) file);
                // Playback begins from the prepared callback, once the path has been loaded, so
                // the video starts without any user action.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        videoView.start();
                    }
                });
            }
        }
        else {
            // No element available: display a default picture
            imageView.setImageResource(R.drawable.bg_portrait);
            imageView.setVisibility(VISIBLE);
            videoView.setVisibility(GONE);
        }
    }

}
