/*
 * Takes analytics calls from Flutter. init creates the Tracker for a url, and sendTrack hands a
 * copy of the call's argument map to FlutterTracker. enableQueryLogid sets a static flag. Each
 * known call replies success(null) after its work returns, and any other name gets notImplemented.
 */
package com.wellara.inke_data_analytics;

import com.wellara.inke_data_analytics.track.Tracker;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Serves "init", "sendTrack" and "enableQueryLogid" on "inke_data_analytics".
 */
public class InkeDataAnalyticsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static final String CHANNEL = "inke_data_analytics";

    /**
     * Read by FlutterTracker: while on, logid is one of the query parameters.
     */
    public static boolean enableQueryLogid = false;

    private MethodChannel mMethodChannel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        mMethodChannel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        mMethodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        mMethodChannel.setMethodCallHandler(null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "init":
                // Each init makes a new Tracker, so afterwards getInstance returns an instance
                // with no waiting events.
                Tracker.init(call.argument("url"));
                result.success(null);
                break;
            case "sendTrack":
                // FlutterTracker removes keys from the map, so it gets a mutable copy.
                FlutterTracker.sendTrack(new HashMap<>((Map<String, ?>) call.arguments));
                result.success(null);
                break;
            case "enableQueryLogid":
                // Only a true Boolean turns the flag on; a missing, null or non-boolean value
                // turns it off.
                enableQueryLogid = Boolean.TRUE.equals(call.argument("enable"));
                result.success(null);
                break;
            default:
                // notImplemented is the only reply here; no success follows.
                result.notImplemented();
        }
    }
}
