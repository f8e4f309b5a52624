/*
 * Drives the app's SMB features against one SambaServer, started once for the class and shared by
 * every test. Before each test, setUp resets the app's process state and writes the video clip
 * into the share. Tests point the app at the server through useServer, and unlock premium features
 * through purchased, which edits Billing's state by reflection. The share holds a.png, sub/b.png,
 * clip.mp4, and two files that are neither images nor videos by name, which the listings and
 * slideshows below leave out.
 */
package com.hm.randomslideshow;

import static com.hm.randomslideshow.BrowseTest.*;
import static com.hm.randomslideshow.CreateTest.check;
import static com.hm.randomslideshow.CreateTest.create;
import static com.hm.randomslideshow.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SMB tile, settings, browsing, slideshows and playback, against Debian's Samba on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SmbTest {
    /**
     * Shared by all tests: started in startSamba, stopped in stopSamba.
     */
    private static SambaServer samba;
    /**
     * The content written to big.bin, kept so reads through SmbMediaRetrieverSource can be
     * compared byte for byte.
     */
    private static byte[] big;

    @BeforeClass
    public static void startSamba() throws Exception {
        samba = new SambaServer();
        png(new File(samba.share, "a.png"));
        png(new File(samba.share, "sub/b.png"));
        // PNG bytes under a .txt name: it is absent from every listing and slideshow asserted
        // below.
        png(new File(samba.share, "note.txt"));
        big = new byte[1 << 20];
        // A fixed seed gives the same 1 MiB (1 << 20 = 1048576 bytes) on every run.
        new Random(7).nextBytes(big);
        Files.write(new File(samba.share, "big.bin").toPath(), big);
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        samba.close();
    }

    @Before
    public void setUp() {
        newProcess();
        VideoTest.clip(new File(samba.share, "clip.mp4"));
    }

    /**
     * Anonymous exactly when user is empty, so useServer(port, "", "") logs in as guest.
     */
    private static void useServer(int port, String user, String password) {
        SlideshowSettings.getSingleton(context()).setSmbConfig("127.0.0.1", user, password, port, user.isEmpty());
    }

    /** Premium, bought: set by test code alone, as the brief allows. */
    private static void purchased() {
        // newProcess clears Billing's singleton before each test, so this has to run inside the
        // test, after setUp.
        Billing billing = Billing.getInstance(context(), null);
        try {
            java.lang.reflect.Field state = Billing.class.getDeclaredField("premiumState");
            state.setAccessible(true);
            state.set(billing, Billing.PurchasedState.PURCHASED);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Clicking OK with a field missing must show message as a toast and leave the dialog open.
     */
    private static void refused(AlertDialog dialog, String message) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void settingsDialogFromTheMenuSavesAndFromTheBoughtTileOpensTheBrowser() {
        BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.browse_grid);
        // The SMB tile is the grid's last item.
        int smb = grid.getAdapter().getCount() - 1;
        assertTrue(activity.onItemLongClick(grid, grid.getAdapter().getView(smb, null, grid), smb, 0));
        // A menu inflated here only supplies the smb_settings item passed to onMenuItemClick.
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(activity, grid);
        menu.inflate(R.menu.smb_menu);
        activity.onMenuItemClick(menu.getMenu().findItem(R.id.smb_settings));
        // Lets the main looper run so the settings dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = latestDialog();
        EditText host = dialog.findViewById(R.id.host);
        EditText user = dialog.findViewById(R.id.username);
        EditText password = dialog.findViewById(R.id.password);
        CheckBox anonymous = dialog.findViewById(R.id.anonymous);
        // The checks come in order: host, then user name, then password, each reached once the one
        // before is filled.
        refused(dialog, activity.getString(R.string.smb_dialog_error_host));
        host.setText("127.0.0.1");
        refused(dialog, activity.getString(R.string.smb_dialog_error_username));
        user.setText(SambaServer.USER);
        refused(dialog, activity.getString(R.string.smb_dialog_error_password));
        // Anonymous turns off the user and password fields, so saving no longer asks for them.
        anonymous.setChecked(true);
        assertFalse(user.isEnabled());
        assertFalse(password.isEnabled());
        ((EditText) dialog.findViewById(R.id.port)).setText("abc");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        SlideshowSettings settings = SlideshowSettings.getSingleton(context());
        assertEquals("127.0.0.1", settings.getSmbHost());
        assertEquals(445, settings.getSmbPort());
        assertTrue(settings.isSmbAnonymous());
        // Saving from the menu does not open the browser.
        assertNull(shadowOf(activity).getNextStartedActivity());

        settings.setSmbConfig("", "", "", 445, true);
        purchased();
        tap(grid, smb);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.host)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.port)).setText(String.valueOf(samba.port));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(samba.port, settings.getSmbPort());
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileBrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("smb://", browse.getStringExtra("PATH"));
    }

    @Test
    public void withoutThePurchaseTheTileAndSmbSlideshowsAreLocked() {
        useServer(samba.port, "", "");
        BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.browse_grid);
        // Without the purchase the tile shows the premium message and starts nothing.
        tap(grid, grid.getAdapter().getCount() - 1);
        assertEquals(activity.getString(R.string.smb_premium_msg), message(latestDialog()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ArrayList<FileItem> items = new ArrayList<>(Arrays.asList(FileItem.fromSmb("pics/a.png", false, 0)));
        PictureActivity picture = PlayTest.play(saveSlideshow("smb", 0, false, items)).get();
        // An SMB slideshow played without the purchase shows the premium notice, and after five
        // seconds of main-looper time its activity is finishing.
        waitFor(() -> TestSupport.shows(picture.getWindow().getDecorView(), picture.getString(R.string.smb_premium_slideshow)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(picture.isFinishing());
    }

    @Test
    public void sharesFoldersAndFilesAreListedAndErrorsShown() {
        // Logged in as USER, the server's root lists its shares: only "pics".
        useServer(samba.port, SambaServer.USER, SambaServer.PASSWORD);
        FileBrowserActivity activity = browse("smb://", null);
        assertEquals(Arrays.asList("pics"), names(activity));
        assertEquals(Arrays.asList("127.0.0.1"), crumbs(activity));
        activity.onFileItemClick(0, false, false);
        listed(activity);
        // The folder comes before the files; note.txt and big.bin are not listed.
        assertEquals(Arrays.asList("sub", "a.png", "clip.mp4"), names(activity));
        assertEquals(Arrays.asList("127.0.0.1", "pics"), crumbs(activity));
        activity.onFileItemClick(0, false, false);
        listed(activity);
        assertEquals(Arrays.asList("b.png"), names(activity));
        assertEquals(Arrays.asList("127.0.0.1", "pics", "sub"), crumbs(activity));

        useServer(samba.port, "", "");
        assertEquals(activity.getString(R.string.error_share_not_exist), error(browse("smb://nope", null)));
        assertEquals(activity.getString(R.string.error_dir_not_exist), error(browse("smb://pics/missing", null)));
        // A known user with a wrong password is refused, not mapped to guest, so the error is
        // error_auth.
        useServer(samba.port, SambaServer.USER, "wrong");
        assertEquals(activity.getString(R.string.error_auth), error(browse("smb://pics", null)));
        // A port freed right after binding has nothing listening on it, which the app reports as
        // an unreachable host.
        int closed;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        useServer(closed, "", "");
        assertEquals(activity.getString(R.string.error_host_unreachable), error(browse("smb://pics", null)));
    }

    @Test
    public void thumbnailsComeThroughTheAppsLoadersAndTheRetrieverReadsTheFilesBytes() throws Exception {
        useServer(samba.port, "", "");
        // Glide.with gives the app's GlideRequests, so loads go through the app's own loaders.
        assertTrue(Glide.with(context()) instanceof GlideRequests);
        // Glide's submit().get() throws on the main thread, so the loads wait on a background
        // thread.
        ExecutorService background = Executors.newSingleThreadExecutor();
        Bitmap image = background.submit(() -> Glide.with(context()).asBitmap().load("smb://pics/a.png").submit().get()).get();
        // 40 is the width png writes.
        assertEquals(40, image.getWidth());
        Bitmap video = background.submit(() -> Glide.with(context()).asBitmap().load("smb://pics/clip.mp4").submit().get()).get();
        background.shutdown();
        Bitmap icon = ((BitmapDrawable) ContextCompat.getDrawable(context(), R.drawable.ic_video)).getBitmap();
        // The video's thumbnail comes back at the size of the ic_video drawable.
        assertEquals(icon.getWidth(), video.getWidth());
        assertEquals(icon.getHeight(), video.getHeight());

        SmbMediaRetrieverSource source = new SmbMediaRetrieverSource(context(), "smb://pics/big.bin");
        assertEquals(big.length, source.getSize());
        // The offsets jump back and forth, such as 70000 then 1000 and 900000 then 10; each read
        // must return all 5000 bytes, and 900000 + 5000 still lies within the 1048576 bytes.
        for (int offset : new int[]{0, 4000, 70000, 1000, 900000, 10}) {
            byte[] read = new byte[5000];
            assertEquals(read.length, source.readAt(offset, read, 0, read.length));
            assertArrayEquals(Arrays.copyOfRange(big, offset, offset + read.length), read);
        }
        source.close();
    }

    @Test
    public void slideshowsFromAShareFolderStoreSmbPathsAndPlayImagesAndVideos() {
        useServer(samba.port, "", "");
        slideshowDir();
        FileBrowserActivity activity = browse("smb://", null);
        create(activity, "deep", true, false, "pics");
        assertEquals(Arrays.asList("smb://pics/a.png", "smb://pics/clip.mp4", "smb://pics/sub/b.png"), load("deep").getExpandedFiles());
        latestDialog().dismiss();
        check(activity, "pics");
        create(activity, "flat", false, false, "pics");
        assertEquals(Arrays.asList("smb://pics/a.png", "smb://pics/clip.mp4"), load("flat").getExpandedFiles());

        // Playing needs the purchase, as the test above shows.
        purchased();
        Slideshow deep = load("deep");
        PictureActivity picture = PlayTest.play(deep).get();
        PlayTest.shows(picture, 0);
        PlayTest.key(picture, KeyEvent.KEYCODE_DPAD_RIGHT);
        SimpleExoPlayer player = VideoTest.player(picture);
        assertEquals("smb://pics/clip.mp4", player.getMediaItemAt(0).playbackProperties.uri.toString());
        // the clip is read from Samba, played to its end, and the slideshow moves on
        PlayTest.shows(picture, 2);
        // No error snackbar was shown while the clip was read and played.
        assertNull(field(picture, "errorSnack"));
    }
}
