package com.hm.randomslideshow;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

public class SmbModelLoader implements ModelLoader<String, InputStream>  {

    private final Context appContext;

    SmbModelLoader(Context ctx) {
        appContext = ctx;
    }

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull String url, int width, int height,
                                               @NonNull Options options) {
        // The URL is the cache key, so the same path reuses the cached result.
        return new LoadData<>(new ObjectKey(url), new SmbDataFetcher(appContext, url));
    }

    @Override
    public boolean handles(@NonNull String smbUrl) {
        return smbUrl.startsWith("smb://");
    }
}
