/*
 * Drives BrowseActivity and FileBrowserActivity under Robolectric on folders made in the emulated
 * external storage, and each test starts from TestSupport's newProcess(). The static helpers open
 * a browser on a path, wait for its background listing, and read its item names, breadcrumbs and
 * error text back from the views; CreateTest reuses them. Every action that relists, such as a
 * mode change, entering a folder or a refresh, is followed by listed() before the views are read.
 */
package com.hm.randomslideshow;

import static com.hm.randomslideshow.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The storage tiles and the local file browser. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Before
    public void setUp() {
        newProcess();
    }

    static void tap(GridView grid, int position) {
        // The item view comes from the adapter, not from the grid's children, so a tap works even
        // on a grid that was never laid out.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
    }

    @Test
    public void tilesInOrderAndAStorageTileAsksForThePermissionFirst() {
        BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.browse_grid);
        List<String> tiles = new ArrayList<>();
        View tile = null;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // each tile recycles the view of the one before, as a scrolling grid does
            tile = grid.getAdapter().getView(i, tile, grid);
            // The text is read right after each getView, because the next call overwrites the
            // recycled view.
            tiles.add(((TextView) tile.findViewById(R.id.browse_text)).getText().toString());
        }
        assertEquals(Arrays.asList(activity.getString(R.string.images), activity.getString(R.string.videos),
                activity.getString(R.string.main_storage), activity.getString(R.string.camera),
                activity.getString(R.string.downloads), activity.getString(R.string.smb)), tiles);
        // After the loop, tile holds the last tile, the SMB one.
        assertEquals("SMB", tile.getTag());

        ShadowActivity shadow = shadowOf(activity);
        // Position 2 is the main storage tile. Without the read permission the tap only requests
        // it, and Robolectric records that request as a started ACTION_REQUEST_PERMISSIONS intent.
        tap(grid, 2);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
        assertEquals(BrowseActivity.CODE_FILE_PERMISSION, shadow.getLastRequestedPermission().requestCode);
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        assertArrayEquals(permissions, shadow.getLastRequestedPermission().requestedPermissions);
        // The grant is made in the shadow application and the result is delivered by hand, as the
        // system dialog would deliver it.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(BrowseActivity.CODE_FILE_PERMISSION, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent browse = shadow.getNextStartedActivity();
        assertEquals(FileBrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("file://" + Environment.getExternalStorageDirectory().getAbsolutePath(), browse.getStringExtra("PATH"));
        assertEquals(activity.getString(R.string.main_storage), browse.getStringExtra("TITLE"));

        // With the permission now held, the camera tile opens the browser at once, on the DCIM
        // folder and with no TITLE extra.
        tap(grid, 3);
        browse = shadow.getNextStartedActivity();
        assertEquals("file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), browse.getStringExtra("PATH"));
        assertFalse(browse.hasExtra("TITLE"));
    }

    static FileBrowserActivity browse(String path, String title) {
        Intent intent = new Intent(context(), FileBrowserActivity.class).putExtra("PATH", path).putExtra("TITLE", title);
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        listed(activity);
        return activity;
    }

    static void listed(FileBrowserActivity activity) {
        // Polls until taskDone reports the activity's listTask field as done.
        waitFor(() -> taskDone(activity, "listTask"));
    }

    static FileBrowserAdapter adapter(Activity activity) {
        return (FileBrowserAdapter) ((RecyclerView) activity.findViewById(R.id.files_list)).getAdapter();
    }

    static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        FileBrowserAdapter adapter = adapter(activity);
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getFileItem(i).name);
        return names;
    }

    static List<String> crumbs(Activity activity) {
        LinearLayout navBar = activity.findViewById(R.id.navBar);
        List<String> crumbs = new ArrayList<>();
        for (int i = 0; i < navBar.getChildCount(); i++) crumbs.add(((TextView) navBar.getChildAt(i)).getText().toString());
        return crumbs;
    }

    static String error(Activity activity) {
        // Callers compare the result with an error string, so null stands for no error being
        // shown.
        if (activity.findViewById(R.id.list_error_layout).getVisibility() != android.view.View.VISIBLE) return null;
        return ((TextView) activity.findViewById(R.id.list_error)).getText().toString();
    }

    @Test
    public void localFolderListingFilteringModesNavigationAndErrors() {
        File root = new File(Environment.getExternalStorageDirectory(), "root");
        // note.txt is made by the same png() call as the media files, yet it is left out of the
        // listing below.
        png(new File(root, "A/x.png"));
        new File(root, "b").mkdirs();
        png(new File(root, "z.png"));
        png(new File(root, "B.png"));
        png(new File(root, "c.mp4"));
        png(new File(root, "note.txt"));
        FileBrowserActivity activity = browse("file://" + root, "Root");
        // Names sort ignoring case: A, b, B.png, c.mp4, z.png. The root's only crumb is the title
        // passed in.
        assertEquals(Arrays.asList("A", "b", "B.png", "c.mp4", "z.png"), names(activity));
        assertEquals(Arrays.asList("Root"), crumbs(activity));

        shadowOf(activity).clickMenuItem(R.id.view_images);
        listed(activity);
        // Images mode keeps both folders and drops c.mp4; videos mode keeps the folders and c.mp4
        // only.
        assertEquals(Arrays.asList("A", "b", "B.png", "z.png"), names(activity));
        shadowOf(activity).clickMenuItem(R.id.view_videos);
        listed(activity);
        assertEquals(Arrays.asList("A", "b", "c.mp4"), names(activity));
        shadowOf(activity).clickMenuItem(R.id.view_both);
        listed(activity);

        RecyclerView list = activity.findViewById(R.id.files_list);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        // The view-type icon switches to a grid at once and stores large mode in
        // SlideshowSettings.
        activity.findViewById(R.id.view_type_icon).performClick();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(SlideshowSettings.getSingleton(context()).getUseLargeMode(false, false, false));

        // Position 0 is folder A. Entering it adds an A crumb, and tapping crumb 0 returns to
        // Root.
        activity.onFileItemClick(0, false, false);
        listed(activity);
        assertEquals(Arrays.asList("x.png"), names(activity));
        assertEquals(Arrays.asList("Root", "A"), crumbs(activity));
        activity.onNavBarClick(((LinearLayout) activity.findViewById(R.id.navBar)).getChildAt(0));
        listed(activity);
        assertEquals(Arrays.asList("Root"), crumbs(activity));
        // a folder whose listing is canceled is not entered; refresh below lists the folder shown
        activity.onFileItemClick(0, false, false);
        ((BackgroundTask<?>) field(activity, "listTask")).cancel();
        listed(activity);
        assertEquals(Arrays.asList("Root"), crumbs(activity));

        png(new File(root, "new.png"));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        listed(activity);
        // new.png appears only after the refresh, sorted between c.mp4 and z.png.
        assertEquals(Arrays.asList("A", "b", "B.png", "c.mp4", "new.png", "z.png"), names(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_check_all);
        // Check all counts folders too: 2 folders and 4 files make 6.
        assertEquals(6, adapter(activity).getSelectedItems().size());

        // Back retraces the folders visited (Root, A, Root), not the folder tree. From Root it
        // returns to A, the canceled entry adds no step, and the last back finishes the activity.
        activity.onBackPressed();
        listed(activity);
        assertEquals(Arrays.asList("Root", "A"), crumbs(activity));
        activity.onBackPressed();
        listed(activity);
        assertEquals(Arrays.asList("Root"), crumbs(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = browse("file://" + new File(root, "b"), null);
        // An empty folder, a folder holding only non-media files, and a missing folder each give
        // their own error text.
        assertEquals(activity.getString(R.string.error_dir_empty), error(activity));
        png(new File(root, "b/readme.txt"));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        listed(activity);
        assertEquals(activity.getString(R.string.error_dir_nomedia), error(activity));
        activity = browse("file://" + new File(root, "missing"), null);
        assertEquals(activity.getString(R.string.error_access_denied), error(activity));
    }
}
