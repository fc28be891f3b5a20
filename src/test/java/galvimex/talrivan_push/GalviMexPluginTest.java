/*
 * Robolectric tests that call GalviMexPlugin through its channel as Dart would, then check the
 * answers and the traffic the plugin sends. Each test starts a MockWebServer that stands in for
 * every remote host. The static block points the FlutterHttp client builder's DNS, TLS trust and
 * port at that server, and the constructor stores it in sServer for the block to read.
 * Registration tests queue a reply and inspect the recorded POST. Long-connection tests upgrade to
 * a WebSocket whose listener records frames and close codes.
 */
package galvimex.talrivan_push;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;

import com.google.gson.JsonParser;
import com.talrivan.network.talrivan_network.FlutterHttp;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testutil.Dart;

@RunWith(RobolectricTestRunner.class)
public class GalviMexPluginTest {
    private static final String CHANNEL = GalviMexPlugin.PLUGIN_NAME;
    /**
     * Its names must cover every host the plugin contacts, since all of them land on this one
     * server and the client checks the host name against this certificate.
     */
    private static final HeldCertificate CERT = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName("*.push-service.example").build();
    /**
     * Expected registration body: JsonParser accepts the single quotes and bare keys, and parsed
     * trees compare regardless of key order or spacing; deviceId matches the ANDROID_ID the
     * constructor stores.
     */
    private static final String DEVICE = "{deviceId: 'dev-1', platform: 'android', authToken: ''}";
    /**
     * Static so the interceptor in the static block, which reads it on each request, reaches the
     * server of the test now running.
     */
    private static MockWebServer sServer;

    static {
        // Every name is this machine, and the fixed domains' port 443 becomes the test's server.
        HandshakeCertificates client = new HandshakeCertificates.Builder().addTrustedCertificate(CERT.certificate()).build();
        FlutterHttp.DEFAULT_CLIENT_BUILDER_SUPPLIER.get()
                .dns(host -> List.of(InetAddress.getLoopbackAddress()))
                .sslSocketFactory(client.sslSocketFactory(), client.trustManager())
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(chain.request().url().newBuilder().port(sServer.getPort()).build()).build()));
    }

    private final MockWebServer server = new MockWebServer();
    private final Dart dart = new Dart(new GalviMexPlugin());
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> closeCodes = new LinkedBlockingQueue<>();
    private volatile WebSocket serverSocket;
    /**
     * One listener serves every upgrade, so frames and closeCodes gather what all connections of a
     * test produce.
     */
    private final WebSocketListener pushService = new WebSocketListener() {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            serverSocket = webSocket;
            frames.add(text);
            // Sent right after the plugin's first frame, before any listener is registered, so a
            // test can check that it never reaches Dart.
            webSocket.send("before");
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            closeCodes.add(code);
            // Answering the close with the same code completes the closing handshake on both
            // sides.
            webSocket.close(code, null);
        }
    };

    public GalviMexPluginTest() throws Exception {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build().sslSocketFactory(), false);
        server.start();
        sServer = server;
        Settings.Secure.putString(dart.app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private RecordedRequest register(String method, Object arguments) throws Exception {
        // Queued before the call so the plugin's POST gets a reply; takeRequest gives null if
        // nothing arrives within 5 seconds, which then fails in assertPost.
        server.enqueue(new MockResponse().setBody("{}"));
        dart.call(CHANNEL, method, arguments);
        return server.takeRequest(5, SECONDS);
    }

    private static void assertPost(String domain, String path, String json, RecordedRequest request) {
        // The HTTP/2 :authority pseudo-header carries the domain's host with the port the
        // interceptor wrote in.
        assertEquals(HttpUrl.get(domain).host() + ":" + sServer.getPort(), request.getHeader(":authority"));
        assertEquals(path, request.getPath());
        assertEquals(JsonParser.parseString(json), JsonParser.parseString(request.getBody().readUtf8()));
    }

    private void connect() {
        server.enqueue(new MockResponse().withWebSocketUpgrade(pushService));
        // appSessionId 9 and userId 7 come back as the plugin's first frame.
        dart.call(CHANNEL, "connectLongConnection", Dart.map("appSessionId", 9, "userId", 7,
                "connectionConfigUrl", server.url("/push").toString()));
    }

    @Test
    public void getPlatformVersion() {
        assertEquals("Android " + Build.VERSION.RELEASE, dart.call(CHANNEL, "getPlatformVersion", null).value());
    }

    @Test
    public void initRegistersTheDeviceOnTheReleaseDomain() throws Exception {
        GalviMexPlugin.setIsTestEnv(false);
        assertPost(GalviMexPlugin.RELEASE_DOMAIN, GalviMexPlugin.REGISTER_DEVICE_PATH, DEVICE,
                register("init", null));
    }

    @Test
    public void setIsTestEnvChoosesTheDevDomain() throws Exception {
        GalviMexPlugin.setIsTestEnv(true);
        assertPost(GalviMexPlugin.DEV_DOMAIN, GalviMexPlugin.REGISTER_DEVICE_PATH, DEVICE,
                register("init", null));
    }

    @Test
    public void bindUserIdRegistersTheUserAndNeedsAUserId() throws Exception {
        GalviMexPlugin.setIsTestEnv(false);
        register("init", null);
        assertPost(GalviMexPlugin.RELEASE_DOMAIN, GalviMexPlugin.REGISTER_PATH,
                "{userId: 7, deviceId: 'dev-1'}", register("bindUserId", Dart.map("userId", 7)));
        // No reply is queued: with no userId the handler throws, the messenger reports error code
        // "error" with the stack trace, and (?s) lets .* run across its lines.
        assertTrue(dart.call(CHANNEL, "bindUserId", Dart.map()).errors.get(0).matches("(?s)error .*NullPointerException.*"));
    }

    @Test
    public void unBindUserIdAnswersZero() {
        assertEquals(0, dart.call(CHANNEL, "unBindUserId", null).value());
    }

    @Test
    public void messagesReachDartOnlyAfterRegisterPushListener() throws Exception {
        connect();
        assertEquals(JsonParser.parseString("{userId: 7, appSessionId: 9}"), JsonParser.parseString(frames.poll(5, SECONDS)));
        // Gives the "before" message a second and expects it not to reach Dart.
        assertFalse(Dart.idleUntil(() -> !dart.sent("onPushMessage").isEmpty(), 1000));
        dart.call(CHANNEL, "registerPushListener", null);
        serverSocket.send("after");
        Dart.idleUntil(() -> !dart.sent("onPushMessage").isEmpty(), 5000);
        assertEquals(List.of("after"), dart.sent("onPushMessage"));
    }

    @Test
    public void connectSendsAnAppSessionIdBeyond32Bits() throws Exception {
        server.enqueue(new MockResponse().withWebSocketUpgrade(pushService));
        // 1L << 33 is 8589934592; cast to int it would be 0, so the frame shows the value kept all
        // 64 bits.
        assertTrue(dart.call(CHANNEL, "connectLongConnection", Dart.map("appSessionId", 1L << 33, "userId", 7,
                "connectionConfigUrl", server.url("/push").toString())).errors.isEmpty());
        assertEquals(JsonParser.parseString("{userId: 7, appSessionId: 8589934592}"), JsonParser.parseString(frames.poll(5, SECONDS)));
    }

    @Test
    public void connectClosesTheOpenConnectionAndCloseLongConnectionClosesIt() throws Exception {
        connect();
        frames.poll(5, SECONDS);
        connect();
        // The second connect closes the first socket with 1000, normal closure;
        // closeLongConnection then closes the second.
        assertEquals(1000, (int) closeCodes.poll(5, SECONDS));
        dart.call(CHANNEL, "closeLongConnection", null);
        assertEquals(1000, (int) closeCodes.poll(5, SECONDS));
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        assertTrue(dart.call(CHANNEL, "other", null).notImplemented);
    }

    @Test
    public void registerWithServesTheSameCalls() {
        Dart legacy = new Dart();
        // A Dart with no plugins attached, so only the registrar path can handle the call.
        GalviMexPlugin.registerWith(legacy.registrar());
        assertEquals(0, legacy.call(CHANNEL, "unBindUserId", null).value());
    }
}
