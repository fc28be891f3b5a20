/*
 * Serves the Dart side's HTTP calls on one method channel, dispatching get, post, put, upload and
 * download to FlutterHttp. Each call reads url, headers, params and the three timeouts, then wraps
 * the result so answers are posted to the main looper. The first four methods answer through an
 * OkHttp callback, and download is given the wrapped result directly. Unknown methods get
 * notImplemented at once, on the calling thread.
 */
package com.talrivan.network.talrivan_network;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Serves FlutterHttp's requests on the Dart side's channel. Every answer is delivered on the main
 * looper.
 */
public class TalrivanNetworkPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * The Dart side must use exactly this channel name.
     */
    public static final String CHANNEL = "com.talrivan.cupid/talrivan_network";

    /**
     * Bound to the main looper, which is where the wrapped results deliver answers.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private MethodChannel mMethodChannel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The channel is created on attach, so this plugin handles no calls before the engine
        // attaches it.
        mMethodChannel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        mMethodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the handler is removed; later calls on the channel no longer reach this plugin.
        mMethodChannel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // All common arguments are read before the method is known, so absent ones are simply
        // null.
        String url = call.argument("url");
        Map<String, ?> headers = call.argument("headers");
        Map<String, ?> params = call.argument("params");
        // Missing timeouts are 0, which keeps the client's defaults.
        int connectTimeout = timeout(call, "connectTimeout");
        int readTimeout = timeout(call, "readTimeout");
        int writeTimeout = timeout(call, "writeTimeout");
        // Answers are wrapped once per call and shared by the callback and by download.
        MethodChannel.Result mainResult = onMainLooper(result);
        Callback callback = callback(mainResult);
        switch (call.method) {
            case "get":
                FlutterHttp.get(url, headers, params, callback, connectTimeout, readTimeout, writeTimeout);
                break;
            case "post":
                FlutterHttp.post(url, call.argument("body"), params, headers, callback, connectTimeout, readTimeout, writeTimeout);
                break;
            case "put":
                FlutterHttp.put(url, call.argument("body"), params, headers, callback, connectTimeout, readTimeout, writeTimeout);
                break;
            case "upload":
                FlutterHttp.upload(url, call.argument("filePath"), params, headers, callback, connectTimeout, readTimeout, writeTimeout);
                break;
            case "download":
                // Download answers through the main-looper result itself, not through the
                // callback.
                FlutterHttp.download(url, call.argument("filePath"), mainResult, connectTimeout, readTimeout, writeTimeout);
                break;
            default:
                result.notImplemented();
        }
    }

    private static int timeout(MethodCall call, String key) {
        // Accepting any Number covers the codec's Integer and Long alike; intValue keeps the low
        // 32 bits of a Long.
        Number value = call.argument(key);
        return value == null ? 0 : value.intValue();
    }

    /**
     * A successful response answers its body text; any other status answers an error with the
     * status code as text, the message and the body text.
     */
    private static Callback callback(final MethodChannel.Result result) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                FlutterHttp.handleFailedResponse(e, result);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response, and with it the body, on every path,
                // including when reading the body fails.
                try (Response closing = response) {
                    // The body is read fully into a string once, before the status decides between
                    // success and error.
                    String body = closing.body() == null ? null : closing.body().string();
                    if (closing.isSuccessful()) {
                        result.success(body);
                    } else {
                        // A 404 with message Not Found answers the error code "404", that message
                        // and the body text.
                        result.error(String.valueOf(closing.code()), closing.message(), body);
                    }
                } catch (IOException e) {
                    // A failure while reading the body is handled the same way as a failed
                    // request.
                    FlutterHttp.handleFailedResponse(e, result);
                }
            }
        };
    }

    /**
     * Whatever thread a callback runs on, each answer is posted to the main looper, where Flutter
     * expects replies on its channels.
     */
    private MethodChannel.Result onMainLooper(final MethodChannel.Result result) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                mMainHandler.post(() -> result.success(value));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                mMainHandler.post(() -> result.error(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                mMainHandler.post(result::notImplemented);
            }
        };
    }
}
