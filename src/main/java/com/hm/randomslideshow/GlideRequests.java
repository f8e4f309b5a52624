/*
 * Narrows the return types of Glide's request manager so that callers of this app get GlideRequest
 * and GlideRequests objects back. Each typed factory and load method calls the base implementation
 * and casts the result. The casts hold because the base class builds every request through as(),
 * which is overridden here to construct a GlideRequest. Default options that are stored on this
 * manager are always kept as GlideOptions, so later requests see the extended option type.
 */
package com.hm.randomslideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager
{
    /**
     * Passes everything to RequestManager unchanged, so the lifecycle and tree node still control
     * when requests pause, resume and clear.
     */
    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context)
    {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Single factory for typed requests; asBitmap, asGif, asDrawable, asFile, downloadOnly and
     * every load overload reach this through the base class, which is what makes their casts below
     * valid.
     */
    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass)
    {
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    /**
     * Merges the options into the manager's defaults and returns this same manager so calls can be
     * chained.
     */
    @NonNull
    @Override
    @CheckResult
    public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions)
    {
        return (GlideRequests)super.applyDefaultRequestOptions(requestOptions);
    }

    /**
     * Replaces the defaults rather than merging them; the stored value still passes through
     * setRequestOptions, so it ends up as GlideOptions.
     */
    @NonNull
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions requestOptions)
    {
        return (GlideRequests)super.setDefaultRequestOptions(requestOptions);
    }

    @NonNull
    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> listener)
    {
        return (GlideRequests)super.addDefaultRequestListener(listener);
    }

    /**
     * The base builds this through as(Bitmap.class) and then applies bitmap decoding, so the
     * object is a GlideRequest.
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Bitmap> asBitmap()
    {
        return (GlideRequest<Bitmap>)super.asBitmap();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<GifDrawable> asGif()
    {
        return (GlideRequest<GifDrawable>)super.asGif();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> asDrawable()
    {
        return (GlideRequest<Drawable>)super.asDrawable();
    }

    /**
     * Each load overload starts from asDrawable() and sets the model, so the result is a
     * GlideRequest of Drawable whatever the model type.
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap)
    {
        return (GlideRequest<Drawable>)super.load(bitmap);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable Drawable drawable)
    {
        return (GlideRequest<Drawable>)super.load(drawable);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable String string)
    {
        return (GlideRequest<Drawable>)super.load(string);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable Uri uri)
    {
        return (GlideRequest<Drawable>)super.load(uri);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable File file)
    {
        return (GlideRequest<Drawable>)super.load(file);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@RawRes @DrawableRes @Nullable Integer resourceId)
    {
        return (GlideRequest<Drawable>)super.load(resourceId);
    }

    @Deprecated
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable URL url)
    {
        return (GlideRequest<Drawable>)super.load(url);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable byte[] model)
    {
        return (GlideRequest<Drawable>)super.load(model);
    }

    /**
     * Catch-all for model types with no dedicated overload; the models that the registered loaders
     * accept, such as the app's String paths, resolve through the same call.
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable Object model)
    {
        return (GlideRequest<Drawable>)super.load(model);
    }

    /**
     * Produces a request for the cached source file rather than a decoded image, again through
     * as(File.class).
     */
    @NonNull
    @Override
    @CheckResult
    public GlideRequest<File> downloadOnly()
    {
        return (GlideRequest<File>)super.downloadOnly();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<File> download(@Nullable Object model)
    {
        return (GlideRequest<File>)super.download(model);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<File> asFile()
    {
        return (GlideRequest<File>)super.asFile();
    }

    /**
     * Called by the base whenever defaults are set or applied. It stores GlideOptions unchanged
     * and copies plain RequestOptions into a new GlideOptions, so the stored defaults keep the
     * subclass type.
     */
    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet)
    {
        if(toSet instanceof GlideOptions)
        {
            super.setRequestOptions(toSet);
        }
        else
        {
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
}
