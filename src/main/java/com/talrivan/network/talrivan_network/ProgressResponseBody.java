/*
 * Delegates type and length to the wrapped body, and wraps its source so every read reports
 * progress to the listener. The buffered source is created once and kept, so all readers share a
 * single byte count.
 */
package com.talrivan.network.talrivan_network;

import com.talrivan.network.talrivan_network.http.DownloadProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response body and reports to the listener how much of it has been read.
 */
public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody mResponseBody;
    private final DownloadProgressListener mListener;
    private BufferedSource mBufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, DownloadProgressListener listener) {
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
        // Cached so that repeated source calls share one stream and one count, not a restart at
        // zero.
        if (mBufferedSource == null) {
            mBufferedSource = Okio.buffer(new ForwardingSource(mResponseBody.source()) {
                private long mBytesRead = 0;
                // Timing starts at the first read, not when the body was wrapped.
                private long mStartTime = -1;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    if (mStartTime < 0) {
                        mStartTime = System.currentTimeMillis();
                    }
                    long read = super.read(sink, byteCount);
                    // The end of the stream (-1) is not reported.
                    if (read != -1) {
                        mBytesRead += read;
                        long length = contentLength();
                        // Reports the bytes so far, the total, their fraction and the elapsed
                        // milliseconds: 500 of 2000 gives 0.25. An unknown length of -1 gives 0
                        // rather than a negative or infinite fraction.
                        mListener.update(mBytesRead, length, length > 0 ? (float) mBytesRead / length : 0,
                                System.currentTimeMillis() - mStartTime);
                    }
                    return read;
                }
            });
        }
        return mBufferedSource;
    }
}
