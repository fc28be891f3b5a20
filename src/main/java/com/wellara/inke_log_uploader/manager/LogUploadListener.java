package com.wellara.inke_log_uploader.manager;

/**
 * Hears one upload. Every call comes on an IO thread.
 */
public interface LogUploadListener {
    void onStart();

    /** Bytes of the zip sent so far, called as the request body is written. */
    void onProgress(long fileLength, long uploadLength);

    /** The uploaded file's URL, as the upload URL answered it. */
    void onSuccess(String urlResult);

    /** code is the HTTP status of a failing answer, else -1. */
    void onFailure(int code, String message);
}
