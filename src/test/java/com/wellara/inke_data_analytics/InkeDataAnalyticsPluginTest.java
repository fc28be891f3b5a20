/*
 * Drives the analytics plugin's channel against a MockWebServer and checks when and how events are
 * posted. init points the tracker at the server; real-time events are posted at once, others wait
 * until ten are waiting and then go in one request. A body is a JSON array of events with fixed
 * fields, missing values sent as empty strings, and query parameters such as cv, cc and logid
 * carry values from the event.
 */
package com.wellara.inke_data_analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellara.inke_data_analytics.track.Tracker;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testutil.Dart;

@RunWith(RobolectricTestRunner.class)
public class InkeDataAnalyticsPluginTest {
    private static final String CHANNEL = InkeDataAnalyticsPlugin.CHANNEL;
    private final MockWebServer server = new MockWebServer();
    private final Dart dart = new Dart(new InkeDataAnalyticsPlugin());

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void init() {
        dart.call(CHANNEL, "init", Dart.map("url", server.url("/t").toString()));
    }

    private void send(Object... keysAndValues) {
        dart.call(CHANNEL, "sendTrack", Dart.map(keysAndValues));
    }

    private void logid(boolean enable) {
        dart.call(CHANNEL, "enableQueryLogid", Dart.map("enable", enable));
    }

    private RecordedRequest post() throws InterruptedException {
        // Returns null if no request arrives within 5 s.
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test
    public void realTimeEventIsPostedAtOnceWithQueryParams() throws Exception {
        init();
        logid(true);
        send("eid", "e", "seq", 1, "isRealTime", true, "md_einfo", Dart.map("k", 2), "md_userid", "u",
                "md_session", "s", "cv", "a b", "logid", "L");
        RecordedRequest request = post();
        // The body keeps a fixed key order, sends seq 1 as the string "1", keeps md_einfo as a
        // nested object and fills missing fields such as md_etime with "".
        assertEquals("[{\"md_eid\":\"e\",\"md_etype\":\"action\",\"md_etime\":\"\",\"md_mod\":\"\","
                + "\"md_session\":\"s\",\"md_userid\":\"u\",\"md_chk\":\"\",\"seq\":\"1\","
                + "\"md_einfo\":{\"k\":2},\"logid\":\"L\",\"path\":\"\"}]", request.getBody().readUtf8());
        HttpUrl url = request.getRequestUrl();
        // cv arrives with its space, cc is sent empty when the event has none, and logid is copied
        // into the query while enableQueryLogid is on.
        assertEquals("a b", url.queryParameter("cv"));
        assertEquals("", url.queryParameter("cc"));
        assertEquals("L", url.queryParameter("logid"));

        logid(false);
        // isRealTime as the string "true" still posts at once, and with logid off the query has no
        // logid.
        send("eid", "e", "seq", 2, "isRealTime", "true", "logid", "L");
        assertNull(post().getRequestUrl().queryParameter("logid"));
    }

    @Test
    public void otherEventsWaitUntilTenAreWaiting() throws Exception {
        init();
        for (int seq = 1; seq < 10; seq++) {
            send("eid", "e", "seq", seq, "isRealTime", false);
        }
        // Nine held events make no request within 500 ms.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
        // The tenth, with no isRealTime at all, sends all ten in one body.
        send("eid", "e", "seq", 10);
        assertEquals(10, post().getBody().readUtf8().split("md_eid").length - 1);
    }

    @Test
    public void eventsBeforeInitOrWithoutEidOrSeqAreDropped() throws Exception {
        // Clears the tracker's sInstance by reflection so the next event is sent before any init
        // and must be dropped.
        Field instance = Tracker.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        send("eid", "e", "seq", 1, "isRealTime", true);
        init();
        // A missing eid, an empty eid and a null seq each drop the event.
        send("seq", 2);
        send("eid", "", "seq", 3);
        send("eid", "e", "seq", null);
        send("eid", "e", "seq", 5, "isRealTime", true);
        String body = post().getBody().readUtf8();
        // Only seq 5 is in the body, so neither the event before init nor the three bad ones went
        // out with it.
        assertEquals(1, body.split("md_eid").length - 1);
        assertEquals(true, body.contains("\"seq\":\"5\""));
    }

    @Test
    public void controlKeysAreTakenOutOfThePayload() throws Exception {
        init();
        // etype replaces the default action, "TRUE" still counts as real time, and a non-string
        // path is not copied, leaving "", while neither control key appears in the body.
        send("eid", "e", "seq", 1, "etype", "click", "isRealTime", "TRUE", "path", true);
        assertEquals("[{\"md_eid\":\"e\",\"md_etype\":\"click\",\"md_etime\":\"\",\"md_mod\":\"\","
                + "\"md_session\":\"\",\"md_userid\":\"\",\"md_chk\":\"\",\"seq\":\"1\","
                + "\"logid\":\"\",\"path\":\"\"}]", post().getBody().readUtf8());
    }
}
