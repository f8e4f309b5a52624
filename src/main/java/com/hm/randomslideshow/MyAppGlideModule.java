/*
 * Registers the app's model loaders and bitmap encoder with Glide, and turns off manifest-based
 * module discovery so only this annotated module is used.
 */
package com.hm.randomslideshow;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

@GlideModule
public class MyAppGlideModule extends AppGlideModule
{
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry)
    {
        // prepend puts each entry ahead of earlier ones, so for String to Bitmap the
        // content-folder factory is tried before the SMB video factory.
        registry.prepend(String.class, InputStream.class, new SmbModelLoaderFactory(context));
        registry.prepend(String.class, Bitmap.class, new SmbVideoLoaderFactory(context));
        registry.prepend(String.class, Bitmap.class, new ContentFolderModelLoaderFactory(context));
        registry.prepend(Bitmap.class, new MyBitmapEncoder());
    }

    @Override
    public boolean isManifestParsingEnabled() {return false;}
}
