/*
 * Drives the log-uploader plugin against a MockWebServer whose dispatcher answers /token, /fetch
 * and /up, gives 404 for any other path and keeps the latest request for each path. Uploads report
 * on the inke_log_uploader_url event channel: a start event, progress events and a result with the
 * uploaded URL, or a stream error. The tests check that an upload asks /token for a token and
 * upload URL, posts a zip of the added folders to /up with that token, and that a fetch true
 * answer also uploads and posts the URL to /result. Argument checks, path reset, shake and
 * registerWith are covered too.
 */
package com.wellara.inke_log_uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import testutil.Dart;

@RunWith(RobolectricTestRunner.class)
public class InkeLogUploaderPluginTest {
    private static final String CH = "inke_log_uploader";
    private static final String EV = "inke_log_uploader_url";
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Keyed by path; a concurrent map since MockWebServer calls the dispatcher on its own threads.
     */
    private final Map<String, RecordedRequest> got = new ConcurrentHashMap<>();
    private final MockWebServer server = new MockWebServer();
    private final Dart dart = new Dart(new InkeLogUploaderPlugin());
    /**
     * Collects the values and errors sent on the event channel.
     */
    private final Dart.Answer events = new Dart.Answer();

    {
        // Made once: a late request may come while shutdown holds the server's lock.
        Map<String, String> answers = Map.of("/token", "{\"token\":\"t\",\"uploadUrl\":\"" + server.url("/up") + "\"}",
                "/fetch", "{\"fetch\":true}", "/up", "{\"url\":\"http://logs/1.zip\"}");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Recorded before answering, so tests can wait for a path to appear in got.
                got.put(request.getPath(), request);
                String body = answers.get(request.getPath());
                // /status and /result get 404 here, yet the recorded /result request is all the
                // fetch tests need.
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds all init arguments, then removes the keys named in drop so a test can leave each one
     * out.
     */
    private Dart.Answer init(String tokenPath, String statusPath, String... drop) {
        Map<String, Object> args = Dart.map("bizName", "b", "uid", "u", "tokenUrl", server.url(tokenPath).toString(),
                "queryStatusUrl", server.url(statusPath).toString(), "updateResultUrl", server.url("/result").toString());
        args.keySet().removeAll(List.of(drop));
        return dart.call(CH, "init", args);
    }

    private void addFolder() throws Exception {
        Files.writeString(tmp.newFile("a.log").toPath(), "line");
        dart.call(CH, "addPath", tmp.getRoot().getPath());
    }

    /**
     * The status URL answers 404 here, so the test drives the upload itself.
     */
    private void upload(String tokenPath) throws Exception {
        init(tokenPath, "/status");
        addFolder();
        dart.listen(EV, null, events);
        dart.call(CH, "upload", null);
        assertTrue(ended());
    }

    private boolean ended() {
        // Done once any error arrives or an event map whose event is result, polling up to 10 s.
        return Dart.idleUntil(() -> !events.errors.isEmpty()
                || events.values.stream().anyMatch(e -> ((Map<?, ?>) e).get("event").equals("result")), 10_000);
    }

    @Test
    public void platformVersion() {
        assertEquals("Android " + Build.VERSION.RELEASE, dart.call(CH, "getPlatformVersion", null).value());
        assertTrue(dart.call(CH, "nope", null).notImplemented);
    }

    @Test
    public void initNamesEachMissingArgument() throws Exception {
        for (String key : new String[]{"bizName", "tokenUrl", "queryStatusUrl", "updateResultUrl"}) {
            // Each required key left out gives an error naming it.
            assertEquals("-1 parameter can not be null! " + key, init("/token", "/status", key).errors.get(0));
        }
        // With null arguments the message appears twice after the -1 code.
        assertEquals("-1 arguments can not be null! arguments can not be null!", dart.call(CH, "init", null).errors.get(0));
        // uid alone may be left out: init still answers true.
        assertEquals(true, init("/token", "/status", "uid").value());
    }

    @Test
    public void uploadSendsStartProgressAndResult() throws Exception {
        upload("/token");
        assertEquals("start", ((Map<?, ?>) events.values.get(0)).get("event"));
        // The second-to-last event is progress 100 with an empty url, the last one the result.
        assertEquals(Map.of("event", "progress", "progress", 100, "url", ""), events.values.get(events.values.size() - 2));
        assertEquals("http://logs/1.zip", ((Map<?, ?>) events.values.get(events.values.size() - 1)).get("url"));
        // The token request is a form body with bizName and uid.
        assertEquals("bizName=b&uid=u", got.get("/token").getBody().readUtf8());
        RecordedRequest up = got.get("/up");
        assertEquals("t", up.getHeader("token"));
        ZipInputStream zip = new ZipInputStream(up.getBody().inputStream());
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            // Entry names end with the folder's name and a.log, so the zip keeps the added folder
            // as a directory.
            if (entry.getName().endsWith(tmp.getRoot().getName() + "/a.log")) {
                assertEquals("line", new String(zip.readAllBytes()));
                return;
            }
        }
        throw new AssertionError("a.log not in the zip");
    }

    @Test
    public void failedTokenCallIsStreamError() throws Exception {
        upload("/missing");
        // A 404 from the token URL ends as a stream error starting with the status.
        assertTrue(events.errors.get(0), events.errors.get(0).startsWith("404 "));
    }

    @Test
    public void resetPathLeavesNothingToSendAndCancelStopsEvents() throws Exception {
        init("/token", "/status");
        addFolder();
        dart.call(CH, "resetPath", null);
        dart.listen(EV, null, events);
        dart.call(CH, "upload", null);
        assertTrue(ended());
        // After resetPath no file is left, so upload ends with the -1 error, its message twice.
        assertEquals("[-1 no log file to upload no log file to upload]", events.errors.toString());
        // Cancelling the listener: a further upload adds no error within the next second.
        dart.listen(EV, null, null);
        dart.call(CH, "upload", null);
        Dart.idleUntil(() -> false, 1000);
        assertEquals(1, events.errors.size());
    }

    @Test
    public void fetchAtFirstIdleUploadsAndConfirms() throws Exception {
        addFolder();
        // The folder is added before init, so it is there when the fetch answer starts an upload.
        init("/token", "/fetch");
        // Robolectric runs idle handlers only once the main looper has run a message.
        new Handler(Looper.getMainLooper()).post(() -> { });
        // /fetch answers fetch true, so the plugin uploads and then posts the url from the /up
        // answer to /result.
        assertTrue(Dart.idleUntil(() -> got.containsKey("/result"), 10_000));
        // The URL is form-encoded in the body, ':' as %3A and '/' as %2F.
        assertEquals("bizName=b&uid=u&url=http%3A%2F%2Flogs%2F1.zip", got.get("/result").getBody().readUtf8());
    }

    @Test
    public void confirmFetchResult() throws Exception {
        init("/token", "/status");
        // Without effectUrl the call answers an error naming it.
        assertEquals("-1 parameter can not be null! effectUrl", dart.call(CH, "confirmFetchResult", null).errors.get(0));
        dart.call(CH, "confirmFetchResult", Dart.map("effectUrl", "http://e/1"));
        assertTrue(Dart.idleUntil(() -> got.containsKey("/result"), 10_000));
        assertEquals("bizName=b&uid=u&url=http%3A%2F%2Fe%2F1", got.get("/result").getBody().readUtf8());
    }

    @Test
    public void shakeStartsOneUploadUntilUnregistered() throws Exception {
        SensorManager sensors = (SensorManager) dart.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        init("/token", "/status");
        dart.listen(EV, null, events);
        dart.call(CH, "registerShake", null);
        // x goes 0, 30, 30 with gravity on z; these readings must start exactly one upload,
        // counted by its start events.
        for (float x : new float[]{0, 30, 30}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{x, 0, 9.8f}).build());
        }
        assertTrue(ended());
        assertEquals(1, events.values.stream().filter(e -> ((Map<?, ?>) e).get("event").equals("start")).count());
        dart.call(CH, "unRegisterShake", null);
        // unRegisterShake removes every listener from the sensor manager.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void registerWithServesTheSameCalls() throws Exception {
        // A helper with no plugin given: the plugin is registered through registerWith, and it
        // must answer the same calls and accept a listener on the event channel.
        Dart legacy = new Dart();
        InkeLogUploaderPlugin.registerWith(legacy.registrar());
        assertEquals("Android " + Build.VERSION.RELEASE, legacy.call(CH, "getPlatformVersion", null).value());
        assertTrue(legacy.listen(EV, null, events));
    }
}
