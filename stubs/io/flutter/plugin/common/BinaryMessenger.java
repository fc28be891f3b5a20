// Stand-in for the Flutter engine's messenger. It keeps each channel's method handler and stream
// handler by name, so that a host can deliver a call or open a stream, and passes on to the host,
// through toDart, each method call that native code sends to Dart.
package io.flutter.plugin.common;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** A method call from native code to Dart; a host overrides this to receive it. */
    public void toDart(String channel, String method, Object arguments) {
    }

    /**
     * Delivers a call from Dart; a channel without a handler answers notImplemented, and a handler's
     * RuntimeException answers error "error" with its message and stack trace, as the engine does.
     */
    public void call(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }

    /** Dart starts (sink given) or cancels (sink null) listening on an event channel. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null && sink != null) {
            handler.onListen(arguments, sink);
        } else if (handler != null) {
            handler.onCancel(arguments);
        }
        return handler != null;
    }
}
