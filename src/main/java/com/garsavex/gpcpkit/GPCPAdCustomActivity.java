/*
 * Shows one interstitial ad full screen, with its image or video, icon, title, star rating and
 * review count, and a close control locked behind a countdown. onCreate reads the intent extras
 * and picks the layout. onResume then loads the ad, from the interstitial already held or from a
 * pending or first GPCPKit placement, and starts either a slide-in followed by a 5030 ms countdown
 * or a 7030 ms countdown at once. The interstitial, video position and remaining countdown are
 * carried across recreation, the interstitial through a static field rather than the Bundle. Show,
 * click and close events go to GPCPKit.shared, and a shake opens a dialog describing the
 * interstitial.
 */
package com.garsavex.gpcpkit;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * onShake is the ShakeDetector callback; it only fires while the detector is registered, between
 * onResume and onPause.
 */
public class GPCPAdCustomActivity extends AppCompatActivity implements ShakeDetector.OnShakeListener {

    private RelativeLayout globalLayout;
    private LinearLayout subGlobalLayout;
    private ImageView adImage;
    private ImageView iconImage;
    private TextView titleText;
    private TextView reviewsText;
    private VideoView videoView;
    private RelativeLayout closeLayout;
    private TextView closeCountdownText;
    private ImageView closeIcon;
    private Button downloadButton;
    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    private ImageView star4;
    private ImageView star5;

    /**
     * Stays null until onResume or onRestoreInstanceState sets it, and stays null when a placement
     * yields no element list, which leaves the default background on screen.
     */
    private PlacementElementInterstitial interstitial;

    /**
     * Position in ms to seek to once the video is prepared, where -1 plays from the start; only
     * onRestoreInstanceState sets it.
     */
    private int videoSeekPosition = -1;

    /**
     * Set when the intent type is "app_page": it picks the app-page layout, stretches both root
     * containers and turns off the slide-in.
     */
    private boolean isAppPage;
    /**
     * True only when a type extra is present and is not "app_page"; with no type extra it stays
     * false and the direct countdown is used.
     */
    private boolean animatedEntry;

    /**
     * Null on devices without an accelerometer, which is why each use checks it.
     */
    private ShakeDetector shakeDetector;
    private ElementEventListener elementListener;

    // Close blocking
    private boolean closeEnabled = true;
    /**
     * -1 means no countdown tick has happened yet, and 0 that close is unlocked.
     */
    private long remainingCloseMillis = -1;
    /**
     * Set once the slide-in or a countdown has started, or when onRestoreInstanceState goes on
     * with a saved countdown, so a later onResume starts no second one.
     */
    private boolean countdownStarted;
    /**
     * Kept so onDestroy can cancel the running countdown.
     */
    private CountDownTimer closeTimer;

    // Save instance state instances
    private static PlacementElementInterstitial savedInterstitial;
    private static String savedVideoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are read before initViews because the layout it inflates depends on isAppPage.
        Bundle bundle = getIntent().getExtras();
        if ( bundle != null ) {
            if ( bundle.containsKey("type") ) {
                String type = bundle.getString("type");
                if ( type != null && type.equals("app_page") ) {
                    isAppPage = true;
                    animatedEntry = false;
                } else {
                    animatedEntry = true;
                }
            }
            if ( bundle.containsKey("options") ) {
                int options = bundle.getInt("options");
                // The options int goes straight to the decor view as system UI visibility flags.
                setSystemUiVisibilityMode(options);
            }
        }

        initViews();
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if ( sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null ) {
            shakeDetector = new ShakeDetector(this);
        }
        elementListener = GPCPKit.shared;
    }

    private void initViews() {

        if ( isAppPage ) {
            setContentView(R.layout.adcustomview_apppage);
        } else {
            setContentView(R.layout.adcustomview);
        }

        globalLayout = (RelativeLayout) findViewById(R.id.gpcpkit_custom_adview_global_layout);
        subGlobalLayout = (LinearLayout) findViewById(R.id.gpcpkit_custom_adview_subglobal_layout);
        adImage = (ImageView) findViewById(R.id.gpcpkit_custom_adview_image);
        videoView = (VideoView) findViewById(R.id.gpcpkit_custom_adview_video);
        closeLayout = (RelativeLayout) findViewById(R.id.gpcpkit_custom_adview_close_layout);
        closeCountdownText = (TextView) findViewById(R.id.gpcpkit_custom_adview_close_countdown_text);
        closeIcon = (ImageView) findViewById(R.id.gpcpkit_custom_adview_close_icon);
        iconImage = (ImageView) findViewById(R.id.gpcpkit_custom_adview_icon);
        downloadButton = (Button) findViewById(R.id.gpcpkit_custom_adview_download_button);

        AppCompatTextView gameByText = (AppCompatTextView) findViewById(R.id.gpcpkit_custom_adview_new_game_by);
        gameByText.setTypeface(Typeface.createFromAsset(getAssets(), "monsterrat_bold.ttf"));

        titleText = (TextView) findViewById(R.id.gpcpkit_custom_adview_title);
        reviewsText = (TextView) findViewById(R.id.gpcpkit_custom_adview_reviews);

        star1 = (ImageView) findViewById(R.id.gpcpkit_custom_adview_star1);
        star2 = (ImageView) findViewById(R.id.gpcpkit_custom_adview_star2);
        star3 = (ImageView) findViewById(R.id.gpcpkit_custom_adview_star3);
        star4 = (ImageView) findViewById(R.id.gpcpkit_custom_adview_star4);
        star5 = (ImageView) findViewById(R.id.gpcpkit_custom_adview_star5);

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing while a countdown is running; a close is reported before the
                // activity finishes.
                if ( closeEnabled ) {
                    elementListener.didCloseElement(interstitial);
                    finish();
                }
            }
        });

        if ( isAppPage ) {
            // App-page mode makes both containers fill the screen instead of keeping their layout
            // sizes.
            globalLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            subGlobalLayout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Rebuilds the media for an orientation from the interstitial already held, as after a restore
     * or a resume; returns false when none is held. onResume ignores the result.
     */
    private boolean applyOrientation(int orientation) {
        HashMap<String,Object> elementFiles;

        if ( interstitial == null )
            return false;

        elementFiles = FileManager.buildMediaMap(interstitial, orientation);
        return applyElementData(orientation, elementFiles);
    }

    /**
     * The map's "image" entry (a Bitmap) wins over "video" (a file path), so a map holding both
     * shows only the image. "icon" sets the icon, and "object" fills the title, stars and review
     * count only when it holds an Ad. Returns false only for a null map; missing or null entries
     * leave those views as they were.
     */
    private boolean applyElementData(int orientation, HashMap<String,Object> elementFiles) {

        if ( elementFiles == null )
            return false;

        if ( elementFiles.containsKey("image") ) {
            Bitmap image = (Bitmap) elementFiles.get("image");
            if ( image != null ) {
                showImage(image);
            }
        } else if ( elementFiles.containsKey("video") ) {
            String videoPath = (String) elementFiles.get("video");
            if ( videoPath != null ) {
                playVideo(videoPath);
            }
        }

        if ( elementFiles.containsKey("icon")) {
            Bitmap icon = (Bitmap) elementFiles.get("icon");
            if ( icon != null ) {
                showIcon(icon);
            }
        }

        if ( elementFiles.containsKey("object") ) {
            if ( elementFiles.get("object") instanceof Ad ) {
                Ad ad = (Ad) elementFiles.get("object");
                titleText.setText(ad.getTitle());
                setStars(ad.getRating());
                reviewsText.setText(ad.getRatingCount() + "");
            }
        }

        return true;
    }

    /**
     * Image and video are exclusive, so showing one hides the other.
     */
    private void showImage(Bitmap bitmap) {
        adImage.setImageBitmap(bitmap);
        adImage.setVisibility(ImageView.VISIBLE);
        videoView.setVisibility(VideoView.GONE);
    }

    private void showIcon(Bitmap bitmap) {
        iconImage.setImageBitmap(bitmap);
    }

    private void playVideo(String videoPath) {
        MediaController mediaController = new MediaController(this);
        mediaController.setVisibility(View.GONE);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVisibility(VideoView.GONE);
        videoView.setVisibility(VideoView.VISIBLE);
        adImage.setVisibility(ImageView.GONE);
        videoView.setVideoPath(videoPath);
        savedVideoPath = videoPath;

        final MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Playback starts 50 ms after the seek has completed.
                SystemClock.sleep(50);
                videoView.start();
            }
        };
        // Playback starts once the player is prepared; a restored position is sought first, and
        // start then waits for the seek-complete callback.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Resume from the restored position if there is one
                if ( videoSeekPosition != -1 ) {
                    mp.seekTo(videoSeekPosition);
                    mp.setOnSeekCompleteListener(seekListener);
                } else {
                    videoView.start();
                }
            }
        });
    }

    /**
     * Shows the first element of the placement, cast to an interstitial. The media for the current
     * orientation comes back as a Bitmap or is otherwise treated as a video path. With no element
     * list, the stock portrait background is shown and interstitial stays null.
     */
    public void setFile(GPCPPlacement placement) {
        ArrayList<PlacementElement> interstitials = PlacementElementManager.PlacementProvider.getElements(placement);
        if ( interstitials != null ) {
            this.interstitial = (PlacementElementInterstitial) interstitials.get(0);

            // Set image or video
            Object file = FileManager.loadMedia(interstitial, getResources().getConfiguration().orientation);
            if ( file instanceof Bitmap ) {
                showImage((Bitmap) file);
            } else {
                playVideo((String) file);
            }

            // Set icon
            String iconPath = FileManager.buildFileName(interstitial.ad.iconUrl, FileManager.FileType.ICON);
            iconImage.setImageBitmap(FileManager.loadBitmapByName(iconPath));

            // Set title
            titleText.setText(interstitial.ad.getTitle());

            // Set stars and reviews
            setStars(interstitial.ad.getRating());
            reviewsText.setText(interstitial.ad.getRatingCount() + "");

        } else {
            adImage.setImageResource(R.drawable.bg_portrait);
            adImage.setVisibility(ImageView.VISIBLE);
            videoView.setVisibility(VideoView.GONE);
        }
    }

    /**
     * Runs the same display steps for a single element; any element that is not an interstitial is
     * ignored, leaving the views and interstitial unchanged.
     */
    public void setFile(PlacementElement placementElement) {
        if ( placementElement instanceof PlacementElementInterstitial) {
            this.interstitial = (PlacementElementInterstitial) placementElement;

            // Set image or video
            Object file = FileManager.loadMedia(interstitial, getResources().getConfiguration().orientation);
            if ( file instanceof Bitmap ) {
                showImage((Bitmap) file);
            } else {
                playVideo((String) file);
            }

            // Set icon
            String iconPath = FileManager.buildFileName(interstitial.ad.iconUrl, FileManager.FileType.ICON);
            iconImage.setImageBitmap(FileManager.loadBitmapByName(iconPath));

            // Set title
            titleText.setText(interstitial.ad.getTitle());

            // Set stars and reviews
            setStars(interstitial.ad.getRating());
            reviewsText.setText(interstitial.ad.getRatingCount() + "");
        }
    }

    /**
     * Fills stars from left to right: a star turns full once the rating reaches its number, and
     * the next one turns half when the rating reaches that number minus 0.5. For 3.7, stars 1 to 3
     * are full and star 4 is half. For 4.99, four are full and star 5 is half, and only exactly 5
     * fills all five. Stars past that point are not touched and keep the image they already show.
     */
    public void setStars(double stars) {
        if ( stars >= 1 ) {
            star1.setImageResource(R.drawable.star_full);
            if ( stars >= 2 ) {
                star2.setImageResource(R.drawable.star_full);
                if ( stars >= 3 ) {
                    star3.setImageResource(R.drawable.star_full);
                    if ( stars >= 4 ) {
                        star4.setImageResource(R.drawable.star_full);
                        if ( stars == 5 ) {
                            star5.setImageResource(R.drawable.star_full);
                        } else if ( stars >= 4.5 ) {
                            star5.setImageResource(R.drawable.star_half);
                        }
                    } else if ( stars >= 3.5 ) {
                        star4.setImageResource(R.drawable.star_half);
                    }
                } else if ( stars >= 2.5 ) {
                    star3.setImageResource(R.drawable.star_half);
                }
            } else if ( stars >= 1.5 ) {
                star2.setImageResource(R.drawable.star_half);
            }
        } else if ( stars >= 0.5 ) {
            star1.setImageResource(R.drawable.star_half);
        }
    }

    /**
     * Waits for the first layout pass so the height is known, then slides the whole ad up from one
     * full height below to its place over 650 ms. The end callback reports the element as shown
     * and starts the 5030 ms countdown, whose first tick shows 4, so close stays locked for the
     * whole slide.
     */
    private void animateSlideIn() {
        GPCPLogs.log("Should have an animation");

        ViewTreeObserver observer = globalLayout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                    // The listener is removed first so the slide runs once, not on every later
                    // layout pass; the two branches make the same removal on API levels from
                    // JELLY_BEAN on and before it.
                    globalLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    globalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                int height = globalLayout.getHeight();
                // The ad is moved off screen before the animator starts, so no frame shows it in
                // its resting place.
                globalLayout.setTranslationY(height);

                GPCPLogs.log("preparing translation from " + height + " to 0");

                ObjectAnimator anim = ObjectAnimator.ofFloat(globalLayout, "translationY", height, 0);
                anim.setDuration(650);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        GPCPLogs.log("starts animation");
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        globalLayout.setTranslationY(0);
                        GPCPLogs.log("ends animation");
                        elementListener.didShowElement(interstitial);

                        startCloseCountdown(5030);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                anim.start();
            }
        });
    }

    /**
     * The interstitial goes to a static field, not the Bundle, so it comes back only while the
     * process lives; if it is lost, onResume loads a placement again. The saved countdown is the
     * value from the last tick, which can be up to a second old.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        savedInterstitial = interstitial;
        outState.putInt("video", videoView.getCurrentPosition());
        outState.putLong("close", remainingCloseMillis);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs before onResume, so the interstitial, seek position and countdown are in place when
     * onResume applies the orientation. A saved 4200 ms restarts a timer whose first tick shows 3.
     * A saved 0 restarts a zero-length timer, which finishes at once and shows the close icon.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        interstitial = savedInterstitial; savedInterstitial = null;

        videoSeekPosition = savedInstanceState.getInt("video");
        remainingCloseMillis = savedInstanceState.getLong("close");
        // A restored screen never replays the slide-in.
        animatedEntry = false;

        countdownStarted = remainingCloseMillis != -1;
        startCloseCountdown(remainingCloseMillis);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each resume reapplies the media for the current orientation and re-sets the download
     * listener, so a rotation or return to the screen shows the right image or video.
     */
    @Override
    protected void onResume() {
        if ( interstitial != null ) {
            applyOrientation(getResources().getConfiguration().orientation);
        } else {
            // A pending placement is shown once and then cleared; otherwise the first known
            // placement is shown.
            if ( GPCPKit.shared.pendingPlacement != null ) {
                setFile(GPCPKit.shared.pendingPlacement);
                GPCPKit.shared.pendingPlacement = null;
            } else {
                setFile(GPCPKit.getPlacements().get(0));
            }
        }
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                elementListener.didClickElement(GPCPAdCustomActivity.this, interstitial);
            }
        });

        if ( isAppPage ) {
            animatedEntry = false;
        }

        // The animated path shows a fixed "5" and keeps close locked until the slide ends; the
        // other path starts a countdown at once, shown from 6. A screen resumed after a pause, or
        // restored, goes on with the one it has.
        if ( countdownStarted ) {
            // nothing to start
        } else if ( animatedEntry ) {
            showCloseCountdown();
            closeCountdownText.setText("5");
            animateSlideIn();
        } else {
            startCloseCountdown(7030);
        }
        // Set on every branch, so a later pause and resume never restarts the countdown or the
        // slide.
        countdownStarted = true;
        if ( shakeDetector != null ) {
            // Registered here and unregistered in onPause, so shakes are only sensed while the
            // screen is in front.
            shakeDetector.registerSensor();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if ( shakeDetector != null ) {
            shakeDetector.unregisterSensor();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelled so that no tick touches the views after destruction.
        if ( closeTimer != null ) {
            closeTimer.cancel();
        }
        if ( videoView != null ) {
            // Playback is paused, suspended and stopped before the view reference is dropped.
            videoView.pause();
            videoView.suspend();
            videoView.stopPlayback();
            videoView = null;
        }
        super.onDestroy();
    }

    /**
     * Applies the given flags to the decor view and returns that view.
     */
    protected View setSystemUiVisibilityMode(int modeVisibility) {
        View view = getWindow().getDecorView();
        view.setSystemUiVisibility(modeVisibility);
        return view;
    }

    @Override
    public void onShake() {
        // The default background has no interstitial to describe.
        if ( interstitial == null ) return;
        String title = "GPCPKit DebugShake©";
        String message = "<b>Placement #"+interstitial.id+"</b><br/>" +
                "<b>Type:</b> "+interstitial.type+"<br/>" +
                "<b>App: </b>"+interstitial.ad.getStoreId()+"<br/>" +
                "<b>Icon URL:</b> "+interstitial.ad.getIconUrl().toString().split("/")[interstitial.ad.getIconUrl().toString().split("/").length-1];
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(Html.fromHtml(message));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Locks close and shows the number in place of the icon; showCloseIcon undoes exactly these
     * three steps.
     */
    private void showCloseCountdown() {
        closeIcon.setVisibility(ImageView.GONE);
        closeCountdownText.setVisibility(TextView.VISIBLE);
        closeEnabled = false;
    }

    private void showCloseIcon() {
        closeIcon.setVisibility(ImageView.VISIBLE);
        closeCountdownText.setVisibility(TextView.GONE);
        closeEnabled = true;
    }

    /**
     * Locks close and ticks each second, showing the whole seconds left minus one. With 7030 ms,
     * the first tick comes a few ms under 7030 and shows 6, then 5 down to 1. The tick near 1030
     * ms computes 0 and calls onFinish itself, which unlocks close about a second before the timer
     * ends and calls onFinish again. remainingCloseMillis follows each shown tick, so a save can
     * resume from it.
     */
    private void startCloseCountdown(long millis) {
        showCloseCountdown();

        closeTimer = new CountDownTimer(millis, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                if ( (millisUntilFinished/1000)-1 != 0 ) {
                    remainingCloseMillis = millisUntilFinished;
                    closeCountdownText.setText(Long.toString((millisUntilFinished/1000)-1));
                } else {
                    onFinish();
                }
            }

            @Override
            public void onFinish() {
                remainingCloseMillis = 0;
                closeCountdownText.setText("0");
                showCloseIcon();
            }
        };
        closeTimer.start();
    }
}
