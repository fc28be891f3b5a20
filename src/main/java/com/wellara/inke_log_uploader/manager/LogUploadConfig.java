package com.wellara.inke_log_uploader.manager;

import android.content.Context;

/**
 * What IKLogUploadManager needs from its host: the app's context, the service's URLs and who asks.
 */
public interface LogUploadConfig {
    Context getContext();

    String getBizName();

    /** POST bizName and uid; answers JSON {token, uploadUrl}. */
    String getTokenUrl();

    String getUid();

    /** POST bizName and uid; answers JSON {fetch: true|false}, whether the server wants the logs. */
    String getStatusQueryUrl();

    /** POST bizName, uid and url, the URL of an upload that the server asked for. */
    String getResultUpdateUrl();
}
