/*
 * Reports download progress for an OkHttp response by wrapping its source. source() wraps the real
 * body's source once in a ForwardingSource that adds up the bytes read. After each read it builds
 * a ProgressUpdate and calls the listener only when the whole-number percentage differs from the
 * last one reported. The listener runs on whatever thread reads the body.
 */
package de.selnora.android.et4pagesstick.util;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Wraps a response body and tells the listener how far reading it has come. An update is sent
 * whenever the percentage changes; the end of the body counts as 100 %.
 */
public class ProgressResponseBody extends ResponseBody {

    public interface ProgressListener {
        void update(ProgressUpdate progress);
    }

    /**
     * Immutable snapshot of one read: bytes read so far, the body's declared length, and whether
     * the end was reached.
     */
    public static class ProgressUpdate {
        private final long mBytesRead;
        private final long mContentLength;
        private final boolean mDone;

        public ProgressUpdate(long bytesRead, long contentLength, boolean done) {
            mBytesRead = bytesRead;
            mContentLength = contentLength;
            mDone = done;
        }

        /** 0..100; 0 while the length is unknown, 100 when done. */
        public int getPercentage() {
            if (mDone) {
                return 100;
            }
            // For example, 512 of 2048 bytes gives 25. An unknown length (-1) or a length of 0
            // gives 0 until the end is reached.
            return mContentLength > 0 ? (int) (100 * mBytesRead / mContentLength) : 0;
        }
    }

    private final ResponseBody mResponseBody;
    private final ProgressListener mListener;
    /**
     * Created lazily and then reused, so every caller reads from one wrapped source and the byte
     * count is not split or restarted.
     */
    private BufferedSource mBufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener listener) {
        mResponseBody = responseBody;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return mResponseBody.contentType();
    }

    @Override
    public long contentLength() {
        return mResponseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (mBufferedSource == null) {
            mBufferedSource = Okio.buffer(progressSource(mResponseBody.source()));
        }
        return mBufferedSource;
    }

    private Source progressSource(Source source) {
        return new ForwardingSource(source) {
            long mTotalRead = 0;
            // Starts at -1, so the first read always produces a listener call, even at 0 %.
            int mLastPercentage = -1;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                // A read of -1 means end of stream; it adds nothing to the total but makes the
                // update report 100 %.
                boolean done = read == -1;
                if (!done) {
                    mTotalRead += read;
                }
                ProgressUpdate update = new ProgressUpdate(mTotalRead, contentLength(), done);
                // Only changes are passed on. With a length of 1000, reads keep reporting 0 until
                // the total reaches 10 bytes, which is 1 %.
                if (update.getPercentage() != mLastPercentage) {
                    mLastPercentage = update.getPercentage();
                    mListener.update(update);
                }
                return read;
            }
        };
    }
}
