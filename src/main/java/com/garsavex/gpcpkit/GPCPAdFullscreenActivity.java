/*
 * Shows one full-screen interstitial ad, either a still image in an ImageView or a video played by
 * a MediaPlayer onto a TextureView, and reports its events to GPCPKit.shared. onCreate picks the
 * element: the one handed over in GPCPKit.shared.pendingPlacement, or else the first element of
 * the first registered placement. It also copies the caller's system UI flags from the "options"
 * extra and routes clicks on the image or video to the kit. The close button stays locked behind a
 * countdown of about five seconds that starts after the first layout pass. Video playback holds
 * transient audio focus, which is given back on completion, on close, on a touch of the video and
 * in onDestroy. While the screen is resumed, a shake opens a debug dialog describing the element.
 */
package com.garsavex.gpcpkit;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class GPCPAdFullscreenActivity extends AppCompatActivity implements ShakeDetector.OnShakeListener {

    /**
     * Receives show, click and close events. It is assigned GPCPKit.shared in onCreate only after
     * the media is loaded, and setFile does not use it.
     */
    private ElementEventListener delegate;

    /**
     * The interstitial being shown; null while the default background is shown, in which case
     * onShake returns early and the kit's event methods find no placement for it and return.
     */
    private PlacementElementInterstitial element;

    private RelativeLayout closeLayout;
    private TextureView videoView;
    private ImageView adImageView;

    private ImageView closeIcon;
    private TextView countdownText;

    private ShakeDetector shakeDetector;

    /**
     * A new player is created each time the video surface becomes available; releaseMediaPlayer
     * stops, releases and nulls it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Wraps the TextureView's SurfaceTexture so the player can draw on it; released when that
     * texture is destroyed.
     */
    private Surface surface;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private AudioManager audioManager;

    /**
     * Starts true, so the close button works until the first layout starts the countdown; from
     * then on it is false while digits show and true once the close icon returns.
     */
    private boolean closeEnabled = true;
    private CountDownTimer countdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.adview);

        adImageView = (ImageView) findViewById(R.id.gpcpkit_adview_imageview);

        videoView = (TextureView) findViewById(R.id.gpcpkit_adview_videoview);

        closeLayout = (RelativeLayout) findViewById(R.id.gpcpkit_adview_close_layout);

        countdownText = (TextView) findViewById(R.id.gpcpkit_adview_close_countdown_text);

        closeIcon = (ImageView) findViewById(R.id.gpcpkit_adview_close_icon);

        // Clicks are ignored while the countdown runs. Audio focus is given up here only if the
        // video is still playing; onDestroy gives it up again after finish() in any case.
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (closeEnabled){
                    delegate.didCloseElement(element);
                    if (mediaPlayer != null && mediaPlayer.isPlaying() && audioManager != null && audioFocusListener != null){
                        Log.d("RequestAudio","onCrossclick");
                        int result = audioManager.abandonAudioFocus(audioFocusListener);
                        Log.d("RequestAudio","isFailed? " + (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED));
                    }
                    finish();
                }
            }
        });

        // Only logs each focus change; the player is left as it is.
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {

                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    Log.d("RequestAudio","listener AUDIOFOCUS LOSS");
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    Log.d("RequestAudio","listener AUDIOFOCUS LOSS TRANSIENT");
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    Log.d("RequestAudio","listener AUDIOFOCUS LOSS TRANSIENT CAN DUCK");
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    Log.d("RequestAudio","listener AUDIOFOCUS GAIN");
                }
            }
        };
        // Looked up here, before any surface exists, so that startPlayback can request focus
        // through it later.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // An element that is already set only has its image redrawn for the current orientation.
        // Otherwise the element waiting in pendingPlacement is loaded and the slot is cleared so a
        // later launch does not reuse it. With neither, the first registered placement is used,
        // which needs at least one placement to be registered.
        if (element != null) {
            applyOrientation(getResources().getConfiguration().orientation);
        } else if (GPCPKit.shared.pendingPlacement != null) {
            setFile(GPCPKit.shared.pendingPlacement);
            GPCPKit.shared.pendingPlacement = null;
        } else {
            setFile(GPCPKit.getPlacements().get(0));
        }

        // get system uiflags from the bundle
        Bundle bundle = getIntent().getExtras();
        // The flags come from the launching activity's decor view, so the ad keeps the caller's
        // full-screen or immersive state.
        if (bundle != null && bundle.containsKey("options")) {
            int options = bundle.getInt("options");
            setSystemUiVisibilityMode(options);
        }

        delegate = GPCPKit.shared;

        adImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.didClickElement(GPCPAdFullscreenActivity.this, element);
            }
        });

        // Only ACTION_DOWN counts as a click and is consumed whether or not the video was playing;
        // every other action returns false. A touch while the video plays also gives up audio
        // focus.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        delegate.didClickElement(GPCPAdFullscreenActivity.this, element);
                        if (mediaPlayer != null
                                && mediaPlayer.isPlaying()
                                && audioManager != null
                                && audioFocusListener != null){
                            Log.d("RequestAudio","onCrossclick");
                            int result = audioManager.abandonAudioFocus(audioFocusListener);
                            Log.d("RequestAudio","isFailed? " + (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED));
                            return true;
                        } return true;
                    default:
                        return false;
                }

            }
        });

        // Shake detection is set up only when the device has an accelerometer; otherwise
        // shakeDetector stays null and onResume and onPause skip it.
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            shakeDetector = new ShakeDetector(this);
        }

        // Reported as shown straight from onCreate, which makes GPCPKit track one impression for
        // the element.
        delegate.didShowElement(element);

        // Runs once, after the first layout pass, then removes itself; the pre-JellyBean branch
        // uses the older name of the same method. The countdown therefore begins once the views
        // are laid out.
        adImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    adImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }else {
                    adImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                startCountdown();
            }

        });

    }

    /**
     * Displays the media of the first element of the placement, or the default background if there is none
     *
     * @param placement placement to display
     */
    public void setFile(GPCPPlacement placement) {
        // Only the first element is shown and it is cast to an interstitial; content that is not a
        // Bitmap is taken as a video file path. A null element list falls back to the bundled
        // portrait background with no element set.
        ArrayList<PlacementElement> assets = PlacementElementManager.PlacementProvider.getElements(placement);

        if (assets != null) {
            this.element = (PlacementElementInterstitial) assets.get(0);
            Object content = FileManager.loadMedia(element, getResources().getConfiguration().orientation);
            if (content instanceof Bitmap) {
                showBitmap((Bitmap) content);
            } else {
                playVideo((String) content);
            }
        } else {
            adImageView.setImageResource(R.drawable.bg_portrait);
            adImageView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        }
    }

    /**
     * Elements that are not interstitials are ignored. Null media leaves the views as the layout
     * set them, though the element is still recorded.
     */
    public void setFile(PlacementElement element) {
        if (element instanceof PlacementElementInterstitial) {
            this.element = (PlacementElementInterstitial) element;
            Object content = FileManager.loadMedia(this.element, getResources().getConfiguration().orientation);
            if (content != null) {
                if (content instanceof Bitmap) {
                    showBitmap((Bitmap) content);
                } else {
                    playVideo((String) content);
                }
            }
        }
    }

    /**
     * Display the correct ad for the specified orientation
     *
     * @param orientation Android device orientation
     * @return True if the ad can be displayed in the specified orientation, false if not
     */
    private boolean applyOrientation(int orientation) {

        if (element == null)
            return false;

        HashMap<String, Object> mediaMap = FileManager.buildMediaMap(element, orientation);

        return applyMedia(orientation, mediaMap);
    }

    /**
     * Shows the image of the media map, if it has one
     *
     * @param orientation Android device orientation
     * @param mediaMap media of the element for that orientation
     * @return False if there is no media map
     */
    private boolean applyMedia(int orientation, HashMap<String, Object> mediaMap) {

        if (mediaMap == null)
            return false;

        // Only the "image" entry is used: with no image the current view stays and true is still
        // returned, so a video element is not swapped on rotation.
        if (mediaMap.containsKey("image")){
            Bitmap image = (Bitmap) mediaMap.get("image");
            if (image != null) {
                showBitmap(image);
            }
        }
        return true;
    }

    /**
     * Display a Bitmap in the ImageView
     *
     * @param bitmap Bitmap to be displayed
     */
    private void showBitmap(Bitmap bitmap) {
        // The image and video views are exclusive; showing one hides the other.
        adImageView.setImageBitmap(bitmap);
        adImageView.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
    }

    /**
     * Display a Video in the VideoView
     *
     * @param path String path of the video
     */
    private void playVideo(final String path) {

        // Only the listener is set here; the player is built when the TextureView reports that its
        // surface is available.
        videoView.setVisibility(View.VISIBLE);
        adImageView.setVisibility(View.GONE);

        videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                try {

                    // Drops any player from an earlier surface before a new one takes over.
                    releaseMediaPlayer();
                    mediaPlayer = new MediaPlayer();

                    mediaPlayer.setDataSource(path);
                    surface = new Surface(surfaceTexture);
                    mediaPlayer.setSurface(surface);

                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            startPlayback();
                        }
                    });

                    // prepare() blocks on the UI thread until the file is ready, and the prepared
                    // listener then calls startPlayback. Any failure here, such as a bad path, is
                    // only printed, and no video plays.
                    mediaPlayer.prepare();

                } catch (Exception e) {
                    System.err.println("Error playing intro video: " + e.getMessage());
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true lets the view release the texture; the surface made on it goes too.
                if (surface != null) surface.release();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }

    private void startPlayback(){
        Log.d("RequestAudio","goes in");

        // Transient gain on the music stream tells other apps the loss is temporary. The player
        // starts only if focus is granted; if it is refused, the video is never started and
        // nothing retries.
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            mediaPlayer.start();
            // Set only after a granted start, so focus is given back when the video ends.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer mp) {
                    Log.d("RequestAudio","onCompletion");
                    audioManager.abandonAudioFocus(audioFocusListener);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // apply correct ad if orientation changed
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            applyOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Show/Hide navigation and status bars
     *
     * @param mode system UI visibility flags
     * @return The view that was modified
     */
    protected View setSystemUiVisibilityMode(int mode) {
        View view = getWindow().getDecorView();
        view.setSystemUiVisibility(mode);

        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The sensor listens only while the activity is in the foreground; onPause stops it before
        // super.onPause.
        if (shakeDetector != null) {
            shakeDetector.registerSensor();
        }
    }

    @Override
    protected void onPause() {
        if (shakeDetector != null) {
            shakeDetector.unregisterSensor();
        }

        super.onPause();
    }

    @Override
    public void onShake() {
        // The default background has no element to describe.
        if (element == null) return;
        // Needs the element's ad to be non-null; only the last path segment of the icon URL is
        // shown, e.g. "a/b/icon.png" gives "icon.png".
        String url_parts[] = element.ad.getIconUrl().toString().split("/");
        String icon_first_line = "<b>Placement #" + element.id + "</b><br/>";
        String icon_second_line = "<b>Type:</b> " + element.type + "<br/>";
        String icon_third_line = "<b>App: </b>" + element.ad.getStoreId() + "<br/>";
        String icon_fourth_line = "<b>Icon URL:</b> " + url_parts[url_parts.length - 1];

        String title = "GPCPKit DebugShake\u00a9";
        String message = icon_first_line + icon_second_line + icon_third_line + icon_fourth_line;

        // Html.fromHtml turns the <b> and <br/> tags above into bold text and line breaks.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(title);
        adb.setMessage(Html.fromHtml(message));
        adb.create().show();
    }

    /**
     * Swaps the close icon for the countdown digits and locks the close button; showCloseIcon
     * undoes both.
     */
    private void hideCloseIcon() {
        closeIcon.setVisibility(View.GONE);
        countdownText.setVisibility(View.VISIBLE);
        closeEnabled = false;
    }

    private void showCloseIcon() {
        closeIcon.setVisibility(View.VISIBLE);
        countdownText.setVisibility(View.GONE);
        closeEnabled = true;
    }

    private void startCountdown() {
        hideCloseIcon();

        // Example: 6030 ms in 1000 ms steps ticks at about 6030, 5030, 4030, 3030, 2030 and 1030
        // ms left. Whole seconds minus one gives 5, 4, 3, 2 and 1, and at 1030 ms the value is 0,
        // so onFinish runs early. The extra 30 ms keeps each division on its second despite small
        // delays, and the timer's own onFinish later only repeats "0" and the unlock.
        countdown = new CountDownTimer(6030, 1000) {

            public void onTick(long millisUntilFinished) {
                if (((millisUntilFinished/1000) - 1) != 0) {
                    countdownText.setText(Long.toString((millisUntilFinished / 1000) - 1));
                } else {
                    onFinish();
                }
            }

            public void onFinish() {
                countdownText.setText("0");
                showCloseIcon();
            }

        }.start();
    }

    /**
     * The field is nulled so later calls and the null checks in the click handlers see no player.
     */
    private void releaseMediaPlayer(){

        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Leaving while the video plays (back button) gives the audio focus back too.
        if (audioManager != null) audioManager.abandonAudioFocus(audioFocusListener);
        // Cancelling the timer stops its callbacks from touching views after the activity is
        // destroyed.
        if (countdown != null) countdown.cancel();
        releaseMediaPlayer();
    }
}
