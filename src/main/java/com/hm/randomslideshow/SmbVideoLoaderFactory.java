/*
 * Serves as Glide's factory for loaders that turn String models into Bitmaps. Each build call
 * creates a new SmbVideoModelLoader bound to the stored application context, and teardown has
 * nothing to release.
 */
package com.hm.randomslideshow;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class SmbVideoLoaderFactory implements ModelLoaderFactory<String, Bitmap> {
    private final Context appContext;

    SmbVideoLoaderFactory(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public ModelLoader<String, Bitmap> build(MultiModelLoaderFactory multiFactory) {
        return new SmbVideoModelLoader(appContext);
    }

    @Override
    public void teardown() {

    }
}
