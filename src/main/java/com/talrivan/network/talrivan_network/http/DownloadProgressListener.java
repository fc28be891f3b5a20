package com.talrivan.network.talrivan_network.http;

import okhttp3.Call;

public interface DownloadProgressListener {
    void onFailure(Call call, Throwable exception);

    /**
     * @param progressRate bytesWritten / contentLength, 0 when the length is unknown
     * @param elapsedTime  milliseconds since reading began
     */
    void update(long bytesWritten, long contentLength, float progressRate, long elapsedTime);
}
