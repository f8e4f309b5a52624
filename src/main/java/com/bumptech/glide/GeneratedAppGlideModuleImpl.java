/*
 * Passes every module call Glide makes straight to one MyAppGlideModule, created once per
 * instance. It fills in the two things that module does not provide: an empty set of excluded
 * modules and a factory that builds the app's own RequestManager type.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.hm.randomslideshow.GlideRequests;
import com.hm.randomslideshow.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The class Glide looks up by name at its start: it hands Glide the app's MyAppGlideModule, so
 * that its loaders and encoder are registered, and has Glide.with() build GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * Receives each applyOptions, registerComponents and isManifestParsingEnabled call. It is
     * assigned in the constructor, so it is never null.
     */
    private final MyAppGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new MyAppGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // Empty, so Glide drops none of the module classes that manifest parsing finds.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                    @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                // Each RequestManager that Glide builds, as for Glide.with(), is a GlideRequests
                // made from the same four arguments.
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}
