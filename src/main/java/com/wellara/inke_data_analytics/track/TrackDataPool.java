/*
 * Pools TrackData objects for reuse. obtainTrackData takes a pooled object or makes a new one.
 * recycle nulls every field before keeping the object, and holds at most MAX_SIZE objects; the
 * rest are left to the garbage collector. Both methods lock the class, so threads can share the
 * pool.
 */
package com.wellara.inke_data_analytics.track;

import java.util.ArrayDeque;

/**
 * Keeps a few sent TrackData for reuse.
 */
public class TrackDataPool {
    private static final int MAX_SIZE = 10;
    private static final ArrayDeque<TrackData> sPool = new ArrayDeque<>();

    private TrackDataPool() {}

    public static synchronized TrackData obtainTrackData() {
        TrackData data = sPool.poll();
        return data == null ? new TrackData() : data;
    }

    /**
     * Clears the data; it must not be used after this.
     */
    public static synchronized void recycle(TrackData data) {
        data.info = null;
        data.session = null;
        data.when = null;
        data.mod = null;
        data.eventId = null;
        data.type = null;
        data.seq = null;
        data.logId = null;
        data.path = null;
        data.userId = null;
        data.chk = null;
        if (sPool.size() < MAX_SIZE) {
            sPool.offer(data);
        }
    }
}
