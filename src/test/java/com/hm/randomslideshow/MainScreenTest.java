/*
 * Drives what MainActivity does with listed slideshows. Tapping a slideshow reshuffles and plays
 * it. The edit dialog fills from the slideshow, refuses bad input and renames files. Its negative
 * button rescans the sources, and that rescan can be cancelled from its progress dialog without
 * saving. Delete removes files, and starting a new slideshow is gated by a premium dialog. The
 * options menu, the settings switches and purchase signature checks are covered too. Menu choices
 * go in through a MenuItem proxy, and background work is awaited through the activity's task
 * fields named listTask and editTask.
 */
package com.hm.randomslideshow;

import static com.hm.randomslideshow.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** What MainActivity does with the slideshows it lists. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Used as the saved files' modification time. Tests assert it survives a reshuffle and a
     * rename.
     */
    private static final long DATE = 1_500_000_000_000L;
    private File pics;

    @Before
    public void setUp() {
        newProcess();
        pics = new File(context().getFilesDir(), "pics");
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> taskDone(activity, "listTask"));
        return activity;
    }

    private static GridView grid(MainActivity activity) {
        return activity.findViewById(R.id.ss_grid);
    }

    /** The context menu entry for the grid cell at position, chosen as the user would. */
    private static void contextMenu(MainActivity activity, int id, int position) {
        // The position is passed as both position and id; the target view is null.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        // The proxy answers getItemId and getMenuInfo, and every other call returns null. So
        // onContextItemSelected may read nothing else, or it gets null; a method returning a
        // primitive would throw NullPointerException.
        MenuItem item = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? id
                        : method.getName().equals("getMenuInfo") ? info : null);
        activity.onContextItemSelected(item);
    }

    private AlertDialog openEdit(MainActivity activity) {
        // Always edits position 0, which is the oldest slideshow, because the grid is sorted
        // oldest first.
        contextMenu(activity, R.id.edit_ss, 0);
        waitFor(() -> latestDialog() != null);
        return latestDialog();
    }


    @Test
    public void tapPlaysTheSlideshowAndReshufflesARandomOne() {
        File[] files = new File[8];
        // Eight files, so a reshuffle that keeps the saved order is very unlikely.
        for (int i = 0; i < files.length; i++) files[i] = png(new File(pics, i + ".png"));
        // Copies the saved order before starting, to compare with the order after the tap.
        ArrayList<String> saved = new ArrayList<>(saveSlideshow("trip", DATE, true, files).getExpandedFiles());
        MainActivity activity = start();
        GridView grid = grid(activity);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        waitFor(() -> Slideshow.getActive() != null);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("trip", Slideshow.getActive().getName());
        ArrayList<String> reloaded = load("trip").getExpandedFiles();
        assertEquals(reloaded, Slideshow.getActive().getExpandedFiles());
        assertEquals(new HashSet<>(saved), new HashSet<>(reloaded));
        // If every order is equally likely, this fails by chance 1 time in 8! = 40320.
        assertNotEquals(saved, reloaded);
        // The .ss file is rewritten with the new order but keeps its old modification time.
        assertEquals(DATE, new File(slideshowDir(), "trip.ss").lastModified());
    }

    @Test
    public void editDialogIsFilledFromTheSlideshowAndRefusesBadInput() {
        Slideshow ss = saveSlideshow("hours", DATE, false, png(new File(pics, "a.png")));
        // The timer is in seconds. 7200 / 3600 = 2, so the dialog is expected to show 2 with the
        // hours unit.
        ss.setImageTimer(7200);
        resave(ss);
        // A second slideshow, saved later, so its name can be refused as a duplicate.
        saveSlideshow("other", DATE + 1000, false, pics);
        MainActivity activity = start();
        AlertDialog dialog = openEdit(activity);
        EditText name = dialog.findViewById(R.id.new_ss_name);
        EditText timer = dialog.findViewById(R.id.ss_timer);
        Spinner unit = dialog.findViewById(R.id.time_unit);
        assertEquals("hours", name.getText().toString());
        assertTrue(((CheckBox) dialog.findViewById(R.id.use_timer)).isChecked());
        assertEquals("2", timer.getText().toString());
        assertEquals(FileBrowserActivity.TIME_UNIT_HOURS, unit.getSelectedItemPosition());

        // Each row holds a name, a timer text and the toast it must produce. The rows are: an
        // empty name, a name with a slash, an empty timer, a zero timer and an existing name.
        String[][] refusals = {
                {"", "2", activity.getString(R.string.invalid_name_empty)},
                {"a/b", "2", activity.getString(R.string.invalid_name_chars, '/')},
                {"hours", "", activity.getString(R.string.invalid_timer)},
                {"hours", "0", activity.getString(R.string.invalid_timer_zero)},
                {"other", "2", activity.getString(R.string.ss_already_exists)},
        };
        for (String[] refusal : refusals) {
            name.setText(refusal[0]);
            timer.setText(refusal[1]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(refusal[2], ShadowToast.getTextOfLatestToast());
            // A refused confirm leaves the dialog open for correction.
            assertTrue(dialog.isShowing());
        }
    }

    @Test
    public void editShowsMinutesAndRenamesTheFilesAndTheCell() {
        Slideshow ss = saveSlideshow("old", DATE, false, png(new File(pics, "a.png")));
        // 120 seconds / 60 = 2, so the dialog shows 2 with the minutes unit.
        ss.setImageTimer(120);
        resave(ss);
        // A picture named after the slideshow, expected to be renamed along with the .ss file.
        png(new File(slideshowDir(), "old.png"));
        MainActivity activity = start();
        AlertDialog dialog = openEdit(activity);
        assertEquals("2", ((EditText) dialog.findViewById(R.id.ss_timer)).getText().toString());
        assertEquals(FileBrowserActivity.TIME_UNIT_MINUTES, ((Spinner) dialog.findViewById(R.id.time_unit)).getSelectedItemPosition());
        ((EditText) dialog.findViewById(R.id.new_ss_name)).setText("new");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog closes at once; the rename then runs as editTask.
        assertFalse(dialog.isShowing());
        waitFor(() -> taskDone(activity, "editTask"));

        assertFalse(new File(slideshowDir(), "old.ss").exists());
        assertFalse(new File(slideshowDir(), "old.png").exists());
        assertTrue(new File(slideshowDir(), "new.png").exists());
        assertEquals("new", load("new").getName());
        assertEquals(120, load("new").getImageTimer());
        assertEquals(DATE, new File(slideshowDir(), "new.ss").lastModified());
        assertEquals("new", grid(activity).getAdapter().getItem(0));
    }

    @Test
    public void rescanFindsNewFilesAndWarnsWhenTheSlideshowBecameEmpty() {
        File a = png(new File(pics, "a.png"));
        // The slideshow's source is the folder, saved while it holds only a.png. b.png is added
        // afterwards, so only a rescan can find it.
        saveSlideshow("folder", DATE, false, pics);
        png(new File(pics, "b.png"));
        MainActivity activity = start();
        openEdit(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> taskDone(activity, "editTask"));
        // After the rescan, the expanded list holds file URIs in name order. A folder.png beside
        // the .ss file is written as well.
        assertEquals(Arrays.asList("file://" + a, "file://" + new File(pics, "b.png")), load("folder").getExpandedFiles());
        assertTrue(new File(slideshowDir(), "folder.png").exists());

        // With every file gone, a rescan leaves zero items and the activity shows the became-empty
        // text.
        for (File f : pics.listFiles()) f.delete();
        openEdit(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> taskDone(activity, "editTask"));
        assertEquals(0, load("folder").getNumExpandedItems());
        waitFor(() -> shows(activity.getWindow().getDecorView(), activity.getString(R.string.slideshow_became_empty)));
    }

    @Test
    public void cancelInTheProgressDialogStopsTheRescanWithoutSaving() throws Exception {
        // 3000 empty subfolders make the recursive scan long enough to be caught while it runs.
        for (int i = 0; i < 3000; i++) new File(pics, "d" + i).mkdirs();
        png(new File(pics, "a.png"));
        saveSlideshow("big", DATE, false, pics);
        File file = new File(slideshowDir(), "big.ss");
        byte[] before = java.nio.file.Files.readAllBytes(file.toPath());
        MainActivity activity = start();
        AlertDialog edit = openEdit(activity);
        ((CheckBox) edit.findViewById(R.id.recursive_ss)).setChecked(true);
        edit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Reads the activity's private editTask field to get at the running scan.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("editTask");
        field.setAccessible(true);
        BackgroundTask<?> task = (BackgroundTask<?>) field.get(activity);
        // holding the task's lock stops its scan at the next folder's progress report
        synchronized (task) {
            assertTrue("the scan ended before it could be held", task.isRunning());
            // Advances the main looper by one second of fake time while the scan is held, so the
            // progress dialog can appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The progress dialog is a framework AlertDialog, not the appcompat type used for the
            // edit dialog.
            android.app.AlertDialog progress = latestDialog();
            assertEquals(activity.getString(R.string.cancel), progress.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
            // Cancel is pressed while the lock is still held, so the scan sees it once released.
            progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        waitFor(() -> !task.isRunning());
        // Runs the main-thread work left after the task ends, which closes the progress dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(latestDialog());
        // The .ss file is byte for byte as before, so the cancelled rescan saved nothing.
        assertArrayEquals(before, java.nio.file.Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deleteRemovesBothFilesAndTheCell() {
        saveSlideshow("gone", DATE, false);
        png(new File(slideshowDir(), "gone.png"));
        saveSlideshow("kept", DATE + 1000, false);
        MainActivity activity = start();
        // Deletion is checked right after the call, with no wait, so it happens before
        // onContextItemSelected returns.
        contextMenu(activity, R.id.delete_ss, 0);
        assertFalse(new File(slideshowDir(), "gone.ss").exists());
        assertFalse(new File(slideshowDir(), "gone.png").exists());
        assertEquals(1, grid(activity).getAdapter().getCount());
        assertEquals("kept", grid(activity).getAdapter().getItem(0));
    }

    @Test
    public void newSlideshowOpensBrowseUntilTwoAreShownWithoutPremium() {
        saveSlideshow("one", DATE, false);
        MainActivity activity = start();
        activity.onNewSlideshowClick(null);
        // With one slideshow saved, the new-slideshow button opens BrowseActivity directly.
        assertEquals(BrowseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        saveSlideshow("two", DATE + 1000, false);
        MainActivity again = start();
        again.onNewSlideshowClick(null);
        // With two saved and no premium, nothing is started and the premium dialog is shown
        // instead.
        assertNull(shadowOf(again).getNextStartedActivity());
        AlertDialog premium = latestDialog();
        assertEquals(again.getString(R.string.num_premium_msg), message(premium));
        // no billing service here: the purchase entry says so, and premium stays locked
        premium.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(again.getString(R.string.billing_unavailable), message(latestDialog()));
        assertNotEquals(Billing.PurchasedState.PURCHASED, Billing.getInstance(context(), null).getPremiumState());
    }

    @Test
    public void optionsMenuOpensSettingsWhoseSwitchesSlideshowSettingsRead() {
        MainActivity activity = start();
        // The premium menu item leads to the same billing-unavailable message.
        shadowOf(activity).clickMenuItem(R.id.premium);
        assertEquals(activity.getString(R.string.billing_unavailable), message(latestDialog()));

        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlideshowSettingsActivity.class.getName(), intent.getComponent().getClassName());
        SlideshowSettingsActivity settingsActivity = Robolectric.buildActivity(SlideshowSettingsActivity.class, intent).setup().get();
        Fragment fragment = settingsActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) fragment;
        // Defaults read from the singleton: image tap off, image gesture on.
        SlideshowSettings settings = SlideshowSettings.getSingleton(context());
        assertFalse(settings.useImageTap());
        assertTrue(settings.useImageGesture());
        ((SwitchPreferenceCompat) screen.findPreference(SlideshowSettings.IMAGE_TAP_PREF)).performClick();
        ((SwitchPreferenceCompat) screen.findPreference(SlideshowSettings.IMAGE_GESTURE_PREF)).performClick();
        // Each click toggles its switch, and the singleton reads the new values. So the settings
        // screen writes the same preferences that SlideshowSettings reads.
        assertTrue(settings.useImageTap());
        assertFalse(settings.useImageGesture());
    }

    @Test
    public void purchasesAreAcceptedOnlyWithTheirValidSignature() throws Exception {
        // Makes a fresh 2048-bit RSA pair and signs the purchase JSON with SHA1withRSA. The public
        // key is passed to verifyPurchase as Base64 of its encoded form.
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        java.security.KeyPair keys = generator.generateKeyPair();
        String data = "{\"productId\":\"premium\",\"purchaseState\":0}";
        java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        byte[] signature = signer.sign();
        java.util.Base64.Encoder base64 = java.util.Base64.getEncoder();
        String key = base64.encodeToString(keys.getPublic().getEncoded());

        // Only the matching key, data and signature are accepted. A changed product id, a changed
        // signature byte, another key string and an empty signature are each refused.
        assertTrue(Security.verifyPurchase(key, data, base64.encodeToString(signature)));
        assertFalse(Security.verifyPurchase(key, data.replace("premium", "premiun"), base64.encodeToString(signature)));
        // Flips the lowest bit of one byte, and flips it back two lines below, so the next check
        // changes only the key.
        signature[10] ^= 1;
        assertFalse(Security.verifyPurchase(key, data, base64.encodeToString(signature)));
        signature[10] ^= 1;
        assertFalse(Security.verifyPurchase("YOUR_BASE64_PUBLIC_KEY", data, base64.encodeToString(signature)));
        assertFalse(Security.verifyPurchase(key, data, ""));
    }
}
