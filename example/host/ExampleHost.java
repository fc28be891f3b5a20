// The example host (not a test): under Robolectric it plays the app that starts YLog, and the
// Flutter engine that attaches every plugin and carries Dart's calls to them. It reads one call a
// line from stdin, `<channel> <method> [JSON arguments]` (on an event channel, method listen or
// cancel), and prints each answer and each call or event that native code sends to Dart.
package host;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.talrivan.network.talrivan_network.TalrivanNetworkPlugin;
import com.talrivan.reshape.TalriVanReshape;
import com.util.app_utils.logger.LogConfig;
import com.util.app_utils.logger.YLog;
import com.wellara.inke_data_analytics.InkeDataAnalyticsPlugin;
import com.wellara.inke_log_uploader.InkeLogUploaderPlugin;

import galvimex.talrivan_push.GalviMexPlugin;
import im.zego.zegoexpress.ZegoExpressEngine;
import im.zego.zegoexpress.callback.IZegoCustomVideoProcessHandler;
import im.zego.zegoexpress.constants.ZegoPublishChannel;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs as one Robolectric test, so the Android framework, the main looper and the sensor manager
 * are simulated in the JVM. The run method plays the app start, attaches the plugins and then
 * serves stdin until it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Used only to print answers, events and calls to Dart as JSON.
     */
    private static final Gson GSON = new Gson();
    /**
     * Set by a method call's result or by a successful listen, and cleared before each input line;
     * idle stops waiting as soon as it is true. It is volatile because a result may be delivered
     * on another thread than the one running idle.
     */
    private volatile boolean mAnswered;

    /**
     * Runs the single test through JUnitCore, so the host starts as a plain program without a test
     * runner. It prints each failure's trace and exits with 1 on any failure, otherwise 0.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("host failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The order is: logging first, then the engine and plugins, then the simulated device,
        // then the stdin loop.
        Application app = RuntimeEnvironment.getApplication();
        // The app's start. Robolectric removes the app's files dir at exit, so the logs go where
        // they stay.
        LogConfig config = new LogConfig();
        // Both paths are relative to the working directory, made absolute so YLog gets a full
        // path.
        config.logPath = new File("target/example-host/iklogger").getAbsolutePath();
        config.cachePath = new File("target/example-host/recorder_log").getAbsolutePath();
        YLog.init(app, config, null);
        System.out.println("log path: " + config.logPath);

        // The Flutter engine.
        BinaryMessenger messenger = new BinaryMessenger() {
            @Override
            public void toDart(String channel, String method, Object arguments) {
                // Every call or event a plugin sends towards Dart ends up here and is printed as
                // its channel, its method and its JSON arguments.
                System.out.println(channel + " -> Dart " + method + " " + GSON.toJson(arguments));
            }
        };
        // One binding is shared by all five plugins, so each registers its channels on the same
        // messenger, and call and listen below reach them by channel name.
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);
        for (FlutterPlugin plugin : new FlutterPlugin[]{new GalviMexPlugin(), new TalrivanNetworkPlugin(), new TalriVanReshape(),
                new InkeDataAnalyticsPlugin(), new InkeLogUploaderPlugin()}) {
            plugin.onAttachedToEngine(binding);
        }
        // Prints each texture id the video engine reports handed back, so a #frames run shows
        // which textures the process handler returned.
        ZegoExpressEngine.getEngine().onTextureSent = texture -> System.out.println("texture sent back " + texture);

        // The device: an Android id, as a phone has, and an accelerometer, which a line `#shake` shakes once.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b9c3d4e6f");
        // Robolectric's sensor manager has no accelerometer unless one is added, so without this
        // getDefaultSensor for that type would return null in #shake and in any code that asks for
        // it.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // The limit of 3 keeps JSON arguments whole when they contain spaces: `chan get {"a":
            // 1, "b": 2}` splits into chan, get and {"a": 1, "b": 2}.
            String[] parts = line.trim().split("\\s+", 3);
            // A blank line trims to "" and splits into the single part "", so it is skipped.
            if (parts[0].isEmpty()) {
                continue;
            }
            // Cleared per line so the idle below waits for this line's answer, not an earlier one.
            mAnswered = false;
            // Arguments are parsed before the line's kind is checked, so malformed JSON throws out
            // of run even on a #shake line, and main reports it as a failure.
            Object arguments = parts.length > 2 ? toJava(JsonParser.parseString(parts[2])) : null;
            // #shake is tested before the length check because it takes no method. Its values put
            // x at 30 and y at 0, so a registered OrientationSensor would record ROTATE_90. #shake
            // and #frames set no answer, so the idle after them waits the full five seconds.
            if (parts[0].equals("#shake")) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{30, 0, 9.8f}).build());
                System.out.println("shaken");
            } else if (parts.length < 2) {
                System.out.println("expected: <channel> <method> [JSON arguments]");
                continue;
            } else if (parts[0].equals("#frames")) {
                // Integer.parseInt throws on a count that is not a whole number, which ends the
                // run.
                frames(Integer.parseInt(parts[1]));
            } else if (parts[1].equals("listen") || parts[1].equals("cancel")) {
                // cancel passes a null sink and listen a fresh printing sink. A true return also
                // counts as the answer, so the idle after it returns at once.
                mAnswered = messenger.listen(parts[0], arguments, parts[1].equals("cancel") ? null : eventSink(parts[0]));
                System.out.println(mAnswered ? parts[1] + " " + parts[0] : "no event channel " + parts[0]);
            } else {
                // The result prints the input line with its answer and sets mAnswered, whether the
                // plugin answers at once or later through the main looper.
                messenger.call(parts[0], new MethodCall(parts[1], arguments), result(line));
            }
            // Answers a plugin posts to the main looper only run while idle advances it, so this
            // is where deferred answers and events get printed.
            idle(5000);
        }
        // Events that come after the last answer.
        mAnswered = false;
        // With mAnswered false this always runs the full three seconds, giving late events time to
        // arrive.
        idle(3000);
        // Flushed here because main ends the JVM with System.exit right after the test returns.
        YLog.flush();
    }

    /** Runs the main looper until the answer comes or the time passes. */
    private void idle(long millis) throws InterruptedException {
        // Each step moves Robolectric's paused main looper forward by 10 ms and runs what is due,
        // then sleeps 10 ms of real time so background threads can progress and post their work.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !mAnswered; ) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The video engine: onStart, the captured texture frames 1 to count and onStop to the registered handler. */
    private void frames(int count) {
        // Read from the engine each time, so #frames sees a handler registered by any earlier
        // call.
        IZegoCustomVideoProcessHandler handler = ZegoExpressEngine.getEngine().customVideoProcessHandler;
        if (handler == null) {
            System.out.println("no video process handler (enableReshapeBeauty registers it)");
            return;
        }
        handler.onStart(ZegoPublishChannel.MAIN);
        for (int texture = 1; texture <= count; texture++) {
            // After each frame the main looper is idled so that work a frame posts runs before the
            // next one; every frame is 720 by 1280 with the current time as its timestamp.
            handler.onCapturedUnprocessedTextureData(texture, 720, 1280, System.currentTimeMillis(), ZegoPublishChannel.MAIN);
            shadowOf(getMainLooper()).idle();
        }
        handler.onStop(ZegoPublishChannel.MAIN);
    }

    /**
     * The input line is captured so each answer is printed next to the call that produced it.
     */
    private MethodChannel.Result result(String line) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer("result " + GSON.toJson(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer("error " + errorCode + " " + errorMessage + " " + GSON.toJson(errorDetails));
            }

            @Override
            public void notImplemented() {
                answer("notImplemented");
            }

            private void answer(String text) {
                System.out.println(line + " => " + text);
                mAnswered = true;
            }
        };
    }

    /**
     * Unlike a method result, events never set mAnswered, so they do not cut an idle short.
     */
    private static EventChannel.EventSink eventSink(String channel) {
        return new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                System.out.println(channel + " event " + GSON.toJson(event));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(channel + " event error " + errorCode + " " + errorMessage + " " + GSON.toJson(errorDetails));
            }
        };
    }

    /** JSON as Flutter's codec delivers it: whole numbers as Integer, or Long when they are too big. */
    private static Object toJava(JsonElement element) {
        // Recursion converts nested arrays and objects the same way; a JSON null becomes a Java
        // null.
        if (element.isJsonNull()) {
            return null;
        } else if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            element.getAsJsonArray().forEach(item -> list.add(toJava(item)));
            return list;
        } else if (element.isJsonObject()) {
            // LinkedHashMap keeps the keys in the order they appear in the JSON text.
            Map<String, Object> map = new LinkedHashMap<>();
            element.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), toJava(entry.getValue())));
            return map;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        // The number's original text decides the type: 1e3 does not match the pattern below and
        // becomes the Double 1000.0.
        String text = primitive.getAsString();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        } else if (!primitive.isNumber()) {
            return text;
        } else if (!text.matches("-?\\d+")) {
            return primitive.getAsDouble();
        }
        long value = primitive.getAsLong();
        // 3000000000 cast to int is -1294967296, which differs, so it stays a Long, while 5 stays
        // an Integer. Both branches are cast to Object because otherwise the conditional would
        // promote the int to long.
        return value == (int) value ? (Object) (int) value : (Object) value;
    }
}
