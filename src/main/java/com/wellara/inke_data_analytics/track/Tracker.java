/*
 * Turns each TrackData into an ordered map of fields, returns the TrackData to the pool and queues
 * the map. A real-time event, or a tenth queued event, copies and clears the queue and hands the
 * copy to post, which sends it on the shared I/O pool. Query parameters are read from
 * FlutterTracker at flush time and added already encoded. A failed or non-2xx post is only logged,
 * and its events are not queued again.
 */
package com.wellara.inke_data_analytics.track;

import com.talrivan.network.talrivan_network.OkHttpClientManager;
import com.util.app_utils.logger.YLog;
import com.util.app_utils.thread.ThreadPools;
import com.util.app_utils.utils.Jsons;
import com.wellara.inke_data_analytics.FlutterTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Collects events and posts them, as a JSON array, to the url given to init. A real-time event is
 * posted at once with all that are waiting; other events wait until BATCH_SIZE are waiting.
 */
public class Tracker {
    private static final String TAG = "Tracker";
    private static final int BATCH_SIZE = 10;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static Tracker sInstance;

    private final String mUrl;
    private final List<Map<String, Object>> mWaiting = new ArrayList<>();

    private Tracker(String url) {
        mUrl = url;
    }

    public static void init(String url) {
        sInstance = new Tracker(url);
    }

    /**
     * Null until init.
     */
    public static Tracker getInstance() {
        return sInstance;
    }

    public void sendTrackData(TrackData data, boolean isRealTime) {
        // LinkedHashMap keeps insertion order, so the JSON object lists its fields in this order.
        Map<String, Object> event = new LinkedHashMap<>();
        event.put(FlutterTracker.MD_EID, data.eventId);
        event.put(FlutterTracker.MD_ETYPE, data.type);
        event.put(FlutterTracker.MD_ETIME, data.when);
        event.put(FlutterTracker.MD_MOD, data.mod);
        event.put(FlutterTracker.MD_SESSION, data.session);
        event.put(FlutterTracker.MD_USERID, data.userId);
        event.put(FlutterTracker.MD_CHK, data.chk);
        event.put(FlutterTracker.SEQ, data.seq);
        event.put(FlutterTracker.MD_EINFO, data.info);
        event.put(FlutterTracker.LOGID, data.logId);
        event.put("path", data.path);
        // Every field is copied out before recycling, because recycle nulls them and the pool may
        // hand this object to the next event.
        TrackDataPool.recycle(data);

        mWaiting.add(event);
        // Example: with nine waiting, a non-real-time event brings the size to 10 and the batch is
        // sent. With three waiting, a real-time event sends all four.
        if (!isRealTime && mWaiting.size() < BATCH_SIZE) {
            return;
        }
        // The background task reads this copy, so clearing mWaiting for the next batch leaves the
        // copy intact.
        List<Map<String, Object>> events = new ArrayList<>(mWaiting);
        mWaiting.clear();
        // The query map changes with the next sendTrack, so the post takes a copy.
        post(events, new HashMap<>(FlutterTracker.getQueryParams()));
    }

    /**
     * The query values come encoded from FlutterTracker.
     */
    private void post(final List<Map<String, Object>> events, final Map<String, String> queryParams) {
        ThreadPools.IO_THREAD_POOL.get().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // HttpUrl.get throws on a malformed url, and the catch below logs that failure
                    // with the batch size.
                    HttpUrl.Builder url = HttpUrl.get(mUrl).newBuilder();
                    for (Map.Entry<String, String> param : queryParams.entrySet()) {
                        url.addEncodedQueryParameter(param.getKey(), param.getValue());
                    }
                    Request request = new Request.Builder().url(url.build())
                            .post(RequestBody.create(JSON, Jsons.toJson(events))).build();
                    // try-with-resources closes the response, which releases the connection; the
                    // body is never read.
                    try (Response response = OkHttpClientManager.getClient().newCall(request).execute()) {
                        if (!response.isSuccessful()) {
                            YLog.w(TAG, "上报失败: %d %s", response.code(), response.message());
                        }
                    }
                } catch (Exception e) {
                    YLog.w(e, "上报失败: %d 条", events.size());
                }
            }
        });
    }
}
