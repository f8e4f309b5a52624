/*
 * Builds one folder preview bitmap for Glide from up to four of a folder's most recently modified
 * images or videos in the device's MediaStore. loadData routes bucket-id urls to loadData29 and
 * folder-path urls to loadDataPre29. Each of these fills a list through getBitmaps or
 * getBitmapsPre29, passes it to Utils.composeThumbnail, and reports either a failure or the
 * composed bitmap through the callback. cancel sets a volatile flag that the row loops poll, and
 * fires the CancellationSignal passed to loadThumbnail.
 */
package com.hm.randomslideshow;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.util.Size;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class ContentFolderDataFetcher implements DataFetcher<Bitmap> {

    /**
     * Edge, in pixels, of each square thumbnail requested from loadThumbnail, from the retriever
     * and from Utils.centerCrop.
     */
    private static final int THUMB_SIZE = 200;
    /**
     * Number of random pixels sampled by each blank-frame test.
     */
    private static final int EMPTY_RND_CHECKS = 50;
    /**
     * The row loops stop once the list holds this many bitmaps, so the rest of the cursor is not
     * read.
     */
    private static final int MAX_THUMBNAILS = 4;
    private final CancellationSignal cancellationSignal;
    private final String url;
    private final Context appContext;
    private final Random rnd;
    /**
     * May be written by cancel from a thread other than the loader, so volatile keeps the write
     * visible to the loops that poll it between rows.
     */
    private volatile boolean canceled;

    public ContentFolderDataFetcher(Context appContext, String url) {
        this.appContext = appContext;
        this.url = url;
        this.cancellationSignal = new CancellationSignal();
        this.rnd = new Random();
    }

    /**
     * Samples EMPTY_RND_CHECKS random pixels and treats the frame as black only if every sampled
     * channel is at most 0.3. Pixels are read within the bitmap's own width and height, which may
     * be less than THUMB_SIZE. Bitmap.getColor needs API 29, which only the bucket path reaches.
     */
    private boolean isBlackBitmap(Bitmap bitmap) {
        if (bitmap.getConfig() == Bitmap.Config.HARDWARE) {
            return false;
        }
        for (int i = 0; i < EMPTY_RND_CHECKS; i++) {
            int x = rnd.nextInt(bitmap.getWidth());
            int y = rnd.nextInt(bitmap.getHeight());
            Color color = bitmap.getColor(x, y);
            float red = color.red();
            float green = color.green();
            float blue = color.blue();
            if ((red > 0.3) || (green > 0.3) || (blue > 0.3)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works like isBlackBitmap: the frame counts as white only if every channel of every sampled
     * pixel is at least 0.7, and one darker channel returns false at once. Hardware bitmaps are
     * not sampled and never count as white.
     */
    private boolean isWhiteBitmap(Bitmap bitmap) {
        if (bitmap.getConfig() == Bitmap.Config.HARDWARE) {
            return false;
        }
        for (int i = 0; i < EMPTY_RND_CHECKS; i++) {
            int x = rnd.nextInt(bitmap.getWidth());
            int y = rnd.nextInt(bitmap.getHeight());
            Color color = bitmap.getColor(x, y);
            float red = color.red();
            float green = color.green();
            float blue = color.blue();
            if ((red < 0.7) || (green < 0.7) || (blue < 0.7)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A time of -1 leaves the retriever to choose the frame, and OPTION_PREVIOUS_SYNC selects a
     * sync frame. On API 27 and later the frame is scaled to fit THUMB_SIZE; below that it comes
     * back at full size. Any failure, including setDataSource on an unreadable item, yields null,
     * so the caller skips that row. When uri is non-null it is used and filePath is ignored.
     */
    private Bitmap getBitmapFromRetriever(MediaMetadataRetriever retriever, Uri uri, String filePath) {
        Bitmap bitmap = null;
        try {
            if (uri == null) {
                retriever.setDataSource(filePath);
            } else {
                retriever.setDataSource(appContext, uri);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                bitmap = retriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC, THUMB_SIZE, THUMB_SIZE);
            } else {
                bitmap = retriever.getFrameAtTime(-1);
            }
        } catch (Exception ignored) {
        }
        return bitmap;
    }

    /**
     * Fills list from the rows of one MediaStore bucket, newest DATE_MODIFIED first. It stops at
     * MAX_THUMBNAILS, on cancellation, or at the end of the cursor. The list belongs to the
     * caller, so a second call appends to whatever the first left. For videos, useRetriever false
     * uses ContentResolver.loadThumbnail and true decodes one frame per row with a single reused
     * MediaMetadataRetriever; images always use loadThumbnail.
     */
    private void getBitmaps(ArrayList<Bitmap> list, Uri mediaUri, String idName, String bucketIdName, String dateModifiedName, int selectedFolderBucketId, boolean useRetriever) {
        String[] projection = new String[]{
                idName
        };
        String selection = bucketIdName + " = ?";
        String[] selectionArgs = new String[]{
                String.valueOf(selectedFolderBucketId)
        };
        String sortOrder = dateModifiedName + " DESC";
        // Only the url prefix decides image or video; the caller supplies the matching collection
        // Uri.
        boolean isVideo = url.startsWith("vid");
        // Video thumbnails from loadThumbnail() may come back blank, so they are checked;
        // on a retry frames are taken from a retriever instead.
        boolean mustCheckEmptyImages = isVideo && !useRetriever;
        Size thumbSize = new Size(THUMB_SIZE, THUMB_SIZE);
        MediaMetadataRetriever mmr = null;
        ContentResolver resolver = null;
        Cursor cursor = null;
        try {
            resolver = appContext.getContentResolver();
            cursor = resolver.query(mediaUri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(idName);
                // Only kept bitmaps count toward the limit, so rejected or failed rows let the
                // loop read further rows.
                while (!canceled && cursor.moveToNext() && list.size() < MAX_THUMBNAILS) {
                    long id = cursor.getLong(columnIndex);
                    Uri contentUri = ContentUris.withAppendedId(mediaUri, id);
                    Bitmap bitmap;
                    if (isVideo && useRetriever) {
                        if (mmr == null) {
                            mmr = new MediaMetadataRetriever();
                        }
                        bitmap = getBitmapFromRetriever(mmr, contentUri, null);
                    } else {
                        try {
                            bitmap = resolver.loadThumbnail(contentUri, thumbSize, cancellationSignal);
                        } catch (IOException ex) {
                            // An item that cannot be thumbnailed is skipped, not the rest.
                            bitmap = null;
                        }
                    }
                    // A cancel that lands during the slow decode drops that bitmap and leaves the
                    // loop immediately.
                    if (canceled) {
                        break;
                    }
                    // A video thumbnail from the first pass is kept only if it is neither
                    // near-black nor near-white. On the retriever pass, and for images, any
                    // non-null bitmap is kept.
                    if ((bitmap != null) && (!mustCheckEmptyImages || !(isBlackBitmap(bitmap) || isWhiteBitmap(bitmap)))) {
                        list.add(bitmap);
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failed fetch inside the loop skips the close above.
            if (cursor != null) {
                cursor.close();
            }
        }
        // The retriever is created lazily on the first video row and released once after the loop,
        // also after an exception; a failure while releasing is ignored.
        if (mmr != null) {
            try {
                mmr.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Without a bucket filter, the query returns every row of the collection, newest first, and
     * the folder match is done here on the DATA file path. Videos always go through the retriever.
     * Images are decoded at full size and then passed to Utils.centerCrop with THUMB_SIZE.
     */
    private void getBitmapsPre29(ArrayList<Bitmap> list, Uri mediaUri, String idName, String dataName, String dateModifiedName, String selectedFolderPath) {
        String[] projection = new String[]{
                idName, dataName
        };
        String sortOrder = dateModifiedName + " DESC";
        boolean useRetriever = url.startsWith("vid");
        MediaMetadataRetriever mmr = null;
        Cursor cursor = null;
        try {
            cursor = appContext.getContentResolver().query(mediaUri, projection, null, null, sortOrder);
            if (cursor != null) {
                int idColumnIndex = cursor.getColumnIndexOrThrow(idName);
                int dataColumnIndex = cursor.getColumnIndexOrThrow(dataName);
                while (!canceled && cursor.moveToNext() && list.size() < MAX_THUMBNAILS) {
                    long id = cursor.getLong(idColumnIndex);
                    String dataColumnValue = cursor.getString(dataColumnIndex);
                    // A row matches only when its parent path equals selectedFolderPath exactly.
                    // For /a/b/c.jpg the text before the last '/' is /a/b, so files in subfolders
                    // of /a/b do not match, and a path without '/' never matches.
                    int last_delimiter_index = dataColumnValue.lastIndexOf('/');
                    if ((last_delimiter_index >= 0) && (dataColumnValue.substring(0, last_delimiter_index).equals(selectedFolderPath))) {
                        Uri contentUri = ContentUris.withAppendedId(mediaUri, id);
                        Bitmap bitmap;
                        if (useRetriever) {
                            if (mmr == null) {
                                mmr = new MediaMetadataRetriever();
                            }
                            bitmap = getBitmapFromRetriever(mmr, contentUri, dataColumnValue);
                        } else {
                            bitmap = BitmapFactory.decodeFile(dataColumnValue);
                            if (bitmap != null) {
                                bitmap = Utils.centerCrop(bitmap, THUMB_SIZE, THUMB_SIZE);
                            }
                        }
                        if (canceled) {
                            break;
                        }
                        if (bitmap != null) {
                            list.add(bitmap);
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failed fetch inside the loop skips the close above.
            if (cursor != null) {
                cursor.close();
            }
        }
        if (mmr != null) {
            try {
                mmr.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void loadData29(@NonNull DataCallback<? super Bitmap> callback) {
        String idString = url.substring(11);
        int delimiterIndex = idString.indexOf(':');
        int selectedFolderBucketId = -1;
        if (delimiterIndex >= 0) {
            try {
                selectedFolderBucketId = Integer.parseInt(idString.substring(0, delimiterIndex));
            } catch (NumberFormatException e) {
                callback.onLoadFailed(e);
                return;
            }
        }
        ArrayList<Bitmap> list = new ArrayList<>();
        if (url.startsWith("img://")) {
            getBitmaps(list, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID, MediaStore.MediaColumns.BUCKET_ID,
                    MediaStore.MediaColumns.DATE_MODIFIED, selectedFolderBucketId, false);
        } else if (url.startsWith("vid://")) {
            getBitmaps(list, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID, MediaStore.MediaColumns.BUCKET_ID,
                    MediaStore.MediaColumns.DATE_MODIFIED, selectedFolderBucketId, false);
            // The second video pass runs only when the thumbnail pass kept nothing, for example
            // when every thumbnail was blank or failed. It reads retriever frames with no blank
            // check.
            if ((list.size() == 0) && !canceled) {
                getBitmaps(list, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID, MediaStore.MediaColumns.BUCKET_ID,
                        MediaStore.MediaColumns.DATE_MODIFIED, selectedFolderBucketId, true);
            }
        } else {
            callback.onLoadFailed(new Exception("Unexpected situation."));
            return;
        }
        // Cancellation is tested before emptiness, so a stopped load reports as cancelled rather
        // than as having no thumbnails.
        if (canceled) {
            callback.onLoadFailed(new Exception("Cancelled"));
            return;
        }
        if (list.size() == 0) {
            callback.onLoadFailed(new Exception("No thumbnails!"));
            return;
        }
        // composeThumbnail receives between one and MAX_THUMBNAILS bitmaps; a null result is
        // reported as a failure.
        Bitmap bitmap = Utils.composeThumbnail(list);
        if (bitmap == null) {
            callback.onLoadFailed(new Exception("Cannot compose thumbnail."));
            return;
        }
        callback.onDataReady(bitmap);
    }

    private void loadDataPre29(@NonNull DataCallback<? super Bitmap> callback) {
        if (url.charAt(10) != 'D') {
            callback.onLoadFailed(new Exception("Unexpected situation."));
            return;
        }
        String selectedFolderPath = url.substring(11);
        ArrayList<Bitmap> list = new ArrayList<>();
        if (url.startsWith("img://")) {
            getBitmapsPre29(list, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID, MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DATE_MODIFIED, selectedFolderPath);
        } else if (url.startsWith("vid://")) {
            getBitmapsPre29(list, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID, MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DATE_MODIFIED, selectedFolderPath);
        } else {
            callback.onLoadFailed(new Exception("Unexpected situation."));
            return;
        }
        if (canceled) {
            callback.onLoadFailed(new Exception("Cancelled"));
            return;
        }
        if (list.size() == 0) {
            callback.onLoadFailed(new Exception("No thumbnails!"));
            return;
        }
        Bitmap bitmap = Utils.composeThumbnail(list);
        if (bitmap == null) {
            callback.onLoadFailed(new Exception("Cannot compose thumbnail."));
            return;
        }
        callback.onDataReady(bitmap);
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {
        if (url.charAt(10) == 'B') {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                callback.onLoadFailed(new Exception("This shouldn't have called on api < 29."));
                return;
            }
            loadData29(callback);
        } else {
            loadDataPre29(callback);
        }
    }

    /**
     * Delegates to cancel, so the flag and the signal are also set when Glide cleans up; the
     * fetcher holds nothing else between loads.
     */
    @Override
    public void cleanup() {
        cancel();
    }

    @Override
    public void cancel() {
        canceled = true;
        // The flag stops the row loops at their next check, while the signal interrupts a
        // loadThumbnail call that is already under way.
        cancellationSignal.cancel();
    }

    @NonNull
    @Override
    public Class<Bitmap> getDataClass() {
        return Bitmap.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        // Every bitmap is decoded from the device's own MediaStore items or files.
        return DataSource.LOCAL;
    }
}
