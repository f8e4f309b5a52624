/*
 * Tests the media library tiles against a stub MediaStore provider over files in external storage.
 * The images tile lists buckets, then each bucket's images by name as MediaStore content URIs. The
 * videos tile lists the video bucket, and a bucket's preview bitmap is composed from its
 * thumbnails. A checked bucket becomes a slideshow of its item URIs, which PictureActivity then
 * shows. setUp writes the files, registers the provider and grants READ_EXTERNAL_STORAGE so the
 * tiles can list.
 */
package com.hm.randomslideshow;

import static com.hm.randomslideshow.BrowseTest.*;
import static com.hm.randomslideshow.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.bumptech.glide.Glide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import stubs.MediaStoreProvider;

/**
 * The media library's images and videos tiles, and its slideshows and pictures. Folder previews
 * decode thumbnails with ImageDecoder, which only Robolectric's native graphics carry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaLibraryTest {

    @Before
    public void setUp() {
        newProcess();
        File storage = Environment.getExternalStorageDirectory();
        // Written in the order d, b, a, c, so the sorted listing shows sorting by name and not by
        // order of writing.
        for (String name : new String[]{"d.png", "b.png", "a.png", "c.png"}) png(new File(storage, "DCIM/Camera/" + name));
        png(new File(storage, "Pictures/Trips/x.png"));
        VideoTest.clip(new File(storage, "Movies/Clips/clip.mp4"));
        MediaStoreProvider.register(context(), storage);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Taps the browse tile at the position, then builds FileBrowserActivity from the intent it
     * started. It waits for the first listing before returning.
     */
    private static FileBrowserActivity openTile(int position) {
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        tap(browse.findViewById(R.id.browse_grid), position);
        Intent intent = shadowOf(browse).getNextStartedActivity();
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        listed(activity);
        return activity;
    }

    @Test
    public void theImagesTileListsBucketsThenTheirImagesByName() {
        FileBrowserActivity activity = openTile(0);
        assertEquals(Arrays.asList("Camera", "Trips"), names(activity));
        assertEquals(Arrays.asList(activity.getString(R.string.images)), crumbs(activity));
        activity.onFileItemClick(0, false, false);
        listed(activity);
        assertEquals(Arrays.asList("a.png", "b.png", "c.png", "d.png"), names(activity));
        assertEquals(Arrays.asList(activity.getString(R.string.images), "Camera"), crumbs(activity));
        // Items are content URIs under the images collection URI, not file paths.
        assertTrue(adapter(activity).getFileItem(0).path.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void theVideosTileListsBucketsThenTheirVideos() {
        FileBrowserActivity activity = openTile(1);
        assertEquals(Arrays.asList("Clips"), names(activity));
        activity.onFileItemClick(0, false, false);
        listed(activity);
        assertEquals(Arrays.asList("clip.mp4"), names(activity));
    }

    @Test
    public void aFolderPreviewIsComposedFromItsThumbnails() throws Exception {
        FileBrowserActivity activity = openTile(0);
        String camera = adapter(activity).getFileItem(0).path;
        // Glide's submit().get() must not run on the main thread, so the load runs on its own
        // thread and this thread waits for its result.
        Bitmap preview = Executors.newSingleThreadExecutor().submit(
                () -> Glide.with(context()).asBitmap().load(camera).submit().get()).get();
        // four 40x30 thumbnails in a square of two by two
        assertEquals(80, preview.getWidth());
        assertEquals(60, preview.getHeight());
    }

    @Test
    public void aCheckedBucketMakesASlideshowOfItsUrisThatPlays() {
        slideshowDir();
        FileBrowserActivity activity = openTile(0);
        List<String> uris = new ArrayList<>();
        activity.onFileItemClick(0, false, false);
        listed(activity);
        // The four item URIs are collected in listed order before going back to the buckets.
        for (int i = 0; i < 4; i++) uris.add(adapter(activity).getFileItem(i).path);
        activity.onBackPressed();
        listed(activity);

        CreateTest.create(activity, "camera", false, true, "Camera");
        // The slideshow keeps the bucket's URIs in the same order, both active and as saved.
        assertEquals(uris, Slideshow.getActive().getExpandedFiles());
        assertEquals(uris, load("camera").getExpandedFiles());
        PictureActivity picture = Robolectric.buildActivity(PictureActivity.class).setup().get();
        PlayTest.shows(picture, 0);
    }
}
