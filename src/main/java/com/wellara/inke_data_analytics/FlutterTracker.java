/*
 * Turns an argument map into an analytics event and hands it to the shared Tracker. sendTrack
 * first checks that a Tracker exists and that an event id is present. It then rebuilds the static
 * queryParams map with URL-encoded device and location fields and reads three control values:
 * event type, real-time flag and path flag. Those control keys are removed from the caller's map,
 * and the remaining entries fill a pooled TrackData. queryParams is shared state that each
 * accepted call overwrites, so getQueryParams reflects the most recent event.
 */
package com.wellara.inke_data_analytics;

import android.text.TextUtils;

import com.wellara.inke_data_analytics.track.LogType;
import com.wellara.inke_data_analytics.track.TrackData;
import com.wellara.inke_data_analytics.track.TrackDataPool;
import com.wellara.inke_data_analytics.track.Tracker;
import com.util.app_utils.logger.YLog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class FlutterTracker {
    public static final String CV = "cv";
    public static final String CC = "cc";
    public static final String EVID = "evid";
    public static final String SMID = "smid";
    public static final String EOD = "eod";
    public static final String EAID = "eaid";
    public static final String OSVERSION = "osversion";
    public static final String MEID = "meid";
    public static final String IDFA = "idfa";
    public static final String IDFV = "idfv";
    public static final String CPU = "cpu";
    public static final String UA = "ua";

    public static final String LOGID = "logid";
    public static final String LATITUDE = "atid";
    public static final String LONGITUDE = "ongd";
    public static final String LOCATION = "location";

    private static final String EID = "eid";
    private static final String ETYPE = "etype";
    private static final String IS_REAL_TIME = "isRealTime";
    private static final String WITH_PATH = "path";

    private static final String UTF_8 = "UTF-8";

    public static final String MD_EID = "md_eid";
    public static final String MD_ETYPE = "md_etype";
    public static final String MD_ETIME = "md_etime";
    public static final String MD_MOD = "md_mod";
    public static final String MD_SESSION = "md_session";
    public static final String MD_CHK = "md_chk";
    public static final String SEQ = "seq";
    public static final String MD_EINFO = "md_einfo";
    public static final String MD_USERID = "md_userid";

    /**
     * Cleared and refilled on every sendTrack call that gets past the tracker and eid checks, so
     * callers of getQueryParams see only the last event's values; keys left out on that call, such
     * as logid, are absent rather than stale.
     */
    private static Map<String, String> queryParams = new HashMap<>();

    /**
     * Returns silently, with nothing sent and queryParams untouched, when there is no Tracker
     * instance or the "eid" value is null or empty; a non-String "eid" value would fail the cast
     * here.
     */
    public static void sendTrack(Map<String, ?> arguments) {
        if (Tracker.getInstance() == null) {
            return;
        }

        String eid = (String) arguments.get(EID);
        if (TextUtils.isEmpty(eid)) {
            return;
        }

        // Runs before the control keys are removed, so queryParams is refreshed even when building
        // the TrackData later fails and nothing is sent.
        fillQueryParams(arguments);


        // The Action log type is used only when "etype" is absent; a key present with a null value
        // yields a null type.
        String type = arguments.containsKey(ETYPE) ? (String) arguments.get(ETYPE) : LogType.getName(LogType.Action);
        // Accepts Boolean true or any letter case of the string "true"; other types such as the
        // integer 1 count as false.
        boolean isRealTime = arguments.containsKey(IS_REAL_TIME) && isTrue(arguments.get(IS_REAL_TIME));
        boolean isWithPath = arguments.containsKey(WITH_PATH) && isTrue(arguments.get(WITH_PATH));

        // Mutates the caller's map in place, so the control keys are gone after this call returns.
        removeIfExist(arguments, EID, ETYPE, IS_REAL_TIME, WITH_PATH);

        TrackData trackData = genTrackData(eid, type, isWithPath, arguments);
        if (trackData != null)
            Tracker.getInstance().sendTrackData(trackData, isRealTime);
    }

    /**
     * Encodes with UTF-8 form encoding, so "a b&c" becomes "a+b%26c"; null, empty or an encoding
     * failure all yield "".
     */
    private static String encode(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        try {
            return URLEncoder.encode(value, UTF_8);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Every key below is always written, with "" when the argument is missing or null.
     */
    private static void fillQueryParams(Map<String, ?> arguments) {

        queryParams.clear();

        queryParams.put(CC, encode(getStringIfEmpty(arguments, CC)));
        queryParams.put(CV, encode(getStringIfEmpty(arguments, CV)));
        queryParams.put(EVID, encode(getStringIfEmpty(arguments, EVID)));
        queryParams.put(SMID, encode(getStringIfEmpty(arguments, SMID)));

        queryParams.put(EOD, encode(getStringIfEmpty(arguments, EOD)));
        queryParams.put(EAID, encode(getStringIfEmpty(arguments, EAID)));

        queryParams.put(OSVERSION, encode(getStringIfEmpty(arguments, OSVERSION)));
        queryParams.put(MEID, encode(getStringIfEmpty(arguments, MEID)));
        queryParams.put(IDFA, encode(getStringIfEmpty(arguments, IDFA)));
        queryParams.put(IDFV, encode(getStringIfEmpty(arguments, IDFV)));
        queryParams.put(CPU, encode(getStringIfEmpty(arguments, CPU)));
        queryParams.put(UA, encode(getStringIfEmpty(arguments, UA)));

        // Included only when the plugin flag is on; otherwise logid is missing from queryParams,
        // not set to an empty value.
        if (InkeDataAnalyticsPlugin.enableQueryLogid) {
            queryParams.put(LOGID, encode(getStringIfEmpty(arguments, LOGID)));
        }

        queryParams.put(LATITUDE, encode(getStringIfEmpty(arguments, LATITUDE)));
        queryParams.put(LONGITUDE, encode(getStringIfEmpty(arguments, LONGITUDE)));
        queryParams.put(LOCATION, encode(getStringIfEmpty(arguments, LOCATION)));
    }

    public static Map<String, String> getQueryParams() {
        return queryParams;
    }

    /**
     * Converts any non-null value through string concatenation, so an Integer 5 becomes "5"; a
     * missing key or null value gives "".
     */
    private static String getStringIfEmpty(Map<String, ?> arguments, String key) {
        if (arguments.containsKey(key) && arguments.get(key) != null) {
            return arguments.get(key) + "";
        }
        return "";
    }


    private static boolean isTrue(Object value) {
        if (value instanceof String || value instanceof Boolean) {
            return "true".equals(value.toString().toLowerCase());
        } else {
            return false;
        }
    }

    private static void removeIfExist(Map<String, ?> arguments, String... key) {
        if (key == null || key.length < 1) {
            return;
        }
        for (String k : key) {
            arguments.remove(k);
        }
    }

    /**
     * Any exception while filling the object, including a missing "seq" entry whose toString call
     * throws, is logged and turns into null, so sendTrack sends nothing for that event.
     */
    private static TrackData genTrackData(String eid, String eventType, boolean isWithPath, Map<String, ?> arguments) {
        try {
            TrackData trackData = TrackDataPool.obtainTrackData();


            // Stored as the raw object without conversion to a string, unlike the other fields.
            trackData.info = arguments.get(MD_EINFO);

            trackData.session = getStringIfEmpty(arguments, MD_SESSION);
            trackData.when = getStringIfEmpty(arguments, MD_ETIME);
            trackData.mod = getStringIfEmpty(arguments, MD_MOD);


            trackData.eventId = eid;
            trackData.type = eventType;
            trackData.seq = arguments.get(SEQ).toString();
            trackData.logId = getStringIfEmpty(arguments, LOGID);
            trackData.path = "";

            trackData.userId = getStringIfEmpty(arguments, MD_USERID);
            trackData.chk = getStringIfEmpty(arguments, MD_CHK);
            return trackData;
        } catch (Exception e) {
            YLog.w(e, "生成TrackData失败");
        }
        return null;
    }

}
