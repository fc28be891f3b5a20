package com.talrivan.network.talrivan_network;

import static org.junit.Assert.assertEquals;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testutil.Dart;

@RunWith(RobolectricTestRunner.class)
public class TalrivanNetworkPluginTest {
    private static final String CHANNEL = TalrivanNetworkPlugin.CHANNEL;
    private final MockWebServer server = new MockWebServer();
    private final Dart dart = new Dart(new TalrivanNetworkPlugin());

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void getSendsParamsAndHeadersAndAnswersTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        Dart.Answer answer = dart.call(CHANNEL, "get", Dart.map("url", server.url("/x").toString(),
                "params", Dart.map("a", "1 2"), "headers", Dart.map("X-Token", "t")));
        assertEquals("hello", answer.value());
        RecordedRequest request = server.takeRequest();
        assertEquals("/x?a=1+2", request.getPath());
        assertEquals("t", request.getHeader("X-Token"));
    }
}
