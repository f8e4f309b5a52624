package com.hm.randomslideshow;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

public class SmbVideoModelLoader implements ModelLoader<String, Bitmap> {
    private final Context appContext;

    SmbVideoModelLoader(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public LoadData<Bitmap> buildLoadData(String model, int width, int height, Options options) {
        // The cache key is the path alone, so requests for the same path at any size share one
        // cached entry.
        return new LoadData<Bitmap>(new ObjectKey(model), new SmbVideoDataFetcher(appContext, model));
    }

    @Override
    public boolean handles(String model) {
        return model.length() > 0 && model.startsWith("smb://") && Utils.isVideo(model);
    }
}
