package testutil;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import org.robolectric.RuntimeEnvironment;

/** Plays Dart for the tests: attaches plugins through the Flutter stand-in and records what comes back. */
public class Dart extends BinaryMessenger {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Method calls that native code sent to Dart. */
    public final List<MethodCall> received = new CopyOnWriteArrayList<>();

    public Dart(FlutterPlugin... plugins) {
        for (FlutterPlugin plugin : plugins) {
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, this));
        }
    }

    public PluginRegistry.Registrar registrar() {
        return new PluginRegistry.Registrar() {
            public android.content.Context context() { return app; }
            public BinaryMessenger messenger() { return Dart.this; }
        };
    }

    @Override
    public void toDart(String channel, String method, Object arguments) {
        received.add(new MethodCall(method, arguments));
    }

    /** Calls a method on the main thread and runs the main looper until it answers. */
    public Answer call(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        call(channel, new MethodCall(method, arguments), answer);
        idleUntil(answer::answered, 10_000);
        return answer;
    }

    /** The arguments of the calls to Dart of that method, in order. */
    public List<Object> sent(String method) {
        List<Object> arguments = new CopyOnWriteArrayList<>();
        received.stream().filter(call -> call.method.equals(method)).forEach(call -> arguments.add(call.arguments));
        return arguments;
    }

    /** Runs the main looper until the condition holds or the time passes; gives the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        for (long end = System.currentTimeMillis() + millis; ; ) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** A method's answer, or the events of a stream. */
    public static class Answer implements MethodChannel.Result, EventChannel.EventSink {
        public final List<Object> values = new CopyOnWriteArrayList<>();
        /** "code message details" of each error. */
        public final List<String> errors = new CopyOnWriteArrayList<>();
        public volatile boolean notImplemented;

        @Override
        public void success(Object value) {
            values.add(value);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            errors.add(errorCode + " " + errorMessage + " " + errorDetails);
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }

        public boolean answered() {
            return !values.isEmpty() || !errors.isEmpty() || notImplemented;
        }

        public Object value() {
            return values.isEmpty() ? "no answer: " + errors : values.get(0);
        }
    }
}
