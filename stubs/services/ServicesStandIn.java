// Stand-in for the servers the plugins talk to, which can't be had here: one server on a loopback
// port (on mockwebserver) for the analytics collector, the log-upload service and the push
// service's long connection. It answers from what it receives and prints what it got. The push
// register paths sit on the code's fixed https domains and are not served here.
package services;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class ServicesStandIn extends Dispatcher {
    private static final Gson GSON = new Gson();

    /** Issued upload tokens, each good for one upload, with the uid they were issued to. */
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mUploads = new ConcurrentHashMap<>();
    /** The uids already asked for their logs: the status URL asks each once. */
    private final Set<String> mAskedUids = ConcurrentHashMap.newKeySet();
    private final AtomicInteger mUploadCount = new AtomicInteger();
    private String mBaseUrl;

    public static void main(String[] args) throws IOException {
        MockWebServer server = new MockWebServer();
        ServicesStandIn services = new ServicesStandIn();
        server.setDispatcher(services);
        server.start(InetAddress.getLoopbackAddress(), args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        services.mBaseUrl = server.url("/").toString();
        String ws = services.mBaseUrl.replace("http:", "ws:");
        System.out.println("services stand-in on " + services.mBaseUrl + "\n"
                + "  analytics init url:   " + services.mBaseUrl + "collect\n"
                + "  log uploader init:    tokenUrl " + services.mBaseUrl + "log/token, queryStatusUrl "
                + services.mBaseUrl + "log/status, updateResultUrl " + services.mBaseUrl + "log/result\n"
                + "  push connectionConfigUrl: " + ws + "push");
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        Buffer body = request.getBody();
        switch (path) {
            case "/collect":
                System.out.println("analytics events ?" + request.getRequestUrl().encodedQuery() + " " + body.readUtf8());
                return json(new HashMap<>());
            case "/log/token": {
                Map<String, String> form = form(body.readUtf8());
                String token = UUID.randomUUID().toString();
                mTokens.put(token, form.get("uid"));
                System.out.println("log token for " + form);
                return json(Map.of("token", token, "uploadUrl", mBaseUrl + "log/upload"));
            }
            case "/log/upload":
                return upload(request.getHeader("token"), body.readByteArray());
            case "/log/status": {
                Map<String, String> form = form(body.readUtf8());
                boolean fetch = mAskedUids.add(form.get("bizName") + "/" + form.get("uid"));
                System.out.println("log status for " + form + ": fetch " + fetch);
                return json(Map.of("fetch", fetch));
            }
            case "/log/result":
                System.out.println("log result " + form(body.readUtf8()));
                return json(new HashMap<>());
            case "/push":
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        System.out.println("push login frame " + text);
                        JsonObject login = JsonParser.parseString(text).getAsJsonObject();
                        webSocket.send("hello user " + login.get("userId") + ", session " + login.get("appSessionId"));
                    }
                });
            default:
                byte[] upload = mUploads.get(path.substring(path.lastIndexOf('/') + 1));
                return upload != null && path.startsWith("/log/files/")
                        ? new MockResponse().setBody(new Buffer().write(upload))
                        : new MockResponse().setResponseCode(404);
        }
    }

    private MockResponse upload(String token, byte[] zip) {
        if (token == null || mTokens.remove(token) == null) {
            return new MockResponse().setResponseCode(401).setBody("unknown token");
        }
        String name = "logs-" + mUploadCount.incrementAndGet() + ".zip";
        mUploads.put(name, zip);
        StringBuilder entries = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.append("\n  ").append(entry.getName());
            }
        } catch (IOException e) {
            return new MockResponse().setResponseCode(400).setBody("not a zip: " + e);
        }
        System.out.println("log upload " + name + " (" + zip.length + " bytes):" + entries);
        return json(Map.of("url", mBaseUrl + "log/files/" + name));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static MockResponse json(Object value) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(GSON.toJson(value));
    }
}
