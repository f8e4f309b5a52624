package com.hm.randomslideshow;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Options;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes Bitmap data, such as the SMB video frames of SmbVideoDataFetcher, to Glide's disk cache:
 * PNG where the bitmap has transparency, JPEG otherwise, so that Glide decodes it from there again.
 */
public class MyBitmapEncoder implements Encoder<Bitmap> {
    private static final int JPEG_QUALITY = 90;

    @Override
    public boolean encode(@NonNull Bitmap data, @NonNull File file, @NonNull Options options) {
        Bitmap.CompressFormat format = data.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            return data.compress(format, JPEG_QUALITY, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
