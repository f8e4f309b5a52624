package com.hm.randomslideshow;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

/**
 * Each call creates a new SmbDataSource, always for the single URL given at construction.
 */
public class SmbDataSourceFactory implements DataSource.Factory {
    // The application context
    private final Context appContext;
    // The uri of the resource to create a DataSource for
    private final String url;

    SmbDataSourceFactory(Context c, String url) {
        this.appContext = c;
        this.url = url;
    }

    @Override
    public DataSource createDataSource() {
        // Only the URI is taken from this DataSpec; position and length come from the DataSpec
        // passed to open.
        DataSpec dataSpec = new DataSpec(Uri.parse(url));
        return new SmbDataSource(appContext, dataSpec);
    }
}
