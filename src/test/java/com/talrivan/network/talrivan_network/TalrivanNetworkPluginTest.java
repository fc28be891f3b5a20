/*
 * Drives the network plugin's method channel against a local MockWebServer and checks what each
 * call sends and what it answers. Each test queues canned responses, invokes a method through the
 * Dart helper, then reads the recorded request for its path, headers and body. Errors come back as
 * strings that begin with a code: the HTTP status for error replies, -1 for a refused connection
 * and -3 for a read timeout. One test shuts the server down early to get a refused connection.
 */
package com.talrivan.network.talrivan_network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.util.app_utils.logger.LogConfig;
import com.util.app_utils.logger.YLog;

import java.io.File;
import java.net.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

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
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and its own queue
     * of responses.
     */
    private final MockWebServer server = new MockWebServer();
    private final Dart dart = new Dart(new TalrivanNetworkPlugin());

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Every call must be answered, so a method that never replies fails here rather than later as
     * a missing value.
     */
    private Dart.Answer call(String method, Object... arguments) {
        Dart.Answer answer = dart.call(CHANNEL, method, Dart.map(arguments));
        assertTrue(answer.answered());
        return answer;
    }

    private String url() {
        // Each call builds its URL on the path /x; tests add a query string to it or expect it
        // back as the download answer.
        return server.url("/x").toString();
    }

    @Test
    public void getSendsParamsAndHeadersAndAnswersTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        // The URL already holds q=0, so the extra param is appended after it, and the space in "1
        // 2" must arrive form-encoded as a plus: /x?q=0&a=1+2.
        assertEquals("hello", call("get", "url", url() + "?q=0", "params", Dart.map("a", "1 2"), "headers", Dart.map("X-Token", "t")).value());
        RecordedRequest request = server.takeRequest();
        assertEquals("/x?q=0&a=1+2", request.getPath());
        assertEquals("t", request.getHeader("X-Token"));
    }

    @Test
    public void postSendsAMapAsJsonAndBytesAsAStream() throws Exception {
        server.enqueue(new MockResponse().setBody("1"));
        server.enqueue(new MockResponse().setBody("2"));
        // A map body is sent as JSON while params still go to the query string, where the int 1
        // shows as p=1.
        assertEquals("1", call("post", "url", url(), "body", Dart.map("k", "v"), "params", Dart.map("p", 1)).value());
        RecordedRequest json = server.takeRequest();
        assertEquals("/x?p=1", json.getPath());
        assertEquals("{\"k\":\"v\"}", json.getBody().readUtf8());
        assertTrue(json.getHeader("Content-Type").startsWith("application/json"));
        // A byte array is sent with an octet-stream type; the recorded body size of 2 matches its
        // two bytes.
        assertEquals("2", call("post", "url", url(), "body", new byte[]{1, 2}).value());
        RecordedRequest stream = server.takeRequest();
        assertEquals(2, stream.getBodySize());
        assertTrue(stream.getHeader("Content-Type").startsWith("application/octet-stream"));
    }

    @Test
    public void putSendsJson() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        // The int value must stay a JSON number, {"k":1}, not a quoted string.
        assertEquals("ok", call("put", "url", url(), "body", Dart.map("k", 1)).value());
        RecordedRequest request = server.takeRequest();
        assertEquals("PUT", request.getMethod());
        assertEquals("{\"k\":1}", request.getBody().readUtf8());
    }

    @Test
    public void uploadSendsTheFile() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "file body".getBytes());
        server.enqueue(new MockResponse().setBody("stored"));
        // The call answers the server's reply body, and the request body must be the file's bytes
        // exactly.
        assertEquals("stored", call("upload", "url", url(), "filePath", file.getPath()).value());
        assertEquals("file body", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void downloadWritesTheFileAndAnswersTheUrl() throws Exception {
        // The test never creates the dir folder, so the download must create the file's parent
        // itself.
        File file = new File(dart.app.getCacheDir(), "dir/download.bin");
        server.enqueue(new MockResponse().setBody("downloaded"));
        // A successful download answers the requested URL, not the body.
        assertEquals(url(), call("download", "url", url(), "filePath", file.getPath()).value());
        assertEquals("downloaded", new String(Files.readAllBytes(file.toPath())));
        // A 404 answers an error with the status, reason and body, and the file written before
        // must keep its content.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        assertEquals(Collections.singletonList("404 Client Error missing"), call("download", "url", url(), "filePath", file.getPath()).errors);
        assertEquals("downloaded", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void failuresAnswerErrorCodes() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        assertEquals(Collections.singletonList("404 Client Error missing"), call("get", "url", url()).errors);
        // The URL is taken before shutdown so the call goes to a port with nothing listening.
        String refused = url();
        server.shutdown();
        assertTrue(call("get", "url", refused).errors.get(0).startsWith("-1 "));
    }

    @Test
    public void aReadTimeoutHoldsForItsOwnRequestOnly() {
        // Both responses hold their headers back for a second: the first call's 200 ms read
        // timeout gives a -3 error, while the second call, with no timeout given, must wait and
        // get the body, so the short timeout did not carry over.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(1, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(1, TimeUnit.SECONDS));
        assertTrue(call("get", "url", url(), "readTimeout", 200).errors.get(0).startsWith("-3 "));
        assertEquals("late", call("get", "url", url()).value());
    }

    @Test
    public void oaidIsSentAsItsMd5UnderEod() throws Exception {
        // The empty response is queued only so the call completes; only the path is checked.
        server.enqueue(new MockResponse());
        call("get", "url", url(), "params", Dart.map("oaid", "abc"));
        String path = server.takeRequest().getPath();
        // The oaid param is replaced by an eod param holding the digest the test expects for
        // "abc", and the oaid name must be gone from the path.
        assertTrue(path, path.contains("eod=900150983cd24fb0d6963f7d28e17f72"));
        assertFalse(path, path.contains("oaid"));
    }

    @Test
    public void publicSwitches() {
        // Static switches outside the channel: the trust manager answers a non-null issuer array,
        // and the client's proxy selector answers only NO_PROXY for a plain host.
        assertNotNull(FlutterHttp.getX509TrustManager().getAcceptedIssuers());
        assertEquals(Collections.singletonList(Proxy.NO_PROXY), OkHttpClientManager.getClient().proxySelector().select(URI.create("http://a")));
        // YLog is initialised first so getLoggerConfig has a config whose showLog the switch can
        // turn on.
        YLog.init(dart.app, new LogConfig(), null);
        FlutterHttp.setLogEnable(true);
        assertTrue(YLog.getLoggerConfig().showLog);
    }
}
