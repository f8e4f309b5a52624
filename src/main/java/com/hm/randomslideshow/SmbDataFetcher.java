package com.hm.randomslideshow;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A DataFetcher that loads its data from an InputStream associated with a SMB path.
 */
public class SmbDataFetcher implements DataFetcher<InputStream> {
    // The application context
    private final Context appContext;
    // The SMB path to load
    private final String url;
    // The stream associated with the path
    private InputStream stream;

    /**
     * Only stores the path; nothing is opened until loadData.
     */
    SmbDataFetcher(Context appContext, String url) {
        this.appContext = appContext;
        this.url = url;
    }

    @Override
    public void loadData(Priority priority, final DataCallback<? super InputStream> callback) {
        try {
            SmbFileSystem fs = SmbFileSystem.getSingleton(appContext);
            AtomicLong sizeAtomic = new AtomicLong();
            // The size that readFile reports through sizeAtomic is not used by this fetcher.
            stream = fs.readFile(url, sizeAtomic);
            // The stream is kept in a field so that cleanup can close it after Glide has consumed
            // it.
            callback.onDataReady(stream);
        } catch (SmbFileSystem.SmbFsException e) {
            Utils.Log("SmbFsException: " + e.getError());
            // Every failure is passed to onLoadFailed, so no exception escapes loadData.
            callback.onLoadFailed(e);
        } catch (Exception e) {
            Utils.Log("Generic exception: " + e.toString());
            callback.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {
        // Safely close the stream if open
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * An in-progress readFile is not interrupted; its stream is closed in cleanup.
     */
    @Override
    public void cancel() {
        // nothing to cancel
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    // data comes from a remote SMB share
    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }
}
