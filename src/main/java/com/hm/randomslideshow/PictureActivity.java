/*
 * Runs a full-screen slideshow that shows the slideshow's expanded list of image and video URLs
 * one at a time. Images load through Glide into the hidden view of a crossfader and are revealed
 * with showNext, while videos play in an ExoPlayer attached to a StyledPlayerView. Keys, taps,
 * flings, controller buttons, the picture timer, video end and snackbar dismissal all go through
 * advancePicture, which moves currentFile with nextPicture or prevPicture and then calls
 * setPicture. The shared glideLock flag is set when an image request starts and cleared in
 * onPictureLoaded; while it is set, new loads, key navigation and picture gestures are refused.
 * After a process restart the slideshow is reloaded from its file by LoadSlideshowTask, and
 * prepare must run before the first setPicture on either path.
 */
package com.hm.randomslideshow;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.video.MediaCodecVideoDecoderException;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PictureActivity extends AppCompatActivity {
    /**
     * Expanded file URLs of the slideshow; currentFile indexes into this list and every navigation
     * step keeps it within 0..size-1.
     */
    private ArrayList<String> files;
    /**
     * Index of the shown item, written to the saved instance state and reset to 0 whenever a
     * restored value falls outside the list.
     */
    private int currentFile;
    /**
     * True after a backward move when allowDirectionLeft permits it; it picks the direction of the
     * argument-less advancePicture() and which neighbour glideShowNext preloads.
     */
    private boolean directionLeft;
    private String currentUrl;
    private View progressLayout;
    private Handler myHandler;
    private PictureTimer picTimer;
    private Slideshow slideshow;
    private Crossfader image_cf;
    private LinearLayout pictureLayout;
    private FrameLayout videoLayout;
    private Snackbar errorSnack;
    private GestureDetector picGestureDetector, videoGestureDetector;
    private PictureGestureListener picGestureListener;
    private VideoGestureListener vgListener;
    private StyledPlayerView video;
    private Billing billing;
    /**
     * Guards against adding a second player listener, since onVideoLoad runs for every video but
     * the player instance lives for the whole activity.
     */
    private boolean playerListenerSet;
    private boolean useImageTap, bidirectionalImageTap;
    private boolean useVideoTap, bidirectionalVideoTap;
    private boolean useImageGesture, useVideoGesture;
    private boolean allowDirectionLeft;
    /**
     * True while a video is on screen; it switches key mapping, gesture handling and which layout
     * anchors the snackbar.
     */
    private boolean videoMode;
    private boolean hasSmb;
    /**
     * Set once billing reports PURCHASED, after which setPicture skips the premium check on every
     * later load.
     */
    private boolean smbPremiumCheckDone;
    private SimpleExoPlayer player;
    private int statusBarHeight;
    /**
     * Delay in ms before the loading spinner replaces the current picture; also passed to
     * LoadSlideshowTask.
     */
    private final static long SHOW_PROGRESS_TIME = 1000;
    private final static int CONTROLLER_TIMEOUT = 3000;
    private final static long VIDEO_SEEK_STEP = 15000;  // in ms

    private final boolean useGlide = true;
    private final static int MAX_IMAGE_SIZE = 2048;
    private RequestListener<Drawable> requestListener;
    private Drawable glidePlaceholder;
    /**
     * Volatile flag that is true from the start of a Glide request until onPictureLoaded runs for
     * it.
     */
    private volatile boolean glideLock;
    /**
     * Posted with a delay so the spinner appears only for loads slower than SHOW_PROGRESS_TIME;
     * both Glide callbacks remove it.
     */
    final private Runnable glidePlaceholderRunnable = () -> showGlidePlaceholder();

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Main-looper handler used only to post and cancel the placeholder runnable.
        myHandler = new Handler(Looper.getMainLooper());
        setContentView(R.layout.activity_picture);
        int resourceId;
        statusBarHeight = 0;
        // Looks up the platform status bar height by resource name and leaves 0 if it is absent;
        // flings that start or end inside this strip are ignored.
        resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);

        SlideshowSettings settings = SlideshowSettings.getSingleton(getApplicationContext());
        useImageTap = settings.useImageTap();
        bidirectionalImageTap = settings.bidirectionalImageTap();
        useVideoTap = settings.useVideoTap();
        bidirectionalVideoTap = settings.bidirectionalVideoTap();
        useImageGesture = settings.useImageGesture();
        useVideoGesture = settings.useVideoGesture();

        allowDirectionLeft = settings.allowDirectionLeft();

        // init player
        if (player == null) {
            // The player is built once per activity instance, and the listener flag is reset so
            // the first onVideoLoad attaches the listener.
            player = new SimpleExoPlayer.Builder(getApplicationContext()).build();
            playerListenerSet = false;
        }

        // basic preparations
        pictureLayout = findViewById(R.id.picture_layout);
        videoLayout = findViewById(R.id.video_layout);
        progressLayout = findViewById(R.id.pic_progress_layout);
        video = findViewById(R.id.video);
        video.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_ALWAYS);
        video.setPlayer(player);
        // This dispatcher turns the controller's previous and next buttons into slideshow
        // navigation instead of playlist navigation.
        video.setControlDispatcher(new SlideshowControllerDispatcher());
        // The controller hides itself 3000 ms after it is shown.
        video.setControllerShowTimeoutMs(CONTROLLER_TIMEOUT);

        pictureLayout.setVisibility(View.VISIBLE);
        videoLayout.setVisibility(View.GONE);
        videoMode = false;
        image_cf = findViewById(R.id.picture_cf);


        // set glide placeholder
        float density = getResources().getDisplayMetrics().density;
        // The spinner is sized in dp. At density 2 the radius becomes 32 px and the stroke 8 px.
        CircularProgressDrawable drawable = new CircularProgressDrawable(this);
        drawable.setColorSchemeColors(getColor(R.color.teal_700));
        drawable.setCenterRadius(density * 16);
        drawable.setStrokeWidth(density * 4);
        drawable.start();
        glidePlaceholder = drawable;


        // Without an active slideshow there are two outcomes. With no saved state the activity
        // cannot run and finishes. With saved state, the index and direction are restored and the
        // slideshow is reloaded asynchronously; onSlideshowLoad then finishes the setup, so this
        // method returns before billing, prepare and the first load.
        slideshow = Slideshow.getActive();
        if (slideshow == null) {
            if (savedState == null) {
                // should never happen, we cannot run without slideshow object
                Utils.toastMsg(this, "FATAL: slideshow == null && savedInstanceState == null");
                finish();
                return;
            } else {
                // need to reload Slideshow and start again after this
                currentFile = savedState.getInt("currentFile");
                directionLeft = savedState.getBoolean("directionLeft");
                String slideshowName = savedState.getString("slideshow");
                new LoadSlideshowTask(slideshowName).start();
                return;
            }
        }

        billing = Billing.getInstance(getApplicationContext(), null);

        // Snapshot of the file list and the SMB flag; prepare reads hasSmb to switch the SMB file
        // system mode.
        files = slideshow.getExpandedFiles();
        hasSmb = slideshow.hasSmb();
        prepare();     // must be run before first image/video load

        // An empty slideshow shows a snackbar that finishes the activity when it is dismissed.
        if (files.size() == 0) {
            handleEmptySlideshow();
            return;
        }

        // start normal display of slideshow

        if (savedState != null) {
            // Restores position and direction after recreation. An index outside the current list
            // falls back to the first file.
            currentFile = savedState.getInt("currentFile");
            directionLeft = savedState.getBoolean("directionLeft");
            if (currentFile < 0 || currentFile >= files.size())
                currentFile = 0;
        } else {
            currentFile = 0;
            directionLeft = false;
        }

        // First load; later loads are reached only through nextPicture, prevPicture and
        // onSlideshowLoad.
        setPicture(files.get(currentFile));
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Only a playing video is paused; onResume restarts it.
        if (videoMode && player != null && video != null && player.isPlaying()) {
            player.pause();
        }

        // The timer is finished and dropped rather than paused; onResume builds a fresh one.
        if (picTimer != null) {
            picTimer.finish();
            picTimer = null;
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // A video resumes playback and returns, because picture timing does not run in video mode.
        if (videoMode && player != null && video != null && !player.isPlaying()) {
            player.play();
            return;
        }
        // In picture mode the timer is rebuilt with the slideshow's interval in seconds. A value
        // of 0 or less disables automatic advance.
        if (!videoMode && slideshow != null) {
            if (picTimer == null) {
                int imageTimer = slideshow.getImageTimer();
                if (imageTimer > 0) {
                    picTimer = new PictureTimer(imageTimer);
                    picTimer.start();
                    picTimer.schedule();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released and nulled so that setPicture and the key handlers, which check
        // for null, stop using it.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        // Undoes the SMB mode that prepare switched on.
        if (hasSmb) {
            SmbFileSystem smbfs = SmbFileSystem.getSingleton(getApplicationContext());
            smbfs.setMode(false);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onCreate, which also uses the slideshow name to reload the slideshow when no
        // active one exists.
        outState.putInt("currentFile", currentFile);
        outState.putBoolean("directionLeft", directionLeft);
        if (slideshow != null)
            outState.putString("slideshow", slideshow.getName());
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are applied again every time the window gains focus.
        if (hasFocus)
            hideSystemUI();
    }


    @Override
    public void onBackPressed() {
        // While the video controller is visible, Back only hides it. A second Back then leaves the
        // activity.
        if (videoMode && vgListener != null && vgListener.isControllerVisible()) {
            if (video != null) {
                video.hideController();
            }
            return;
        }

        super.onBackPressed();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The picture gesture detector sees every touch before the views do; a handled tap or
        // fling is consumed here and never reaches the views.
        if (picGestureDetector != null)
            if (picGestureDetector.onTouchEvent(event))
                return true;

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Only key-down events are handled. In picture mode every key is passed through unhandled
        // while an image is loading.
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            if (videoMode || !glideLock) {
                // get key code depending on mode
                int keyCode = e.getKeyCode();
                if (!videoMode) {
                    // In picture mode the media next and previous keys are mapped to right and
                    // left so that they navigate.
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT)
                        keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                    else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                        keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                } else {
                    // video mode
                    if (vgListener != null && vgListener.isControllerVisible() &&
                            (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                                    keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                        // return, as we are using the controls
                        return super.dispatchKeyEvent(e);
                    }

                    // check and intercept long seek with Up or Down key
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // Up and Down seek 15 s within the current window. For example, at
                        // position 50000 ms of a 60000 ms clip, Up gives 65000, which is not below
                        // the length, so the event passes on unchanged; Down seeks to 35000.
                        try {
                            if (player != null && !player.isPlayingAd()) {
                                int index = player.getCurrentWindowIndex();
                                long seekPos = player.getCurrentPosition();
                                // Up is refused when the target reaches or passes this content
                                // length, and Down is refused below 0.
                                long lengthMax = player.getContentDuration();

                                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                                    seekPos += VIDEO_SEEK_STEP;
                                    if (seekPos >= lengthMax)
                                        return super.dispatchKeyEvent(e);
                                } else {
                                    seekPos -= VIDEO_SEEK_STEP;
                                    if (seekPos < 0)
                                        return super.dispatchKeyEvent(e);
                                }

                                // Consumes the key so that the player view does not also act on
                                // it.
                                player.seekTo(index, seekPos);
                                return true;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Left or Right
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // Left and right move through the slideshow in both modes unless a visible
                    // controller took them above.
                    advancePicture(false);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    advancePicture(true);
                    return true;
                }

                // send back event to player controller
                if (videoMode && player != null && video != null) {
                    // All other keys in video mode go to the player view so that its controller
                    // can handle them.
                    if (video.dispatchKeyEvent(e))
                        return true;
                }
            }
        }

        return super.dispatchKeyEvent(e);
    }


    private void hideSystemUI() {
        // Sticky immersive mode hides the status and navigation bars and lays the content out
        // behind them.
        View decor = getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        decor.setSystemUiVisibility(flags);
    }


    // sets/resets internal members for display and adjusts UI after slideshow is loaded
    private void prepare() {
        // SMB mode stays on for the life of the activity and is switched off in onDestroy.
        if (hasSmb) {
            SmbFileSystem smbfs = SmbFileSystem.getSingleton(getApplicationContext());
            smbfs.setMode(true);
        }

        if (player != null) {
            // Looping repeats the current item. Otherwise the player pauses at the end of each
            // item, and the END_OF_MEDIA_ITEM reason in onPlayWhenReadyChanged then advances the
            // slideshow.
            if (slideshow.isLoopVideo()) {
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
            } else
                player.setPauseAtEndOfMediaItems(true);
        }

        // Until this runs picGestureDetector is null, so dispatchTouchEvent passes touches
        // straight through.
        picGestureListener = new PictureGestureListener();
        picGestureDetector = new GestureDetector(this, picGestureListener);

        // The constructor also registers the listener for controller visibility changes, which
        // isControllerVisible reports.
        vgListener = new VideoGestureListener();
        video.setOnTouchListener(vgListener);
        videoGestureDetector = new GestureDetector(this, vgListener);
    }

    private void handleEmptySlideshow() {
        // The true flag makes dismissal of the message finish the activity.
        String s = getString(R.string.slideshow_empty);
        setWaitMsg(s, true);
    }


    private void setPicture(String url) {
        // Does nothing after onDestroy has released the player, or while an image load is still
        // pending.
        if (video == null || player == null)
            return;
        if (glideLock)
            return;
        // Kept for the file name shown in error messages.
        currentUrl = url;

        if (billing != null && !smbPremiumCheckDone) {
            // check premium state before loading smb files

            if (billing.getPremiumState() == Billing.PurchasedState.PURCHASED) {
                smbPremiumCheckDone = true;
            } else {
                // check for SMB in current file
                if (url.startsWith("smb://")) {
                    String s = getString(R.string.smb_premium_slideshow);
                    setWaitMsg(s, true);
                    return;
                }
            }
        }

        // A video shown before is stopped and its controller hidden before the next item loads.
        if (videoMode) {
            if (video != null) {
                video.setControllerAutoShow(false);
                video.hideController();
                player.stop();
            }
        }

        // Videos take the player path and skip the picture timer; in that case advance comes from
        // the end of the clip or from input.
        if (Utils.isVideo(url)) {
            onVideoLoad(url);
            return;
        }

        videoLayout.setVisibility(View.GONE);

        // The timer is created lazily and started once. It is scheduled again for each picture, so
        // the interval counts from this load.
        if (picTimer == null) {
            if (slideshow != null) {
                int imageTimer = slideshow.getImageTimer();
                if (imageTimer > 0) {
                    picTimer = new PictureTimer(imageTimer);
                    picTimer.start();
                }
            }
        }

        if (picTimer != null) {
            picTimer.schedule();
        }

        setPictureGlide(url);
    }


    private void setPictureGlide(String url) {
        // The failure callback always ends in onPictureLoaded, which clears glideLock, and so does
        // a successful load.
        pictureLayout.setVisibility(View.VISIBLE);
        // One listener is built on the first load and reused for every later request.
        if (requestListener == null) {
            // load with Glide
            requestListener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (myHandler != null)
                        myHandler.removeCallbacks(glidePlaceholderRunnable);

                    // try to get cause
                    Throwable cause = null;
                    // The first root cause decides the error, and the loop below scans the others.
                    if (e != null && e.getRootCauses().size() > 0)
                        cause = e.getRootCauses().get(0);
                    Utils.Log("glideException");
                    if (e != null)
                        e.printStackTrace();

                    // An SmbFsException supplies its own error code. A RuntimeException as the
                    // first or any root cause maps to UNSUPPORTED_MEDIA_FORMAT. Anything else
                    // stays GENERIC.
                    int error = Errors.GENERIC;
                    if (cause instanceof SmbFileSystem.SmbFsException)
                        error = ((SmbFileSystem.SmbFsException) (cause)).getError();
                    else if (cause instanceof RuntimeException) {
                        error = Errors.UNSUPPORTED_MEDIA_FORMAT;
                    } else if (e != null && e.getRootCauses().size() > 0) {
                        for (Throwable t : e.getRootCauses()) {
                            if (t instanceof RuntimeException) {
                                error = Errors.UNSUPPORTED_MEDIA_FORMAT;  // internal error
                                break;
                            }
                        }
                    }

                    onPictureLoaded(error, null);
                    // Returning true marks the failure as handled, so Glide does not set its own
                    // error result on the target.
                    return true;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object o, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (myHandler != null)
                        myHandler.removeCallbacks(glidePlaceholderRunnable);

                    onPictureLoaded(0, null);
                    // Returning false lets Glide put the drawable into the target view.
                    return false;
                }
            };
        }
        // The spinner appears only if neither callback removes the runnable within
        // SHOW_PROGRESS_TIME.
        if (glidePlaceholder != null)
            myHandler.postDelayed(glidePlaceholderRunnable, SHOW_PROGRESS_TIME);
        // Set before the request so that input and timer ticks arriving during the load are held
        // back.
        glideLock = true;
        // Loads into the hidden view of the crossfader; glideShowNext reveals it after
        // onPictureLoaded.
        Glide.with(this).load(url).listener(requestListener).centerInside().into((ImageView) image_cf.getNextView());
    }

    private void showGlidePlaceholder() {
        // The spinner replaces the picture that is still visible while the next one loads.
        View v = image_cf.getCurrentView();
        if (v instanceof ImageView) {
            ImageView imageView = (ImageView) v;
            imageView.setImageDrawable(glidePlaceholder);
        }
    }

    private void setWaitMsg(int error, String customErrorMsg, boolean finish) {
        String errorMsg;

        // Without a custom text the message is the error's string followed by the friendly name of
        // currentUrl.
        if (customErrorMsg != null) {
            errorMsg = customErrorMsg;
        } else {
            errorMsg = getString(Errors.getResourceString(error)) + "\n" + getString(R.string.file_colon) + " " + Utils.friendlyFileName(getApplicationContext(), currentUrl);
        }

        // Anchored to whichever layout is visible, because the other one is GONE.
        errorSnack = Snackbar.make(videoMode ? videoLayout : pictureLayout, errorMsg, Snackbar.LENGTH_LONG);
        errorSnack.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // Any dismissal other than the action either finishes the activity or moves on.
                // The action button finishes the activity itself.
                if (event != DISMISS_EVENT_ACTION) {
                    if (finish)
                        finish();
                    else
                        advancePicture();
                }
            }
        });
        // The exit action is offered only when dismissal would otherwise continue the slideshow.
        if (!finish)
            errorSnack.setAction(getString(R.string.exit_slideshow), v -> finish());
        errorSnack.show();
    }

    private void setWaitMsg(int i, boolean finish) {
        setWaitMsg(i, null, finish);
    }

    private void setWaitMsg(String customMsg, boolean finish) {
        setWaitMsg(Errors.GENERIC, customMsg, finish);
    }

    private void onPictureLoaded(int error, Drawable drawable) {
        // Clears the lock on success and on failure alike, so navigation works again after an
        // error.
        progressLayout.setVisibility(View.GONE);
        glideLock = false;

        // Negative values are errors; CANCELED is skipped silently and every other error shows a
        // message that advances on dismissal.
        if (error < 0) {
            if (error != Errors.CANCELED)
                setWaitMsg(error, false);

            return;
        }

        // A picture arriving after a video stops the player, hides the video view and shows it
        // again, then hides the video layout.
        if (videoMode) {
            videoMode = false;
            StyledPlayerView videoView = findViewById(R.id.video);
            player.stop();
            videoView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.GONE);
        }
        pictureLayout.setVisibility(View.VISIBLE);
        // Posted so that glideShowNext runs after this callback returns and checks destruction,
        // finishing and the lock at that later point.
        image_cf.getNextView().post(() -> glideShowNext());
    }

    private void glideShowNext() {
        // A load can finish after the activity has closed, and showing the view then is skipped.
        if (isDestroyed())
            return;
        if (isFinishing())
            return;
        if (glideLock)
            return;

        // preload next
        int nextFileIdx = directionLeft ? currentFile - 1 : currentFile + 1;
        // Preloads the neighbour in the current direction. For example, with currentFile 3 and
        // directionLeft false the next index is 4. An image there gets its URL set on the
        // in-animation listener, which loads it once the crossfade ends.
        if (nextFileIdx >= 0 && nextFileIdx < files.size()) {
            String nextUrl = files.get(nextFileIdx);
            if (Utils.isImage(nextUrl)) {
                // The animation listener is created and attached once; later calls only replace
                // its URL.
                if (cfAnimListener == null) {
                    cfAnimListener = new CrossfaderAnimationListener();
                    cfAnimListener.setUrl(nextUrl);
                    image_cf.getInAnimation().setAnimationListener(cfAnimListener);
                } else {
                    cfAnimListener.setUrl(nextUrl);
                }
                // Every branch calls showNext, which reveals the freshly loaded view.
                image_cf.showNext();
            } else {
                image_cf.showNext();
            }
        } else
            image_cf.showNext();
    }


    private void onVideoLoad(String url) {
        // The controller stays hidden when a video starts, so a first tap can advance the
        // slideshow instead of opening it.
        video.setControllerAutoShow(false);
        video.hideController();

        pictureLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        videoMode = true;

        // Clears the visible picture so that it is empty when the slideshow returns to pictures.
        View v = image_cf.getCurrentView();
        if (v instanceof ImageView) {
            ((ImageView) v).setImageDrawable(null);
        }

        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
        // smb files need their own data source
        if (url.startsWith("smb://")) {
            SmbDataSourceFactory dataSourceFactory = new SmbDataSourceFactory(getApplicationContext(), url);
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            player.setMediaSource(mediaSource);
        } else {
            player.setMediaItem(mediaItem);
        }
        // add bundled resource clip as last element
        mediaItem = MediaItem.fromUri("android.resource://" + getPackageName() + "/" + R.raw.randomslideshow);
        player.addMediaItem(mediaItem);

        // Prepares the new playlist each time; play is called at the end of this method.
        player.prepare();

        // The listener added here serves every later video, because the player and the flag live
        // as long as the activity.
        if (!playerListenerSet) {
            playerListenerSet = true;

            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    Utils.Log("Error: " + error.type);

                    // Renderer errors from the video decoder map to UNSUPPORTED_MEDIA_FORMAT and
                    // other renderer errors to GENERIC. Source errors map to
                    // UNSUPPORTED_MEDIA_FORMAT for unrecognized formats, to the SmbFsException
                    // code when that is the cause, and otherwise to FILE_NOT_FOUND.
                    if (error.type == ExoPlaybackException.TYPE_RENDERER) {
                        Exception cause = error.getRendererException();
                        if (cause instanceof MediaCodecVideoDecoderException) {
                            onVideoError(Errors.UNSUPPORTED_MEDIA_FORMAT);
                        } else {
                            cause.printStackTrace();
                            onVideoError(Errors.GENERIC);
                        }
                    } else if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                        int errorInt = Errors.FILE_NOT_FOUND;

                        IOException exception = error.getSourceException();
                        if (exception instanceof UnrecognizedInputFormatException) {
                            errorInt = Errors.UNSUPPORTED_MEDIA_FORMAT;
                        } else {
                            Throwable cause = exception.getCause();
                            if (cause instanceof SmbFileSystem.SmbFsException) {
                                SmbFileSystem.SmbFsException smbfse = (SmbFileSystem.SmbFsException) cause;
                                errorInt = smbfse.getError();
                            }
                        }
                        onVideoError(errorInt);
                    } else {
                        error.printStackTrace();
                        onVideoError(Errors.GENERIC);
                    }
                }

                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    // With looping off, reaching the end of an item pauses the player and this
                    // reason moves on to the next file.
                    if (videoMode && slideshow != null && !slideshow.isLoopVideo()) {
                        if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
                            // end of clip reached, start next picture
                            advancePicture();
                        }
                    }
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // keep screen on only while the player is active
                    video.setKeepScreenOn(playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED);
                }
            });
        }
        player.play();
    }

    private void onVideoError(int errorInt) {
        // Errors are shown without finishing, so dismissing the message continues the slideshow.
        setWaitMsg(errorInt, false);
    }

    private void nextPicture() {
        // Timer ticks and snackbar callbacks can arrive while the activity is closing, and those
        // calls are ignored here.
        if (files == null || slideshow == null || isDestroyed() || isFinishing())
            return;

        // Moving forward always resets the direction to the right.
        directionLeft = false;

        int max = files.size() - 1;

        // At the end of a non-infinite slideshow the activity finishes. For example, with 5 files
        // max is 4, so at index 4 the finished message is shown; when infinite it wraps to 0. A
        // single file finishes at once unless the slideshow is infinite.
        if ((max == 0 || currentFile == max) && !slideshow.isInfinite()) {
            setWaitMsg(getString(R.string.slideshow_finished), true);
            return;
        }

        // In an infinite one-file slideshow nothing is reloaded.
        if (max <= 0)
            return;

        if (currentFile == max)
            currentFile = 0;
        else
            currentFile++;

        setPicture(files.get(currentFile));
    }

    private void prevPicture() {
        if (files == null || slideshow == null || isDestroyed() || isFinishing())
            return;

        // The direction turns left only when settings allow it; otherwise later automatic steps
        // keep going forward.
        if (allowDirectionLeft)
            directionLeft = true;

        int max = files.size() - 1;

        // At the first file of a non-infinite slideshow the backward step is silently ignored.
        if ((max == 0 || currentFile == 0) && !slideshow.isInfinite()) {
            return;
        }

        if (max <= 0)
            return;

        // In an infinite slideshow, stepping back from index 0 wraps to the last file.
        if (currentFile == 0)
            currentFile = max;
        else
            currentFile--;

        setPicture(files.get(currentFile));
    }

    private void advancePicture(boolean right) {
        // The timer is cancelled first so that it does not fire while the step runs; setPicture
        // schedules it again for a new picture.
        if (picTimer != null)
            picTimer.cancel();

        // A picture still loading keeps its slide, which setPicture would drop; the timer waits
        // again for it.
        if (glideLock) {
            if (picTimer != null)
                picTimer.schedule();
            return;
        }

        // ignore if info display requested
        if (errorSnack != null && errorSnack.isShown())
            return;

        if (right)
            nextPicture();
        else
            prevPicture();
    }

    private void advancePicture() {
        // Continues in the current direction, forward unless the last allowed move went left.
        advancePicture(!directionLeft);
    }


    private void onSlideshowLoad(Slideshow slideshow, int error) {
        // Called when the reload started in onCreate completes.
        progressLayout.setVisibility(View.GONE);

        // A failed reload is fatal because the activity has no list to show.
        if (error < 0) {
            Utils.toastMsg(this, "FATAL error when reloading slideshow (" + Errors.getString(this, error) + ")");
            finish();
            return;
        }

        // set current slideshow after reloading
        this.slideshow = slideshow;
        // Registers the reloaded slideshow as the active one and takes over its files and SMB
        // flag, as onCreate does on the normal path.
        this.slideshow.setActive();
        files = slideshow.getExpandedFiles();
        hasSmb = slideshow.hasSmb();

        if (files.size() == 0) {
            handleEmptySlideshow();
            return;
        }

        // checks before display
        if (currentFile < 0 || currentFile >= files.size())
            currentFile = 0;
        // prepare must come before setPicture, as on the onCreate path.
        prepare();
        setPicture(files.get(currentFile));
    }


    private void onSlideshowLoadProgress() {
        // Both content layouts are hidden and the progress layout is shown while the slideshow
        // file loads.
        pictureLayout.setVisibility(View.GONE);
        videoLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }


    private void onPictureTimer() {
        // A timer tick behaves like a tap without a side: it advances in the current direction.
        advancePicture();
    }


    // timer class for picture slideshow
    class PictureTimer extends BackgroundTimer {
        /**
         * The interval is given in seconds and the base timer takes milliseconds; 5 becomes 5000.
         */
        PictureTimer(int seconds) {
            super(PictureActivity.this, seconds * 1000L);
        }

        @Override
        protected void task() {
            onPictureTimer();
        }
    }


    // helper class to hold result of loading slideshow from file
    class LoadSlideshowResult {
        public Slideshow slideshow;
        public int error;

        /**
         * The error starts as CANCELED and stays so until loadFromFile returns its result.
         */
        LoadSlideshowResult() {
            slideshow = new Slideshow(getApplicationContext());
            error = Errors.CANCELED;  // not ready
        }
    }


    class LoadSlideshowTask extends BackgroundTask<LoadSlideshowResult> {
        private final String fileName;

        LoadSlideshowTask(String name) {
            // The file path is files dir / SLIDESHOW_DIR / name + ".ss", built once in the
            // constructor.
            super(PictureActivity.this, SHOW_PROGRESS_TIME);
            String basePath = new File(getFilesDir(), MainActivity.SLIDESHOW_DIR).getAbsolutePath();
            File f = new File(basePath, name + ".ss");
            fileName = f.getAbsolutePath();
        }

        @Override
        protected LoadSlideshowResult task() {
            // Stores the result in the base class field, which taskCompleted reads.
            result = new LoadSlideshowResult();
            result.error = result.slideshow.loadFromFile(fileName);
            return result;
        }

        @Override
        protected void taskCompleted() {
            // A negative error drops the partly loaded slideshow, so onSlideshowLoad receives null
            // with the error.
            if (result.error < 0)
                result.slideshow = null;
            onSlideshowLoad(result.slideshow, result.error);
        }

        @Override
        protected int onProgress() {
            // Switches the screen to the progress layout while loading continues.
            onSlideshowLoadProgress();
            return 0;
        }
    }


    // Special gesture listener for images

    private class PictureGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Uptime in ms before which taps and flings on pictures are ignored.
         */
        private long notRunUntil;
        private static final int SWIPE_MIN_DISTANCE = 200;
        private static final int SWIPE_MIN_VELOCITY = 300;
        /**
         * Also used by the controller dispatcher to block picture gestures after a button press.
         */
        public static final long STANDARD_CANCEL_DELAY = 500;
        /**
         * Gap in ms after a zoom, or after a horizontal drag for flings, during which gestures are
         * blocked.
         */
        private static final long SCALE_DELAY = 500;

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps are refused when disabled, in video mode, during a load or during zoom
            // activity. VideoGestureListener handles taps on videos.
            if (!useImageTap)
                return false;

            if (videoMode)
                return false;

            if (glideLock)
                return false;

            if (blockByZoomOrDrag(false))
                return false;

            if (SystemClock.uptimeMillis() < notRunUntil)
                return false;    // ignore event
            // Starts a 500 ms window in which further taps and flings are ignored.
            cancelUntil(SystemClock.uptimeMillis() + STANDARD_CANCEL_DELAY);

            // perform Action
            if (bidirectionalImageTap) {
                // With bidirectional taps the screen splits at half its real width. On a 1080 px
                // display a tap at x=600 moves forward and one at x=400 moves back.
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getRealSize(size);
                boolean forward = e.getX() >= (float) size.x / 2;
                advancePicture(forward);
            } else {
                advancePicture();
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The guards match the tap handler, plus the status bar strip and the drag-end delay.
            if (!useImageGesture)
                return false;

            if (videoMode)
                return false;

            if (glideLock)
                return false;

            // no action on status bar gesture
            if (e1.getY() < statusBarHeight || e2.getY() < statusBarHeight)
                return false;

            if (blockByZoomOrDrag(true))
                return false;

            if (SystemClock.uptimeMillis() < notRunUntil)
                return false;    // ignore event

            // Only distances and speeds matter here; the direction comes from comparing the start
            // and end x.
            float xDiff = Math.abs(e1.getX() - e2.getX());
            float yDiff = Math.abs(e1.getY() - e2.getY());
            float vX = Math.abs(velocityX);
            float vY = Math.abs(velocityY);

            // don't fling while a zoomed image is dragged vertically
            if (vY > SWIPE_MIN_VELOCITY && yDiff > xDiff && vY > vX) {
                // A mostly vertical fast fling on a zoomed image that is being dragged vertically
                // pans the image instead of changing it.
                View v = image_cf.getCurrentView();
                if (v instanceof ZoomableImageView) {
                    ZoomableImageView vi = (ZoomableImageView) v;
                    if (vi.getCurrentScale() != 1 && vi.isDraggingVertical()) {
                        return false;
                    }
                }
            }

            // A horizontal fling must exceed 300 px/s and 200 px. For example, x from 900 to 500
            // at 1200 px/s passes, and since start > end it moves forward.
            if (vX > SWIPE_MIN_VELOCITY && xDiff > SWIPE_MIN_DISTANCE) {
                cancelUntil(SystemClock.uptimeMillis() + STANDARD_CANCEL_DELAY);  // unwise to start a second image just now
                advancePicture(e1.getX() > e2.getX());
                return true;
            } else
                return false;
        }

        /**
         * Sets the uptime until which gestures are ignored; later calls replace earlier values
         * rather than extend them.
         */
        public void cancelUntil(long millis) {
            notRunUntil = millis;
        }

        /**
         * Blocks while the image is scaling or dragged horizontally and for 500 ms after a scale
         * ends. The 500 ms drag-end delay applies only when the argument is true, which flings
         * pass and taps do not.
         */
        private boolean blockByZoomOrDrag(boolean ignoreOnCritDragEnd) {
            // check zooming and dragging for ZoomableImageView
            View v = image_cf.getCurrentView();
            if (v instanceof ZoomableImageView) {
                ZoomableImageView vi = (ZoomableImageView) v;

                // fling should not be executed too close after scaling/double tapping or dragging
                if (vi.isScaling() || vi.isDraggingHorizontal())
                    return true;
                long now = SystemClock.uptimeMillis();
                long sinceScaleEnd = now - vi.getScaleEndTimestamp();
                long sinceDragEnd = now - vi.getDraggingEndTimestampHZ();
                if (sinceScaleEnd < SCALE_DELAY || ignoreOnCritDragEnd && sinceDragEnd < SCALE_DELAY)
                    return true;
            }
            return false;
        }
    }


    // Special gesture listener for videos
    // Distinguishes a tap that advances the slideshow from a tap meant for the controller

    private class VideoGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener, StyledPlayerControlView.VisibilityListener {
        private static final int SWIPE_MIN_VELOCITY = 300;
        private static final int SWIPE_MIN_DISTANCE = 200;
        /**
         * Delay in ms before a finished touch is judged, long enough for onSingleTapConfirmed and
         * the controller visibility state to arrive.
         */
        private final static long CONTROLLER_VISIBILITY_MIN = 260;   // delay before handling a tap

        private final Handler handler;
        private boolean tapped;
        private boolean directionRight;
        private boolean controllerVisible;
        /**
         * Copy of the last up event, replayed to the player view when the touch is not used to
         * advance.
         */
        private MotionEvent fakeEvent;

        /**
         * Registering here keeps controllerVisible in step with the controller from the start.
         */
        public VideoGestureListener() {
            handler = new Handler(Looper.getMainLooper());
            video.setControllerVisibilityListener(this);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Marks a confirmed tap and, with bidirectional taps, records its side; onDelayedUp
            // acts on this later.
            if (!useVideoTap)
                return false;

            if (!videoMode)
                return true;  // "eat" the event

            tapped = true;

            // check screen area for direction
            if (bidirectionalVideoTap) {
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getRealSize(size);
                directionRight = e.getX() >= (float) size.x / 2;
            }
            return true;
        }

        @Override
        public boolean onTouch(View view, MotionEvent e) {
            // Outside video mode the touch goes to the view untouched.
            if (!videoMode)
                return false;

            // Every touch feeds the detector first so that taps and flings are recognized.
            videoGestureDetector.onTouchEvent(e);
            // With video taps disabled the controller receives every event as usual.
            if (!useVideoTap)
                return false;  // always pass the original event back for normal handling

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;

                // The up event is copied and held back; onDelayedUp either advances or replays it
                // to the player view.
                case MotionEvent.ACTION_UP:
                    fakeEvent = MotionEvent.obtain(e);
                    handler.postDelayed(() -> onDelayedUp(), CONTROLLER_VISIBILITY_MIN);
                    return true;  // stop the original event from reaching the controller until we decide

                case MotionEvent.ACTION_MOVE:
                    break;
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Like the picture fling, but without zoom checks or the gesture block window.
            if (!useVideoGesture)
                return false;

            if (!videoMode)
                return false;

            // no action on status bar gestures
            if (e1.getY() < statusBarHeight || e2.getY() < statusBarHeight)
                return false;

            float xDiff = Math.abs(e1.getX() - e2.getX());
            float vX = Math.abs(velocityX);

            if (vX > SWIPE_MIN_VELOCITY && xDiff > SWIPE_MIN_DISTANCE) {
                advancePicture(e1.getX() > e2.getX());
                return true;
            } else
                return false;
        }

        /**
         * Runs 260 ms after an up event and does nothing once a picture is shown.
         */
        private void onDelayedUp() {
            if (!videoMode)
                return;

            // check if actual tap
            if (tapped) {
                tapped = false;
                // only advance when controller was hidden before
                if (!controllerVisible) {
                    if (bidirectionalVideoTap) {
                        advancePicture(directionRight);
                    } else
                        advancePicture();  // use slide direction
                    return;
                }
            }

            // execute original action
            video.onTouchEvent(fakeEvent);
        }

        @Override
        public void onVisibilityChange(int visibility) {
            // Tracks the controller state used by onDelayedUp, onBackPressed and dispatchKeyEvent.
            controllerVisible = visibility == View.VISIBLE;
        }

        public boolean isControllerVisible() {
            return controllerVisible;
        }
    }


    // ControlDispatcher for slideshow
    // controls for picture/video move the slideshow
    private class SlideshowControllerDispatcher extends DefaultControlDispatcher {
        /**
         * Both buttons also block picture gestures for 500 ms and return true to report the action
         * as handled.
         */
        @Override
        public boolean dispatchPrevious(Player player) {
            picGestureListener.cancelUntil(SystemClock.uptimeMillis() + PictureGestureListener.STANDARD_CANCEL_DELAY);
            advancePicture(false);
            return true;
        }

        @Override
        public boolean dispatchNext(Player player) {
            picGestureListener.cancelUntil(SystemClock.uptimeMillis() + PictureGestureListener.STANDARD_CANCEL_DELAY);
            advancePicture(true);
            return true;
        }
    }

    /**
     * Preloads the neighbour image into the now hidden crossfader view once the crossfade
     * finishes.
     */
    class CrossfaderAnimationListener implements Animation.AnimationListener {
        private String url;

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Skipped while a new load is pending, so the preload cannot overwrite the view being
            // filled.
            if (glideLock)
                return;
            // Plain load without the listener, so it neither touches glideLock nor calls
            // onPictureLoaded.
            Glide.with(PictureActivity.this).load(url).centerInside().into((ImageView) image_cf.getNextView());
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Created on the first preload in glideShowNext and reused afterwards.
     */
    private CrossfaderAnimationListener cfAnimListener;
}
