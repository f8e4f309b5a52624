/*
 * Glide factory that builds an SmbModelLoader bound to the Context given at construction. It holds
 * nothing else, so teardown has nothing to release.
 */
package com.hm.randomslideshow;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

public class SmbModelLoaderFactory implements ModelLoaderFactory<String, InputStream> {

    private final Context appContext;
    public SmbModelLoaderFactory(Context ctx) {
        appContext = ctx;
    }

    @Override
    public ModelLoader<String, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
        return new SmbModelLoader(appContext);
    }

    @Override
    public void teardown() {
    }
}
