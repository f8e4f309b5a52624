/*
 * Runs the create-slideshow dialog of FileBrowserActivity on a fixed local tree: trip with two
 * media files and a sub folder, docs with only a text file, and solo.png at the root. The helpers
 * check rows by their check boxes, open the dialog from the createSS button, fill it, press a
 * button and wait for the activity's createTask. Results are read from the saved slideshow files,
 * Slideshow.getActive(), toasts, dialogs and the activity's result code.
 */
package com.hm.randomslideshow;

import static com.hm.randomslideshow.BrowseTest.browse;
import static com.hm.randomslideshow.BrowseTest.names;
import static com.hm.randomslideshow.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** Creating a slideshow from the checked items of the file browser, on local folders. */
@RunWith(RobolectricTestRunner.class)
public class CreateTest {
    /**
     * Rebuilt by setUp for each test; url() turns relative paths into file URLs under it.
     */
    private File root;

    @Before
    public void setUp() {
        newProcess();
        root = new File(Environment.getExternalStorageDirectory(), "root");
        png(new File(root, "trip/a.png"));
        png(new File(root, "trip/c.mp4"));
        png(new File(root, "trip/sub/b.png"));
        png(new File(root, "docs/readme.txt"));
        png(new File(root, "solo.png"));
        slideshowDir(); // made by MainActivity, where the way to the file browser starts
    }

    /** Checks or unchecks the item named name, by its check box. */
    static void check(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.files_list);
        // Measuring and laying out at 1080 by 4000 pixels binds the rows, which
        // findViewHolderForAdapterPosition can only find once they are bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // The position is the name's index among the adapter's items, so the name must be unique
        // in the folder.
        int position = names(activity).indexOf(name);
        // A click toggles the box, so checking a name that is already checked unchecks it.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.check_box).performClick();
    }

    static AlertDialog openCreate(Activity activity, String... checked) {
        for (String name : checked) check(activity, name);
        activity.findViewById(R.id.createSS).performClick();
        // Idling the main looper lets the dialog show before latestDialog() reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return latestDialog();
    }

    /** Checks the items, names the slideshow (no timer) and presses Create, or Create and start. */
    static void create(FileBrowserActivity activity, String name, boolean recursive, boolean start, String... checked) {
        AlertDialog dialog = openCreate(activity, checked);
        set(dialog, name, recursive, null, FileBrowserActivity.TIME_UNIT_SECONDS);
        // The negative button is Create and start; the positive one is Create.
        dialog.getButton(start ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> taskDone(activity, "createTask"));
    }

    static void set(AlertDialog dialog, String name, boolean recursive, String timer, int unit) {
        ((EditText) dialog.findViewById(R.id.new_ss_name)).setText(name);
        ((CheckBox) dialog.findViewById(R.id.recursive_ss)).setChecked(recursive);
        ((CheckBox) dialog.findViewById(R.id.use_timer)).setChecked(timer != null);
        // When timer is null, the use_timer box is unchecked and ss_timer keeps whatever text it
        // had.
        if (timer != null) ((EditText) dialog.findViewById(R.id.ss_timer)).setText(timer);
        ((Spinner) dialog.findViewById(R.id.time_unit)).setSelection(unit);
    }


    private String url(String path) {
        // getExpandedFiles returns file URLs of this form, so expected lists are built the same
        // way.
        return "file://" + new File(root, path);
    }

    @Test
    public void createSavesARecursiveSlideshowWithItsTimerAndReturnsToTheList() {
        FileBrowserActivity activity = browse("file://" + root, null);
        AlertDialog dialog = openCreate(activity, "trip");
        // With a single checked folder, the name is preset to that folder's name.
        assertEquals("trip", ((EditText) dialog.findViewById(R.id.new_ss_name)).getText().toString());
        set(dialog, "trip", true, "2", FileBrowserActivity.TIME_UNIT_MINUTES);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> taskDone(activity, "createTask"));
        AlertDialog done = latestDialog();
        assertEquals(activity.getString(R.string.create_ss_success), message(done));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        Slideshow ss = load("trip");
        // Because the create is recursive, trip/sub/b.png is included after trip's own files.
        assertEquals(Arrays.asList(url("trip/a.png"), url("trip/c.mp4"), url("trip/sub/b.png")), ss.getExpandedFiles());
        // 2 minutes is stored as 120 seconds.
        assertEquals(120, ss.getImageTimer());
        // A thumbnail named after the slideshow is saved beside it.
        assertTrue(new File(slideshowDir(), "trip.png").exists());
    }

    @Test
    public void dialogPresetsAndRefusalsThenCreateAndStartWithoutSubfolders() {
        FileBrowserActivity activity = browse("file://" + root, null);
        AlertDialog dialog = openCreate(activity, "solo.png");
        // The name preset drops the .png extension, and with only an image checked, the content is
        // preset to images.
        assertEquals("solo", ((EditText) dialog.findViewById(R.id.new_ss_name)).getText().toString());
        assertEquals(Slideshow.CONTENT_IMAGES, ((Spinner) dialog.findViewById(R.id.ss_content)).getSelectedItemPosition());
        String[][] refusals = {
                {"", "5", activity.getString(R.string.invalid_name_empty)},
                {"a\\b", "5", activity.getString(R.string.invalid_name_chars, '\\')},
                {"x", "", activity.getString(R.string.invalid_timer)},
                {"x", "0", activity.getString(R.string.invalid_timer_zero)},
        };
        for (String[] refusal : refusals) {
            set(dialog, refusal[0], false, refusal[1], FileBrowserActivity.TIME_UNIT_SECONDS);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Each refusal shows its toast and leaves the dialog open: an empty name, a backslash,
            // an empty timer and a zero timer.
            assertEquals(refusal[2], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // The neutral button closes the dialog, and solo.png stays checked.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // Checking solo.png again unchecks it, so only trip goes in, without sub since the create
        // is not recursive: trip/a.png and trip/c.mp4.
        create(activity, "now", false, true, "solo.png", "trip");
        assertEquals(Arrays.asList(url("trip/a.png"), url("trip/c.mp4")), Slideshow.getActive().getExpandedFiles());
        // Create and start opens PictureActivity and finishes the browser with RESULT_OK.
        assertEquals(PictureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theContentPresetCountsWhatIsCheckedAfterRowsAreReusedAndAfterCheckAll() {
        png(new File(root, "trip/b2.png"));
        FileBrowserActivity activity = browse("file://" + root, null);
        check(activity, "solo.png");
        // in trip the row that showed the checked solo.png shows b2.png, which is not checked
        activity.onFileItemClick(names(activity).indexOf("trip"), false, false);
        BrowseTest.listed(activity);
        AlertDialog dialog = openCreate(activity);
        // The preset counts the checked solo.png, not the reused row, and so gives images.
        assertEquals(Slideshow.CONTENT_IMAGES, ((Spinner) dialog.findViewById(R.id.ss_content)).getSelectedItemPosition());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // more rows than the screen shows, the video last
        for (int i = 0; i < 30; i++) png(new File(root, "many/p" + i + ".png"));
        png(new File(root, "many/z.mp4"));
        FileBrowserActivity many = browse("file://" + new File(root, "many"), null);
        shadowOf(many).clickMenuItem(R.id.menu_check_all);
        dialog = openCreate(many);
        // z.mp4 lies past the rows the screen shows, yet check all counts it, so the preset is
        // both.
        assertEquals(Slideshow.CONTENT_BOTH, ((Spinner) dialog.findViewById(R.id.ss_content)).getSelectedItemPosition());
    }

    @Test
    public void noMediaOverwriteQuestionAndCancelDeletingWhatWasWritten() throws Exception {
        FileBrowserActivity activity = browse("file://" + root, null);
        create(activity, "docs", true, false, "docs");
        // docs holds only readme.txt, so nothing is saved and a toast reports that there is no
        // media.
        assertEquals(activity.getString(R.string.error_no_media_files_single), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(slideshowDir(), "docs.ss").exists());

        // An existing trip.ss, saved with a fixed modification time, makes the next create ask
        // before overwriting.
        saveSlideshow("trip", 1_500_000_000_000L, false);
        check(activity, "docs");
        AlertDialog dialog = openCreate(activity, "trip");
        set(dialog, "trip", false, null, FileBrowserActivity.TIME_UNIT_SECONDS);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog overwrite = latestDialog();
        assertEquals(activity.getString(R.string.overwrite_ss, "trip"), message(overwrite));
        overwrite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> taskDone(activity, "createTask"));
        assertEquals(Arrays.asList(url("trip/a.png"), url("trip/c.mp4")), load("trip").getExpandedFiles());
        // The overwritten file keeps the modification time that was passed to saveSlideshow.
        assertEquals(1_500_000_000_000L, new File(slideshowDir(), "trip.ss").lastModified());

        // Glide's array pool, held here, stops the thumbnail after the slideshow has been saved
        Object arrayPool = Glide.get(context()).getArrayPool();
        File saved = new File(slideshowDir(), "later.ss");
        FileBrowserActivity again = browse("file://" + root, null);
        // The pool's monitor is held across the cancel so the thumbnail cannot finish first. The
        // cancel then meets a create that has saved later.ss but not later.png.
        synchronized (arrayPool) {
            dialog = openCreate(again, "solo.png");
            set(dialog, "later", false, null, FileBrowserActivity.TIME_UNIT_SECONDS);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(saved::exists);
            // One second of looper time lets the progress dialog appear; it is a platform
            // AlertDialog, not the appcompat one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            android.app.AlertDialog progress = latestDialog();
            progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> taskDone(again, "createTask"));
        // Canceling deletes the saved later.ss, leaves no thumbnail and keeps the browser open.
        assertFalse(saved.exists());
        assertFalse(new File(slideshowDir(), "later.png").exists());
        assertFalse(again.isFinishing());
    }
}
