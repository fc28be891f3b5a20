/*
 * Bridges a Flutter method channel to a ReshapeBeauty. onAttachedToEngine builds the channel and a
 * TalriVanBeauty that holds that same channel, then registers this class as the handler.
 * onMethodCall picks the ReshapeBeauty method by the call's name, reads each argument from the
 * call by key, and replies success(null) once that method returns; an unknown name gets
 * notImplemented instead. onDetachedFromEngine only unhooks the handler.
 */
package com.talrivan.reshape;

import com.talrivan.reshape.videofilter.TalriVanBeauty;

import java.util.List;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The beauty plugin: serves each ReshapeBeauty method under its own name, with the arguments named
 * as TalriVanBeauty's parameters, and answers success(null).
 */
public class TalriVanReshape implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * The Dart side must open its channel under this exact string, or its calls never reach this
     * handler.
     */
    public static final String CHANNEL = "com.talrivan.cupid/talrivan_reshape";

    private MethodChannel mMethodChannel;
    private ReshapeBeauty mBeauty;

    /**
     * The operations the channel exposes; onMethodCall has one case per method here, so adding a
     * method needs both a declaration and a case with the same name.
     */
    public interface ReshapeBeauty {
        void setBeautyLogEnable(boolean logEnable, String logLevel);

        void enableBeautyPipeLine(boolean isEnable);

        void enableBeautyControl(int failCount, boolean isEnableReport, boolean isReturnEnable);

        void enableExternalVideoFilterFactory(Boolean isEnable);

        void enableReshapeBeauty(Boolean isEnable);

        void setLicensePath(String path);

        void setBeautyModelPath(String path);

        void startBeauty();

        void initByteEffect();

        void disposeByteEffect();

        void loadResource(boolean forceUpdate);

        void setComposeNodes(List<String> nodes);

        void updateComposerNodeIntensity(String path, String key, Double intensity);

        void removeComposerNodes(String path, String key);

        void setFilter(String path);

        void updateFilterIntensity(Double intensity);

        void appendComposeNodes(List<String> nodes);

        void setSticker(String path);

        void closeAsyncRender(Boolean closes);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        mMethodChannel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        // TalriVanBeauty receives the same channel this handler listens on.
        mBeauty = new TalriVanBeauty(binding.getApplicationContext(), mMethodChannel);
        // The handler is registered last, so no call can reach onMethodCall before mBeauty is set.
        mMethodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Clearing the handler stops further calls; mMethodChannel and mBeauty are kept as they
        // are.
        mMethodChannel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each call.argument is cast to the parameter's type by inference. A value of another type
        // throws ClassCastException, and a missing key passed to a primitive parameter (logEnable,
        // failCount, forceUpdate, the first isEnable) throws NullPointerException on unboxing.
        // Boxed parameters such as Boolean and Double receive null as is. A Dart int too large for
        // 32 bits arrives as a Long and fails the cast to int for failCount.
        switch (call.method) {
            case "setBeautyLogEnable":
                mBeauty.setBeautyLogEnable(call.argument("logEnable"), call.argument("logLevel"));
                break;
            case "enableBeautyPipeLine":
                mBeauty.enableBeautyPipeLine(call.argument("isEnable"));
                break;
            case "enableBeautyControl":
                mBeauty.enableBeautyControl(call.argument("failCount"), call.argument("isEnableReport"), call.argument("isReturnEnable"));
                break;
            case "enableExternalVideoFilterFactory":
                mBeauty.enableExternalVideoFilterFactory(call.argument("isEnable"));
                break;
            case "enableReshapeBeauty":
                mBeauty.enableReshapeBeauty(call.argument("isEnable"));
                break;
            case "setLicensePath":
                mBeauty.setLicensePath(call.argument("path"));
                break;
            case "setBeautyModelPath":
                mBeauty.setBeautyModelPath(call.argument("path"));
                break;
            case "startBeauty":
                mBeauty.startBeauty();
                break;
            case "initByteEffect":
                mBeauty.initByteEffect();
                break;
            case "disposeByteEffect":
                mBeauty.disposeByteEffect();
                break;
            case "loadResource":
                mBeauty.loadResource(call.argument("forceUpdate"));
                break;
            case "setComposeNodes":
                mBeauty.setComposeNodes(call.argument("nodes"));
                break;
            case "updateComposerNodeIntensity":
                mBeauty.updateComposerNodeIntensity(call.argument("path"), call.argument("key"), call.argument("intensity"));
                break;
            case "removeComposerNodes":
                mBeauty.removeComposerNodes(call.argument("path"), call.argument("key"));
                break;
            case "setFilter":
                mBeauty.setFilter(call.argument("path"));
                break;
            case "updateFilterIntensity":
                mBeauty.updateFilterIntensity(call.argument("intensity"));
                break;
            case "appendComposeNodes":
                mBeauty.appendComposeNodes(call.argument("nodes"));
                break;
            case "setSticker":
                mBeauty.setSticker(call.argument("path"));
                break;
            case "closeAsyncRender":
                mBeauty.closeAsyncRender(call.argument("closes"));
                break;
            default:
                // Returns here so that notImplemented is the only reply; the success below would
                // otherwise send a second one.
                result.notImplemented();
                return;
        }
        // The reply is sent only after the beauty method returns; an exception thrown by that
        // method skips this line.
        result.success(null);
    }
}
