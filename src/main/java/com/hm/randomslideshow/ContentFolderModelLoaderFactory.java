/*
 * Glide factory that hands out ContentFolderModelLoader instances sharing one application context;
 * the multi-factory is not used because the loader delegates to no other loader.
 */
package com.hm.randomslideshow;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class ContentFolderModelLoaderFactory implements ModelLoaderFactory<String, Bitmap> {

    private final Context appContext;

    public ContentFolderModelLoaderFactory(Context appCtx){
        this.appContext = appCtx;
    }

    @NonNull
    @Override
    public ModelLoader<String, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
        return new ContentFolderModelLoader(appContext);
    }

    /**
     * The loaders hold no resources, so there is nothing to release.
     */
    @Override
    public void teardown() {

    }
}
