package com.wellara.inke_data_analytics.track;

/**
 * One event, filled by FlutterTracker and sent by Tracker.
 */
public class TrackData {
    public Object info;
    public String session;
    public String when;
    public String mod;
    public String eventId;
    public String type;
    public String seq;
    public String logId;
    public String path;
    public String userId;
    public String chk;
}
