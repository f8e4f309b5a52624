/*
 * Gives MediaMetadataRetriever random-access reads of one SMB file by keeping a single sequential
 * stream from SmbFileSystem.readFile and mapping each readAt offset onto it. Short forward jumps
 * are skipped, backward jumps inside the marked buffer use reset, and any other offset opens a new
 * stream and skips to it. currentPos holds the file offset of the stream's next byte, and
 * alignedPos holds the offset where the mark sits. cancel sets a volatile flag that makes readAt
 * throw.
 */
package com.hm.randomslideshow;

import android.content.Context;
import android.media.MediaDataSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SmbMediaRetrieverSource extends MediaDataSource  {

    /**
     * 147456 bytes, used both as the buffer size and as the mark limit; this limits how far
     * forward a skip or backward a reset is tried.
     */
    private static final int BUFFER_SIZE = 1024 * 144;
    private static final int MKV_LIMIT = 1024 * 1024 * 10; // 10 MB

    private final Context appContext;
    private final String url;

    /**
     * -1 until getSize first fetches the size, which is then cached.
     */
    private long size;
    private MyBufferedInputStream currentStream;
    private long currentPos;
    private long alignedPos;
    private volatile boolean canceled;

    SmbMediaRetrieverSource(Context ctx, String urlSource) {
        appContext = ctx;
        url = urlSource;
        size = -1;
    }

    public void cancel(){
        canceled = true;
    }

    /**
     * Loops until the requested count is skipped. A negative result ends the loop as end of
     * stream, and more than 10 zero-byte skips in a row throw. currentPos advances by the amount
     * actually skipped, which can be less than asked for.
     */
    private long skip(long bytes)  throws  IOException {

        if (currentStream == null)
            return 0;

        long totalSkip = 0;
        int zeroSkip = 0;
        do {
            long skip = currentStream.skip(bytes - totalSkip);
            if (Long.signum(skip) < 0) {
                //EOF
                break;
            } else if (skip == 0) {
                if (++zeroSkip > 10)
                    throw new IOException("BUU BUUU");
            } else {
                zeroSkip = 0;
            }
            totalSkip += skip;

        } while (totalSkip < bytes);

        currentPos += totalSkip;
        return totalSkip;
    }

    /**
     * After reads pass the mark limit, BufferedInputStream drops the mark. This sets the mark
     * again at the start of the current buffer, which lies pos bytes behind currentPos. Example:
     * currentPos 500000 and pos 1200 give alignedPos 498800.
     */
    private void updateAlignedPos() {
        if (currentStream != null && !currentStream.isMarkSet()) {
            int pos = currentStream.resetMarkIfNotSet();
            if (pos >= 0) {
                alignedPos = currentPos - pos;
            }
        }
    }

    /**
     * Closes on a new thread so a slow network close does not hold up readAt; errors are ignored.
     */
    private void closeAsync(MyBufferedInputStream stream) {
        Thread thd = new Thread(()->{
            try {
                stream.close();
            } catch (Exception ex) {
            }
        });
        thd.start();
    }

    /**
     * readFile has no start offset, so the stream is reopened from byte zero and skipped forward;
     * offset 300000 skips 300000 bytes. Marking afterwards lets a later backward jump reset to
     * this point.
     */
    private void createNewStream(long offset) throws IOException, SmbFileSystem.SmbFsException {
        if (currentStream != null) {
            closeAsync(currentStream);
            currentStream = null;
        }
        InputStream is = SmbFileSystem.getSingleton(appContext).readFile(url, null);
        currentStream = new MyBufferedInputStream(is, BUFFER_SIZE);
        // skip repeats until the offset is reached and moves currentPos by what it skipped.
        currentPos = 0;
        skip(offset);
        currentStream.mark(BUFFER_SIZE);
        alignedPos = currentPos;
    }

    /**
     * Picks one of three paths. A target up to BUFFER_SIZE ahead is skipped, and a short skip
     * reopens the stream; a target between alignedPos and currentPos resets to the mark and skips
     * forward; any other offset reopens unless it equals currentPos. With currentPos 1000 and
     * alignedPos 0, offset 1500 skips 500 and offset 800 resets then skips 800. Each path reads
     * until bytesRequested are read or the stream ends.
     */
    @Override
    public int readAt(long offset, byte[] buffer, int buffOffset, int bytesRequested) throws IOException {
        if (canceled) throw new IOException("Cancelled.");
        try {
            int retVal = -1;
            int totalWasRead = 0;
            if (currentStream != null && offset > currentPos && offset - currentPos < BUFFER_SIZE) {
                long byteSkip = offset - currentPos;
                long skipped = skip(byteSkip);
                if (byteSkip == skipped) {
                    updateAlignedPos();
                } else {
                    createNewStream(offset);
                }
                do {
                    retVal = currentStream.read(buffer, buffOffset + totalWasRead, bytesRequested - totalWasRead);
                    if (retVal < 0) break;
                    totalWasRead += retVal;
                }
                while (totalWasRead < bytesRequested && !canceled);
                if (canceled)
                    throw new IOException("Cancelled.");
                // Passes through the stream's -1 at end of file, or 0 when bytesRequested is 0.
                if (totalWasRead <= 0) return retVal;
                currentPos += totalWasRead;
                updateAlignedPos();
                return totalWasRead;
            }
            if (currentStream != null && offset < currentPos && offset >= alignedPos && currentStream.isMarkSet()) {
                currentStream.reset();
                currentPos = alignedPos;
                long skip = offset - currentPos;
                skip(skip);
                do {
                    retVal = currentStream.read(buffer, buffOffset + totalWasRead, bytesRequested - totalWasRead);
                    if (retVal < 0) break;
                    totalWasRead += retVal;
                }
                while (totalWasRead < bytesRequested && !canceled);
                if (canceled)
                    throw new IOException("Cancelled.");
                if (totalWasRead <= 0) return retVal;
                currentPos += totalWasRead;
                updateAlignedPos();
                return totalWasRead;
            }
            if (currentPos != offset || currentStream == null) {
                createNewStream(offset);
            }

            do {
                retVal = currentStream.read(buffer, buffOffset + totalWasRead, bytesRequested - totalWasRead);
                if (retVal < 0) break;
                totalWasRead += retVal;
            }
            while (totalWasRead < bytesRequested && !canceled);

            if (canceled)
                throw new IOException("Cancelled.");

            if (totalWasRead <= 0) return retVal;
            currentPos += totalWasRead;
            updateAlignedPos();
            return totalWasRead;
        } catch (SmbFileSystem.SmbFsException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * The size is fetched once over SMB. For a .mkv file larger than MKV_LIMIT, the retriever is
     * told the file ends at MKV_LIMIT.
     */
    @Override
    public long getSize() throws IOException {
        if (size < 0) {
            try {
                size = SmbFileSystem.getSingleton(appContext).getFileSize(url);
            } catch (SmbFileSystem.SmbFsException sfex) {
                sfex.printStackTrace();
                throw new IOException(sfex);
            }
        }
        if (url.toLowerCase().endsWith(".mkv") && size > MKV_LIMIT)
            return MKV_LIMIT;
        return size;
    }

    /**
     * Clearing the field makes the next readAt open a new stream.
     */
    @Override
    public void close() throws IOException {
        if (currentStream != null) {
            try {
                closeAsync(currentStream);
            } catch (Exception ite) {
                ite.printStackTrace();
            } finally {
                currentStream = null;
            }
        }
    }

    /**
     * Exposes BufferedInputStream's protected markpos and pos. resetMarkIfNotSet returns -1 if a
     * mark exists. If no mark exists, it marks buffer index 0 and returns pos.
     */
    static class MyBufferedInputStream extends BufferedInputStream {
        public MyBufferedInputStream(InputStream inputStream, int size) {
            super(inputStream, size);
        }

        public boolean isMarkSet() {
            return markpos >= 0;
        }
        public int resetMarkIfNotSet() {
            if (markpos >= 0)
                return -1;
            markpos = 0;
            return pos;
        }
    }
}
