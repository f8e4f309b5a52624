/*
 * Tests that a removable storage volume appears as a browse tile, that tapping the tile asks the
 * system folder picker for a document tree, and that the tree it returns can be listed, entered,
 * left, made into a slideshow and played in PictureActivity. setUp writes the volume's files under
 * the cache directory. It then registers two things under the same fsUuid: the volume with the
 * shadowed StorageManager, and a stub documents provider. The test builds the picker's tree URI
 * from that same fsUuid.
 */
package com.hm.randomslideshow;

import static com.hm.randomslideshow.BrowseTest.*;
import static com.hm.randomslideshow.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.Arrays;

import stubs.ExternalStorageDocumentsProvider;

/** A removable volume, chosen through the system folder picker, browsed as a document tree. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTreeTest {
    /**
     * The volume's fsUuid. It is also the prefix of the root document id in the tree and document
     * URIs asserted below, so all three must agree.
     */
    private static final String VOLUME = "1234-5678";
    private File usb;

    @Before
    public void setUp() {
        newProcess();
        usb = new File(context().getCacheDir(), "usb");
        png(new File(usb, "a.png"));
        png(new File(usb, "sub/b.png"));
        // Written by png like the pictures, yet the listing expected below leaves it out.
        png(new File(usb, "notes.txt"));
        VideoTest.clip(new File(usb, "clip.mp4"));
        // A mounted, removable, non-primary volume whose root is the usb folder. Its label "USB
        // drive" is the text the browse tile is expected to show.
        shadowOf(context().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("usb", usb, "USB drive", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setFsUuid(VOLUME).setIsRemovable(true).setIsPrimary(false).build());
        // Serves the usb folder through the stub provider under the VOLUME root, so the tree URI
        // below resolves to these files.
        ExternalStorageDocumentsProvider.register(context(), VOLUME, usb);
    }

    @Test
    public void theVolumeTileAsksThePickerAndItsTreeIsBrowsedAndPlayed() {
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        GridView grid = browse.findViewById(R.id.browse_grid);
        // The volume's tile is expected at position 5 of the 7 tiles.
        assertEquals(7, grid.getAdapter().getCount());
        assertEquals("USB drive", ((TextView) grid.getAdapter().getView(5, null, grid).findViewById(R.id.browse_text)).getText().toString());
        tap(grid, 5);
        ShadowActivity.IntentForResult picker = shadowOf(browse).getNextStartedActivityForResult();
        assertEquals(BrowseActivity.CODE_EXTERNAL_DEVICE_PERMISSION, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());

        // The tree URI the picker hands back: the stub authority with the root document id, VOLUME
        // followed by a colon.
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocumentsProvider.AUTHORITY, VOLUME + ":");
        shadowOf(browse).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        Intent opened = shadowOf(browse).getNextStartedActivity();
        // The opened browser gets the tree URI as a string in PATH and the volume label in TITLE.
        assertEquals("content://" + ExternalStorageDocumentsProvider.AUTHORITY + "/tree/" + VOLUME + ":", opened.getStringExtra("PATH"));
        assertEquals("USB drive", opened.getStringExtra("TITLE"));

        FileBrowserActivity files = Robolectric.buildActivity(FileBrowserActivity.class, opened).setup().get();
        listed(files);
        // The folder sub comes before a.png, though a.png sorts first by name.
        assertEquals(Arrays.asList("sub", "a.png", "clip.mp4"), names(files));
        files.onFileItemClick(0, false, false);
        listed(files);
        assertEquals(Arrays.asList("b.png"), names(files));
        files.onBackPressed();
        listed(files);

        slideshowDir();
        // The expanded entry is a document URI nested under the tree URI, not a plain file path.
        CreateTest.create(files, "usb", false, true, "a.png");
        assertEquals(Arrays.asList("content://" + ExternalStorageDocumentsProvider.AUTHORITY + "/tree/" + VOLUME + ":/document/" + VOLUME + ":a.png"),
                Slideshow.getActive().getExpandedFiles());
        PictureActivity picture = Robolectric.buildActivity(PictureActivity.class).setup().get();
        PlayTest.shows(picture, 0);
    }
}
