package com.hm.randomslideshow;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.hierynomus.smbj.common.SMBRuntimeException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * DataSource that allows videos to be read directly from SMB paths.
 */
public class SmbDataSource extends BaseDataSource {
    // The application's context
    private final Context appContext;
    // The uri of the resource being fetched
    private final Uri uri;
    // The stream open for the uri
    private InputStream stream;
    // How many bytes remaining
    private long remaining;
    // Whether open reported a started transfer that close has not ended yet
    private boolean opened;

    /**
     * Default constructor.
     * @param c - app context
     * @param dataSpec - dataspec, including uri specified
     */
    protected SmbDataSource(Context c, DataSpec dataSpec) {
        // true marks this source as a network source for transfer listeners.
        super(true);
        this.appContext = c;
        // The URI is fixed here; open reads only position and length from its own DataSpec.
        this.uri = dataSpec.uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // open the stream, skip to the specified position, and set remaining to the specified length
        SmbFileSystem fs = SmbFileSystem.getSingleton(appContext);
        AtomicLong sizeAtomic = new AtomicLong();
        transferInitializing(dataSpec);
        try {
            stream = fs.readFile(uri.toString(), sizeAtomic);
            // A skip shorter than requested is treated as a position past the end of the file.
            if (stream.skip(dataSpec.position) < dataSpec.position) {
                throw new EOFException();
            }
            // The result is always dataSpec.length: either a bounded byte count or C.LENGTH_UNSET,
            // which means read to the end of the file.
            remaining = dataSpec.length != C.LENGTH_UNSET ?
                    dataSpec.length : (dataSpec.length == Integer.MAX_VALUE ? C.LENGTH_UNSET : dataSpec.length);
        } catch (SmbFileSystem.SmbFsException e) {
            Utils.Log("SmbFsException (video)");
            throw new IOException(e);
        } catch (Exception e) {
            Utils.Log("Generic exception (video)");
            throw new IOException(e);
        }

        opened = true;
        transferStarted(dataSpec);
        return remaining;
    }

    @Override
    public void close() throws IOException {
        try {
            if (stream != null) {
                stream.close();
            }
        } finally {
            // The field is cleared even if close throws, so a second close does nothing.
            stream = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLen) throws IOException {
        // A zero-length request returns 0 without touching the stream.
        if (readLen == 0) {
            return 0;
        } else if (remaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }

        int bytesRead = 0;
        // The cast cannot overflow because the minimum never exceeds the int readLen. For example,
        // remaining 100 with readLen 4096 reads 100.
        int bytesToRead = remaining == C.LENGTH_UNSET ? readLen : (int) Math.min(remaining, readLen);
        try {
            bytesRead = stream.read(buffer, offset, bytesToRead);
        } catch (SMBRuntimeException e) {
            Utils.Log("SMBRuntimeException on read.");
            throw new IOException(e);
        }
        // C.RESULT_END_OF_INPUT is -1, the same value InputStream.read returns at end of stream.
        if (bytesRead == C.RESULT_END_OF_INPUT) {
            if (remaining != C.LENGTH_UNSET) {
                // The stream ended before the requested length was delivered.
                throw new EOFException();
            }
            return C.RESULT_END_OF_INPUT;
        }
        if (remaining != C.LENGTH_UNSET) {
            remaining -= bytesRead;
        }
        bytesTransferred(bytesRead);
        return bytesRead;
    }
}
