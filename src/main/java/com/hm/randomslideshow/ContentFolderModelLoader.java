package com.hm.randomslideshow;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

public class ContentFolderModelLoader implements ModelLoader<String, Bitmap> {

    private final Context appContext;

    public ContentFolderModelLoader(Context appCtx) {
        this.appContext = appCtx;
    }

    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull String model, int width, int height, @NonNull Options options) {
        // The model string is the cache key, so identical urls share a result; the requested width
        // and height are not used.
        return new LoadData<>(new ObjectKey(model), new ContentFolderDataFetcher(appContext, model));
    }

    @Override
    public boolean handles(@NonNull String model) {
        // A length above eleven guarantees a type character at index 10 and a non-empty tail for
        // the fetcher to parse.
        return (model.length() > 11) && (model.startsWith("img://img/") || model.startsWith("vid://vid/"));
    }
}
