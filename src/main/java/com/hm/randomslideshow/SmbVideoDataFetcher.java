/*
 * Makes a thumbnail bitmap for an SMB video for Glide. loadData attaches an
 * SmbMediaRetrieverSource to a MediaMetadataRetriever and takes one frame. If no frame comes back,
 * the bitmap of the ic_video drawable is used instead. cancel and cleanup both run clearInternal,
 * which stops the source and releases the retriever on another thread.
 */
package com.hm.randomslideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

public class SmbVideoDataFetcher implements DataFetcher<Bitmap> {

    /**
     * Target width and height in dp; converted to pixels for each device.
     */
    private static final float FRAME_DP_SIZE = 120.0f;

    private final Context appContext;
    private final String url;

    private MediaMetadataRetriever retriever;
    private SmbMediaRetrieverSource source;
    private boolean canceled;
    private Thread cancelThread;

    SmbVideoDataFetcher(Context ctx, String file) {
        appContext = ctx;
        url = file;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {
        Bitmap bitmap = null;
        try {
            retriever = new MediaMetadataRetriever();
            source = new SmbMediaRetrieverSource(appContext, url);
            retriever.setDataSource(source);
            int frameSize = (int) Utils.dpToPixels(appContext, FRAME_DP_SIZE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // A time of -1 lets the retriever choose the frame, and the result is scaled to
                // fit a frameSize square. This call exists from API 27, so older devices get the
                // full-size frame.
                bitmap = retriever.getScaledFrameAtTime(-1, 0, frameSize, frameSize);
            } else {
                bitmap = retriever.getFrameAtTime();
            }

            // Only a BitmapDrawable can supply the fallback; any other drawable type leaves bitmap
            // null, and the load is reported as failed.
            if (bitmap == null && !canceled) {
                Drawable d = ContextCompat.getDrawable(appContext, R.drawable.ic_video);
                if (d instanceof BitmapDrawable) {
                    try {
                        BitmapDrawable bd = (BitmapDrawable) d;
                        if (bd.getBitmap() != null) {
                            bitmap = bd.getBitmap();
                        }
                    } catch (Exception szex) {
                    }
                }
            }
        } catch (Exception ex) {
            callback.onLoadFailed(ex);
            return;
        }
        if (bitmap != null)
            callback.onDataReady(bitmap);
        else
            callback.onLoadFailed(new Exception("Failed to retrieve bitmap-"));
    }

    @Override
    public void cleanup() {
        clearInternal();
    }

    @Override
    public void cancel() {
        canceled = true;
        clearInternal();
    }

    /**
     * Cancelling the source makes pending readAt calls throw, which lets a blocked retriever
     * return. release runs on its own thread, and only one such thread is started while an earlier
     * one is still alive.
     */
    private void clearInternal() {
        if (source != null) {
            source.cancel();
            source = null;
        }
        if (retriever != null) {
            // release the retriever on a background thread
            if (cancelThread == null || !cancelThread.isAlive()) {
                cancelThread = new Thread(() -> {
                    if (retriever == null) return;
                    try {
                        retriever.release();
                    } catch (Exception ige) {
                        ige.printStackTrace();
                    } finally {
                        retriever = null;
                    }
                });
                cancelThread.start();
            }
        }
    }

    @Override
    public @NonNull Class<Bitmap> getDataClass() {
        return Bitmap.class;
    }

    @Override
    public @NonNull DataSource getDataSource() {
        return DataSource.REMOTE;
    }
}
