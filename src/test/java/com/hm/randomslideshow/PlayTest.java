/*
 * Plays slideshows in PictureActivity under Robolectric and checks when it moves between files. It
 * covers timer ticks, a tick while the first picture still loads, keys, taps and flings, and a
 * pinch zoom that blocks the fling after it. It also covers the end of a finite slideshow, the
 * wrap of an infinite one, a file that fails to load, and recreation from saved state. play makes
 * the slideshow active before the activity is built. The package-visible helpers play, shows,
 * errorSnack, text and key are reused by other tests. shows and errorSnack read the activity's
 * private fields by name.
 */
package com.hm.randomslideshow;

import static com.hm.randomslideshow.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Images in PictureActivity, how they move on, and a recreated activity. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private File dir;

    @Before
    public void setUp() {
        newProcess();
        dir = new File(Environment.getExternalStorageDirectory(), "pics");
    }

    private File[] images(int count) {
        File[] files = new File[count];
        for (int i = 0; i < count; i++) files[i] = png(new File(dir, i + ".png"));
        return files;
    }

    static ActivityController<PictureActivity> play(Slideshow ss) {
        // The activity is built after setActive, so the slideshow is already active when it is
        // created.
        ss.setActive();
        return Robolectric.buildActivity(PictureActivity.class).setup();
    }

    /** Waits until the file at index has been loaded and crossfaded in, as one who watches it. */
    static void shows(PictureActivity activity, int index) {
        // Done when no Glide load holds glideLock, currentFile is the index, and the crossfader's
        // current image has a drawable.
        waitFor(() -> !(boolean) field(activity, "glideLock") && (int) field(activity, "currentFile") == index
                && ((ImageView) ((Crossfader) activity.findViewById(R.id.picture_cf)).getCurrentView()).getDrawable() != null);
        // Runs 40 frames of 16 ms, 640 ms of main-looper time, so the crossfade can finish.
        for (int frame = 0; frame < 40; frame++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Waits for the error snackbar the activity makes, and gives its view. */
    static View errorSnack(PictureActivity activity) {
        waitFor(() -> field(activity, "errorSnack") != null);
        return ((Snackbar) field(activity, "errorSnack")).getView();
    }

    static String text(View snack) {
        return ((TextView) snack.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    static void key(PictureActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * A down, a move at the midpoint and an up 40 ms later, all at y 200. Equal x values make a
     * tap, and different ones a horizontal swipe. The 600 ms idle lets any pending tap handling
     * run.
     */
    private static void touch(PictureActivity activity, float x1, float x2) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void pinch(PictureActivity activity) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        // Each row holds the action, the pointer count, and the x of pointers 0 and 1. The
        // pointers start 40 apart at 140 and 180 and spread to 300 apart at 10 and 310, a spread
        // of 7.5 times. The shift puts pointer index 1 into the second pointer's down and up
        // actions.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 1, 140, 180}, {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 140, 180},
                {MotionEvent.ACTION_MOVE, 2, 60, 260}, {MotionEvent.ACTION_MOVE, 2, 40, 280}, {MotionEvent.ACTION_MOVE, 2, 10, 310},
                {MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 10, 310}, {MotionEvent.ACTION_UP, 1, 10, 310}};
        for (int i = 0; i < steps.length; i++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = steps[i][2];
            coords[1].x = steps[i][3];
            coords[0].y = coords[1].y = 200;
            // Sets a nonzero pressure and size on both pointers.
            coords[0].pressure = coords[1].pressure = coords[0].size = coords[1].size = 1;
            // Events are 20 ms apart. The trailing arguments are metaState, buttonState, x and y
            // precision 1, then deviceId, edgeFlags, source and flags.
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, steps[i][0], steps[i][1], props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void imagesAreCrossfadedInAndTheTimerMovesOn() {
        Slideshow ss = saveSlideshow("timer", 0, false, images(3));
        // A one-second timer, so the next shows waits on the timer and not on input.
        ss.setImageTimer(1);
        PictureActivity activity = play(ss).get();
        Crossfader crossfader = activity.findViewById(R.id.picture_cf);
        shows(activity, 1);
        assertTrue(crossfader.getCurrentView() instanceof ZoomableImageView);
        shows(activity, 2);
    }

    @Test
    public void theTimerWaitsForAPictureThatIsStillLoading() {
        Slideshow ss = saveSlideshow("slow", 0, false, images(3));
        ss.setImageTimer(1);
        // Glide's array pool, held here, keeps the first picture loading past a tick of the timer
        Object arrayPool = Glide.get(context()).getArrayPool();
        PictureActivity activity;
        synchronized (arrayPool) {
            activity = play(ss).get();
            // Holds the pool for 1.5 s of real time, longer than one tick, before letting the
            // first picture load.
            long end = System.currentTimeMillis() + 1500;
            waitFor(() -> System.currentTimeMillis() > end);
        }
        // After release the files still appear 0, 1, 2 in turn, with none skipped.
        shows(activity, 0);
        shows(activity, 1);
        shows(activity, 2);
    }

    @Test
    public void keysTapsAndFlingsMoveUnlessJustZoomed() {
        // Enables image taps and two-way moves before the activity reads the settings.
        SlideshowSettings.getSingleton(context()).getPreferences().edit()
                .putBoolean(SlideshowSettings.IMAGE_TAP_PREF, true).putBoolean(SlideshowSettings.IMAGE_BIDIRECTIONAL_PREF, true).commit();
        PictureActivity activity = play(saveSlideshow("keys", 0, false, images(4))).get();
        shows(activity, 0);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        shows(activity, 1);
        key(activity, KeyEvent.KEYCODE_MEDIA_NEXT);
        shows(activity, 2);
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        shows(activity, 1);
        key(activity, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        shows(activity, 0);

        // A tap at x 300 moves forward and a tap at x 20 moves back. A swipe from 300 to 40 moves
        // forward and one from 40 to 300 moves back.
        touch(activity, 300, 300);
        shows(activity, 1);
        touch(activity, 20, 20);
        shows(activity, 0);
        touch(activity, 300, 40);
        shows(activity, 1);
        touch(activity, 40, 300);
        shows(activity, 0);

        // After the pinch the image is scaled above 1. The right-to-left swipe that moved forward
        // before now leaves currentFile at 0 and starts no load.
        pinch(activity);
        ZoomableImageView image = (ZoomableImageView) ((Crossfader) activity.findViewById(R.id.picture_cf)).getCurrentView();
        assertTrue(image.getCurrentScale() > 1);
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 170, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 40, 200, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, (int) field(activity, "currentFile"));
        assertFalse((boolean) field(activity, "glideLock"));
    }

    @Test
    public void aFiniteSlideshowEndsAnInfiniteOneWraps() {
        PictureActivity activity = play(saveSlideshow("finite", 0, false, images(2))).get();
        shows(activity, 0);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        shows(activity, 1);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Moving past the last file of a finite slideshow shows the finished text. Five seconds
        // later the activity is finishing.
        waitFor(() -> TestSupport.shows(activity.getWindow().getDecorView(), activity.getString(R.string.slideshow_finished)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.isFinishing());

        Slideshow infinite = saveSlideshow("infinite", 0, false, images(2));
        // Set on the object that play makes active, so the activity sees it without a resave.
        infinite.setInfinite(true);
        PictureActivity again = play(infinite).get();
        shows(again, 0);
        key(again, KeyEvent.KEYCODE_DPAD_RIGHT);
        shows(again, 1);
        key(again, KeyEvent.KEYCODE_DPAD_RIGHT);
        shows(again, 0);
    }

    @Test
    public void aFileThatFailsShowsItsErrorWithExitThenMovesOn() {
        File[] files = images(2);
        Slideshow ss = saveSlideshow("broken", 0, false, files);
        // The first file is deleted after saving, so loading index 0 fails.
        files[0].delete();
        PictureActivity activity = play(ss).get();
        View snack = errorSnack(activity);
        assertTrue(TestSupport.shows(snack, activity.getString(R.string.exit_slideshow)));
        String text = text(snack);
        // The text is the generic error, a newline, then the file label.
        assertTrue(text, text.startsWith(activity.getString(R.string.error_generic) + "\n" + activity.getString(R.string.file_colon)));
        shows(activity, 1);
        // After the failure it moves on to the next file and keeps running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRecreatedActivityReloadsItsSlideshowAndResumes() {
        ActivityController<PictureActivity> controller = play(saveSlideshow("resume", 0, false, images(3)));
        shows(controller.get(), 0);
        key(controller.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
        shows(controller.get(), 1);
        Bundle state = new Bundle();
        // Saves the instance state at index 1, then tears the activity down.
        controller.saveInstanceState(state).pause().stop().destroy();
        // Clears the active slideshow, so the recreated activity must reload it from the saved
        // state.
        setStatic("com.hm.randomslideshow.Slideshow", "active", null);
        PictureActivity recreated = Robolectric.buildActivity(PictureActivity.class).setup(state).get();
        shows(recreated, 1);
        assertEquals("resume", Slideshow.getActive().getName());

        // With the .ss file deleted, recreation cannot reload the slideshow. It finishes with a
        // file-not-found toast.
        new File(slideshowDir(), "resume.ss").delete();
        setStatic("com.hm.randomslideshow.Slideshow", "active", null);
        PictureActivity gone = Robolectric.buildActivity(PictureActivity.class).setup(state).get();
        waitFor(gone::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(gone.getString(R.string.error_file_not_found)));
    }
}
