/*
 * Shows one interstitial ad full screen: a picture or a video, an icon, a title, a star rating,
 * and a close control that finishes the activity. onCreate reads the "type" extra before initUI
 * binds the views, because that flag decides whether both root layouts are stretched. onResume
 * then fills the views. It either calls setFile with the first placement's first element, or, when
 * a placement came back from a restore, calls updateFileForOrientation, which rebuilds the media
 * for the current orientation through updateViewFor. Across recreation the placement is kept in a
 * static field and the video position in the Bundle, and the prepared listener seeks back to that
 * position.
 */
package com.garsavex.gpcpkit.objects;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.garsavex.gpcpkit.Ad;
import com.garsavex.gpcpkit.FileManager;
import com.garsavex.gpcpkit.GPCPKit;
import com.garsavex.gpcpkit.GPCPPlacement;
import com.garsavex.gpcpkit.R;
import com.garsavex.gpcpkit.PlacementElement;
import com.garsavex.gpcpkit.PlacementElementInterstitial;
import com.garsavex.gpcpkit.PlacementElementManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * GPCPAdCustomActivity: Custom view for Ad
 */
public class GPCPAdCustomActivity extends AppCompatActivity {

    private RelativeLayout globalView;
    private LinearLayout subGlobalView;
    private ImageView imageView;
    private VideoView videoView;
    private ImageView icon;
    private TextView title;
    private TextView reviews;
    private RelativeLayout closeLayout;
    private TextView closeText;
    private ImageView closeImage;
    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    private ImageView star4;
    private ImageView star5;
    /**
     * Element being shown; it is null until setFile or a restore fills it, and being non-null is
     * what sends onResume down the orientation-update path.
     */
    private PlacementElementInterstitial placement;
    /**
     * True only when the "type" extra equals "app_page" exactly; a missing, null or different
     * value leaves it false.
     */
    private boolean appPage;

    /// TEMP VAR FOR SAVING STATE
    private static PlacementElementInterstitial placementStatic;
    /**
     * Playback position in milliseconds saved across recreation; -1 means the prepared listener
     * does not seek.
     */
    private int videoLevel = -1;
    /**
     * Last path given to setVideo; it is static, so it outlives the activity instance, and it is
     * only used in the log line.
     */
    private static String filePath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("instance", "onCreate, ori" + (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE?"landscape":"portrait"));
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("type") && b.getString("type") != null) {
                if (b.getString("type").equals("app_page")) {
                    appPage = true;
                }
            }
        }
        // Must run after appPage is set, since initUI reads it to choose the layout params.
        initUI();
    }

    private void initUI() {
        setContentView(R.layout.adcustomview);

        globalView = (RelativeLayout) findViewById(R.id.gpcpkit_custom_adview_global_layout);
        subGlobalView = (LinearLayout) findViewById(R.id.gpcpkit_custom_adview_subglobal_layout);
        imageView = (ImageView) findViewById(R.id.gpcpkit_custom_adview_image);
        videoView = (VideoView) findViewById(R.id.gpcpkit_custom_adview_video);
        closeLayout = (RelativeLayout) findViewById(R.id.gpcpkit_custom_adview_close_layout);
        closeText = (TextView) findViewById(R.id.gpcpkit_custom_adview_close_countdown_text);
        closeImage = (ImageView) findViewById(R.id.gpcpkit_custom_adview_close_icon);
        icon = (ImageView) findViewById(R.id.gpcpkit_custom_adview_icon);
        title = (TextView) findViewById(R.id.gpcpkit_custom_adview_title);
        reviews = (TextView) findViewById(R.id.gpcpkit_custom_adview_reviews);
        star1 = (ImageView) findViewById(R.id.gpcpkit_custom_adview_star1);
        star2 = (ImageView) findViewById(R.id.gpcpkit_custom_adview_star2);
        star3 = (ImageView) findViewById(R.id.gpcpkit_custom_adview_star3);
        star4 = (ImageView) findViewById(R.id.gpcpkit_custom_adview_star4);
        star5 = (ImageView) findViewById(R.id.gpcpkit_custom_adview_star5);


        // Closing only finishes the activity, and onDestroy then releases the video.
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (appPage) {
            // FULLSCREEN
            globalView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            subGlobalView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Returns false without touching the views when no placement is held; onResume ignores the
     * result.
     */
    private boolean updateFileForOrientation(int orientation) {
        if (placement == null) return false;
        HashMap<String, Object> objects = FileManager.buildMediaMap(placement, orientation);
        return updateViewFor(orientation, objects);
    }

    /**
     * The map is read by key: "image", "video", "icon" and "object". A present "image" key wins
     * even if its value is null, in which case the video is skipped. Any non-null map returns
     * true, even if nothing was shown.
     */
    private boolean updateViewFor(int orientation, HashMap<String, Object> objects) {
        if (objects == null) {
            Log.d("instance", "object null");
            return false;
        }

        if (objects.containsKey("image")) {
            Bitmap image = (Bitmap) objects.get("image");
            if (image != null) setImage(image);
        }
        else if (objects.containsKey("video")) {
            String video = (String) objects.get("video");
            if (video != null) setVideo(video);
        }

        if (objects.containsKey("icon")) {
            Bitmap iconBmp = (Bitmap) objects.get("icon");
            if (iconBmp != null) setIcon(iconBmp);
        }

        if (objects.containsKey("object")) {
            // Title and stars are only updated when the value really is an Ad.
            if (objects.get("object") instanceof Ad) {
                Ad ad = (Ad) objects.get("object");
                title.setText(ad.getTitle());
                setStars((float) ad.getRating());
            }
        }

        return true;
    }

    private void setImage(Bitmap image) {
        imageView.setImageBitmap(image);
        imageView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
    }

    private void setIcon(Bitmap bitmap) {
        icon.setImageBitmap(bitmap);
    }

    /**
     * The controller is hidden but anchored to the video view; the image view is hidden so only
     * the video shows.
     */
    private void setVideo(String path) {
        MediaController mediaController = new MediaController(this);
        mediaController.setVisibility(View.GONE);

        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        Log.d("video", path + " ou ancien: " + (filePath != null?filePath:""));
        videoView.setVideoPath(path);
        // Recorded so the next call can log the previous path.
        filePath = path;

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // After a rotation this resumes from the saved position instead of restarting.
                if (videoLevel != -1) mp.seekTo(videoLevel);
                videoView.start();
            }
        });
    }

    /**
     * Uses only the first element returned for the placement. loadMedia's result is shown as an
     * image when it is a Bitmap, and otherwise cast to a path string and played. A null list falls
     * back to the bundled portrait background.
     */
    public void setFile(GPCPPlacement placement) {
        ArrayList<PlacementElement> array = PlacementElementManager.PlacementProvider.getElements(placement);
        if (array != null) {
            this.placement = (PlacementElementInterstitial)array.get(0);
            Object image = FileManager.loadMedia(this.placement, getResources().getConfiguration().orientation);
            if (image instanceof Bitmap) {
                setImage((Bitmap)image);
            } else {
                setVideo((String)image);
            }

            // The icon is read from local storage under a name built from its URL, not fetched
            // here.
            String icon = FileManager.buildFileName(this.placement.ad.iconUrl, FileManager.FileType.ICON);
            this.icon.setImageBitmap(FileManager.loadBitmapByName(icon));

            this.title.setText(this.placement.ad.getTitle());

            float rating = (float) this.placement.ad.getRating();
            setStars(rating);
        } else {
            imageView.setImageResource(R.drawable.bg_portrait);
            imageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        }
    }

    /**
     * Each whole point gives a full star, and a remaining fraction of at least 0.5 gives a half
     * star on the next one. For example, 3.7 fills stars 1 to 3, then fails >= 4 but passes >=
     * 3.5, so star 4 is half and star 5 is untouched. The fifth star is full only at exactly 5,
     * and 4.5 up to just under 5 gives a half. Stars are only ever set here, never reset, and a
     * rating below 0.5 changes nothing.
     */
    public void setStars(float rating) {
        if (rating >= 1) {
            star1.setImageResource(R.drawable.star_full);
            if (rating >= 2) {
                star2.setImageResource(R.drawable.star_full);
                if (rating >= 3) {
                    star3.setImageResource(R.drawable.star_full);
                    if (rating >= 4) {
                        star4.setImageResource(R.drawable.star_full);
                        if (rating == 5) {
                            star5.setImageResource(R.drawable.star_full);
                        } else if (rating >= 4.5) {
                            star5.setImageResource(R.drawable.star_half);
                        }
                    } else if (rating >= 3.5) {
                        star4.setImageResource(R.drawable.star_half);
                    }
                } else if (rating >= 2.5) {
                    star3.setImageResource(R.drawable.star_half);
                }
            } else if (rating >= 1.5) {
                star2.setImageResource(R.drawable.star_half);
            }
        } else if (rating >= 0.5) {
            star1.setImageResource(R.drawable.star_half);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The placement is not put in the Bundle, so a static field carries it to the next
        // instance.
        placementStatic = placement;
        outState.putInt("video", videoView.getCurrentPosition());
        super.onSaveInstanceState(outState);
        Log.d("instance", "save0, vidoe: " + videoView.getCurrentPosition());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        placement = placementStatic;
        // Cleared so a later, fresh launch does not pick up a stale placement.
        placementStatic = null; //remove it
        // Read here, before onResume, so it is ready when the recreated video is prepared.
        videoLevel = savedInstanceState.getInt("video");
        Log.d("instance", "restore");

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        if (placement != null) {
            Log.d("instance", "onResume updateFile");
            updateFileForOrientation(getResources().getConfiguration().orientation);
        } else {
            Log.d("instance", "onResume setFile");
            // A fresh launch always shows the first known placement.
            setFile(GPCPKit.getPlacements().get(0));
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.d("instance", "onDestroy");
        // Stops and releases the player before the view reference is dropped.
        if (videoView != null) {
            videoView.pause();
            videoView.suspend();
            videoView.stopPlayback();

            videoView = null;}

        super.onDestroy();
    }
}
