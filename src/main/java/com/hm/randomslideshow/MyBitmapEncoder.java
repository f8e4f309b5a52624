package com.hm.randomslideshow;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes decoded bitmaps to Glide's disk cache: PNG where the bitmap has transparency, JPEG
 * otherwise.
 */
public class MyBitmapEncoder implements ResourceEncoder<Bitmap> {
    private static final int JPEG_QUALITY = 90;

    @Override
    public boolean encode(@NonNull Resource<Bitmap> data, @NonNull File file, @NonNull Options options) {
        Bitmap bitmap = data.get();
        Bitmap.CompressFormat format = bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, JPEG_QUALITY, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @NonNull
    @Override
    public EncodeStrategy getEncodeStrategy(@NonNull Options options) {
        return EncodeStrategy.TRANSFORMED;
    }
}
