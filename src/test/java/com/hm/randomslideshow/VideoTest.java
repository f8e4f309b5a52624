/*
 * Plays saved slideshows of local files in PictureActivity and checks ExoPlayer's playlist, video
 * looping, the player's next and previous buttons, and the error for a file that is no video.
 * setUp resets the app's process state and creates a media folder on external storage for each
 * test. clip and player are shared with SmbTest.
 */
package com.hm.randomslideshow;

import static com.hm.randomslideshow.PlayTest.play;
import static com.hm.randomslideshow.PlayTest.shows;
import static com.hm.randomslideshow.TestSupport.*;
import static org.junit.Assert.*;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Videos in PictureActivity, played by ExoPlayer, on local files. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * The media folder under external storage; it is created again by each setUp.
     */
    private File dir;

    @Before
    public void setUp() {
        newProcess();
        dir = new File(Environment.getExternalStorageDirectory(), "media");
        dir.mkdirs();
    }

    /** The app's own clip, copied out as a video file. */
    static File clip(File file) {
        file.getParentFile().mkdirs();
        // REPLACE_EXISTING lets SmbTest copy the clip over the same share file before each of its
        // tests.
        try (InputStream in = context().getResources().openRawResource(R.raw.randomslideshow)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /**
     * The activity's private ExoPlayer, read by reflection.
     */
    static SimpleExoPlayer player(PictureActivity activity) {
        return field(activity, "player");
    }

    @Test
    public void aVideoPlaysWithTheBundledClipAfterItThenTheSlideshowMovesOn() {
        File video = clip(new File(dir, "clip.mp4"));
        PictureActivity activity = play(saveSlideshow("video", 0, false, video, png(new File(dir, "b.png")))).get();
        SimpleExoPlayer player = player(activity);
        // The playlist holds the slideshow's video first and then the app's bundled clip, as the
        // next two asserts show.
        assertEquals(2, player.getMediaItemCount());
        assertEquals("file://" + video, player.getMediaItemAt(0).playbackProperties.uri.toString());
        assertEquals("android.resource://com.hm.randomslideshow/" + R.raw.randomslideshow,
                player.getMediaItemAt(1).playbackProperties.uri.toString());
        // the clip plays to its end, and the slideshow moves on
        shows(activity, 1);
        // Once the image shows, the video layout is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.video_layout).getVisibility());
    }

    @Test
    public void theControllerMovesTheSlideshowAndALoopedVideoStays() {
        File video = clip(new File(dir, "clip.mp4"));
        Slideshow ss = saveSlideshow("controls", 0, false, png(new File(dir, "a.png")), video, png(new File(dir, "c.png")));
        ss.setLoopVideo(true);
        PictureActivity activity = play(ss).get();
        shows(activity, 0);
        PlayTest.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        SimpleExoPlayer player = player(activity);
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_layout).getVisibility());
        // Looping the video shows as ExoPlayer's repeat-one mode.
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        // Each empty waitFor moves the main looper on 16 ms, so 200 rounds are 3.2 seconds, and
        // the looped video must still be the current file.
        for (int i = 0; i < 200; i++) waitFor(() -> true);
        assertEquals(1, (int) field(activity, "currentFile"));
        activity.findViewById(com.google.android.exoplayer2.ui.R.id.exo_next).performClick();
        shows(activity, 2);
        PlayTest.key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        // Going back with DPAD_LEFT waits until the video is ready again and current before
        // pressing previous.
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY && (int) field(activity, "currentFile") == 1);
        activity.findViewById(com.google.android.exoplayer2.ui.R.id.exo_prev).performClick();
        shows(activity, 0);
    }

    @Test
    public void aFileThatIsNoVideoEndsInTheUnsupportedFormatError() throws IOException {
        File bad = new File(dir, "bad.mp4");
        // Text bytes under a .mp4 name.
        Files.write(bad.toPath(), "this is no video".getBytes());
        PictureActivity activity = play(saveSlideshow("bad", 0, false, bad, png(new File(dir, "b.png")))).get();
        String text = PlayTest.text(PlayTest.errorSnack(activity));
        // The error text only has to start with the unsupported-format message.
        assertTrue(text, text.startsWith(activity.getString(R.string.error_unsupported_media_format)));
    }
}
