/*
 * Bridges a Flutter method channel to native push work: HTTP registration of the device and user,
 * plus a WebSocket long connection whose text frames can be forwarded back to Dart. onMethodCall
 * dispatches by method name, either to static registration helpers or to instance methods that own
 * the single socket in mWebSocket. initPush keeps the application in a static field that every
 * registration reads for the Android ID, so "init" must come before "bindUserId". The static
 * isTest flag picks the dev or release domain, and a volatile flag set by "registerPushListener"
 * decides whether incoming frames reach Dart or are only logged.
 */
package galvimex.talrivan_push;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.talrivan.network.talrivan_network.FlutterHttp;
import com.talrivan.network.talrivan_network.OkHttpClientManager;
import com.util.app_utils.logger.YLog;
import com.util.app_utils.utils.Jsons;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class GalviMexPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * The Dart side must open its MethodChannel with this same name, or calls from either side
     * find no handler.
     */
    public     static final String PLUGIN_NAME                = "com.talrivan.cupid/talrivan_push";

    public     static final String DEV_DOMAIN             = "https://devapi.push-service.example";
    public     static final String RELEASE_DOMAIN         = "https://api.push-service.example";
    public     static final String REGISTER_PATH          = "/api/push/register";
    public     static final String REGISTER_DEVICE_PATH   = "/api/push/device/register";
    public     static final String TAG = "GalviMexPlugin";

    private Application mContext;

    /**
     * Defaults to false, so registrations go to RELEASE_DOMAIN unless setIsTestEnv(true) runs
     * before them.
     */
    private static boolean isTest;

    /// The MethodChannel for the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached
    private MethodChannel mMethodChannel;

    /**
     * Static, unlike mContext, so the static register path can reach a content resolver without a
     * plugin instance.
     */
    private static Application sApplication;

    /** Set by registerPushListener: from then on the long connection's messages go to Dart. */
    private static volatile boolean sPushListenerRegistered;

    private WebSocket mWebSocket;

    // The registration answers are only logged.
    private static final Callback sRegisterCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            YLog.e(TAG, "register failed: %s %s", call.request().url(), e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // string() reads the whole response body into memory for the log line.
            YLog.i(TAG, "register: %s %d %s", call.request().url(), response.code(), response.body().string());
        }
    };

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.mMethodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(),
                PLUGIN_NAME);
        this.mMethodChannel.setMethodCallHandler(this);
        // getApplicationContext returns a Context; the cast gives initPush the Application it
        // stores.
        this.mContext = (Application) flutterPluginBinding.getApplicationContext();
    }

    // Registration entry point for the legacy (v1) plugin embedding.
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final GalviMexPlugin plugin = new GalviMexPlugin();
        plugin.mContext = (Application) registrar.context();
        final MethodChannel channel = new MethodChannel(registrar.messenger(), PLUGIN_NAME);
        // The push messages go to Dart through this channel.
        plugin.mMethodChannel = channel;
        channel.setMethodCallHandler(plugin);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        }
        else if (call.method.equals("init")) {
            // Uses the application saved at attach or registerWith; the auth token sent is the
            // empty string.
            initPush(this.mContext, "");
            result.success(null);
        }
        else if (call.method.equals("registerPushListener")) {
            registerPushListener();
            result.success(null);
        }
        else if (call.method.equals("bindUserId")) {
            // The Integer is unboxed into an int, so a missing userId throws NullPointerException
            // here.
            int userId = call.<Integer>argument("userId");
            registerWhenLogin(userId);
            // Answers 0 at once; the POST runs asynchronously, and its outcome only reaches the
            // log through sRegisterCallback.
            result.success(0);
        }
        else if (call.method.equals("unBindUserId")) {
            result.success(0);
        }
        else if (call.method.equals("connectLongConnection")) {
            // Dart ints that fit in 32 bits arrive as Integer, larger ones as Long; both are read
            // as a Number. A missing argument throws NullPointerException.
            long appSessionId = call.<Number>argument("appSessionId").longValue();
            String connectionUrl = call.<String>argument("connectionConfigUrl");
            int userId = call.<Integer>argument("userId");
            connectLongConnection(this.mContext, userId, appSessionId, connectionUrl);
            // Returns before the socket opens; open failures surface only in the listener's log.
            result.success(null);
        }
        else if (call.method.equals("closeLongConnection")) {
            closeLongConnection();
            result.success(null);
        }
        else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        mMethodChannel.setMethodCallHandler(null);
    }

    public static void initPush(Application application, String authToken) {
        sApplication = application;
        Map<String, Object> body = new HashMap<>();
        body.put("platform", "android");
        body.put("authToken", authToken);
        register(REGISTER_DEVICE_PATH, body);
    }

    public static void registerWhenLogin(int userId) {
        Map<String, Object> body = new HashMap<>();
        body.put("userId", userId);
        register(REGISTER_PATH, body);
    }

    /**
     * Posts the body with the device id to the dev or release domain. The device id needs the
     * application that initPush kept, so init must come first.
     */
    private static void register(String path, Map<String, Object> body) {
        // ANDROID_ID is read on every call, so each registration carries the same per-device id
        // alongside its own fields.
        body.put("deviceId", Settings.Secure.getString(sApplication.getContentResolver(), Settings.Secure.ANDROID_ID));
        FlutterHttp.post((getIsTestEnv() ? DEV_DOMAIN : RELEASE_DOMAIN) + path, body, null, null,
                sRegisterCallback, 0, 0, 0);
    }

    public static void registerPushListener() {
        // Nothing in this class clears the flag, so once set, forwarding stays on for the life of
        // the process.
        sPushListenerRegistered = true;
    }

    public static void setIsTestEnv(boolean isTest) {
        GalviMexPlugin.isTest = isTest;
    }

    public static boolean getIsTestEnv() {
        return GalviMexPlugin.isTest;
    }

    private void connectLongConnection(Application application, int userId, long appSessionId, String connectionUrl) {
        // Closing first keeps one socket per plugin: connecting twice, to URL A and then to URL B,
        // closes A and leaves only B in mWebSocket.
        closeLongConnection();
        Request request = new Request.Builder().url(connectionUrl).build();
        // The listener captures userId and appSessionId, so each socket logs in with the values of
        // the call that created it.
        mWebSocket = OkHttpClientManager.getClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // The login frame: {"userId": int, "appSessionId": long}
                Map<String, Object> login = new HashMap<>();
                login.put("userId", userId);
                login.put("appSessionId", appSessionId);
                webSocket.send(Jsons.toJson(login));
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                YLog.i(TAG, "push message: %s", text);
                if (sPushListenerRegistered) {
                    // OkHttp calls listeners on its own threads, while Flutter channel methods
                    // must be invoked on the main thread, hence the post to the main looper; when
                    // the flag is false the frame is logged and dropped, not queued.
                    new Handler(Looper.getMainLooper()).post(() -> mMethodChannel.invokeMethod("onPushMessage", text));
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // A failure is only logged; mWebSocket still points at the failed socket until the
                // next connect or close replaces it.
                YLog.e(TAG, "long connection failed: %s", t);
            }
        });
    }

    private void closeLongConnection() {
        // The null check makes a close before any connect, or a second close, do nothing.
        if (mWebSocket != null) {
            // Code 1000 is the WebSocket normal-closure status; setting the field to null
            // afterwards stops a later call from closing it again.
            mWebSocket.close(1000, null);
            mWebSocket = null;
        }
    }
}
