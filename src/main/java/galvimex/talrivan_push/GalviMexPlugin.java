package galvimex.talrivan_push;

import android.app.Application;
import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class GalviMexPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * This name must match the channel name used on the Dart side, or calls never reach this
     * handler.
     */
    public     static final String PLUGIN_NAME                = "com.talrivan.cupid/talrivan_push";

    public     static final String DEV_DOMAIN             = "https://devapi.push-service.example";
    public     static final String RELEASE_DOMAIN         = "https://api.push-service.example";
    public     static final String REGISTER_PATH          = "/api/push/register";
    public     static final String REGISTER_DEVICE_PATH   = "/api/push/device/register";
    public     static final String TAG = "GalviMexPlugin";

    private Application mContext;

    /**
     * Static, so the value is shared by every plugin instance and engine. It stays false until
     * setIsTestEnv is called.
     */
    private static boolean isTest;

    /// The MethodChannel for the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached
    private MethodChannel mMethodChannel;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.mMethodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(),
                PLUGIN_NAME);
        this.mMethodChannel.setMethodCallHandler(this);
        this.mContext = (Application) flutterPluginBinding.getApplicationContext();
    }

    // Registration entry point for the legacy (v1) plugin embedding.
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // mMethodChannel stays unset on this path; only onAttachedToEngine assigns it.
        final GalviMexPlugin plugin = new GalviMexPlugin();
        plugin.mContext = (Application) registrar.context();
        final MethodChannel channel = new MethodChannel(registrar.messenger(), PLUGIN_NAME);
        channel.setMethodCallHandler(plugin);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        }
        else if (call.method.equals("init")) {
            // Push is initialised with an empty auth token.
            initPush(this.mContext, "");
            result.success(null);
        }
        else if (call.method.equals("registerPushListener")) {
            registerPushListener();
            result.success(null);
        }
        else if (call.method.equals("bindUserId")) {
            // Unboxing throws NullPointerException if the call carries no userId.
            int userId = call.<Integer>argument("userId");
            registerWhenLogin(userId);
            result.success(0);
        }
        else if (call.method.equals("unBindUserId")) {
            result.success(0);
        }
        else if (call.method.equals("connectLongConnection")) {
            // Dart ints that fit in 32 bits arrive as Integer and are widened to long here. A
            // larger appSessionId arrives as Long, and this cast then throws ClassCastException. A
            // missing argument throws NullPointerException on unboxing.
            long appSessionId = (long)call.<Integer>argument("appSessionId");
            String connectionUrl = call.<String>argument("connectionConfigUrl");
            int userId = call.<Integer>argument("userId");
            connectLongConnection(this.mContext, userId, appSessionId, connectionUrl);
            result.success(null);
        }
        else if (call.method.equals("closeLongConnection")) {
            closeLongConnection();
            result.success(null);
        }
        else {
            // The Dart caller gets a MissingPluginException for any unlisted method name.
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Detaching the handler stops further calls from reaching this instance after the engine
        // goes away.
        mMethodChannel.setMethodCallHandler(null);
    }

    public static void initPush(Application application, String authToken) {
    }

    public static void registerWhenLogin(int userId) {
    }

    public static void registerPushListener() {
    }

    public static void setIsTestEnv(boolean isTest) {
        GalviMexPlugin.isTest = isTest;
    }

    public static boolean getIsTestEnv() {
        return GalviMexPlugin.isTest;
    }

    private void connectLongConnection(Application application, int userId, long appSessionId, String connectionUrl) {
    }

    private void closeLongConnection() {
    }
}
