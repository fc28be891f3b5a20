/*
 * Connects a Flutter method channel and an event channel to the log upload manager. The "init"
 * call validates the business name and three URLs, sets the user id on the atom model, configures
 * the manager, and schedules one check for pending fetch tasks. It also creates the main-thread
 * handler that every upload or shake callback goes through, so events raised before init are
 * dropped. Those callbacks are turned into maps or errors on the event sink, which onListen sets
 * and onCancel or detach clears. "resetPath" clears the manager's private path set through a
 * cached reflective field.
 */
package com.wellara.inke_log_uploader;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;

import com.wellara.inke_log_uploader.manager.IKLogUploadManager;
import com.wellara.inke_log_uploader.manager.LogUploadConfig;
import com.wellara.inke_log_uploader.manager.LogUploadListener;
import com.util.app_utils.atom.AtomManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Set;

public class InkeLogUploaderPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Assigned only in onAttachedToEngine; the registerWith path creates its own local channels
     * and leaves these null.
     */
    private MethodChannel channel;
    private EventChannel eventChannel;
    private EventChannel.EventSink eventSink;

    /**
     * Created on each "init" call; until then setEventSuccessResult and setEventFailResult post
     * nothing.
     */
    private Handler handler;

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // Legacy registration that binds one new instance as handler for both channels under the
        // same names onAttachedToEngine uses.
        InkeLogUploaderPlugin instance = new InkeLogUploaderPlugin();
        final MethodChannel channel =
                new MethodChannel(registrar.messenger(), "inke_log_uploader");
        channel.setMethodCallHandler(instance);
        final EventChannel eventChannel =
                new EventChannel(registrar.messenger(), "inke_log_uploader_url");
        eventChannel.setStreamHandler(instance);
    }


    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The method channel name and the event channel name must match the names the Dart side
        // uses, or calls and events never arrive.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_log_uploader");
        channel.setMethodCallHandler(this);
        eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "inke_log_uploader_url");
        eventChannel.setStreamHandler(this);

    }

    private PluginRegistry.Registrar registrar = null;
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (call.method.equals("init")){
            // Built before argument checks, so even a failed init enables event delivery.
            handler = new Handler(Looper.getMainLooper());
            if (call.arguments != null) {
                // The four required values are checked in order, and the first missing or empty
                // one is reported by name as the error details.
                final String bizName = parseParam(call, "bizName");
                if (TextUtils.isEmpty(bizName)) {
                    paramError(result, "bizName");
                    return;
                }

                final String tokenUrl = parseParam(call, "tokenUrl");
                if (TextUtils.isEmpty(tokenUrl)) {
                    paramError(result, "tokenUrl");
                    return;
                }
                final String queryStatusUrl = parseParam(call, "queryStatusUrl");
                if (TextUtils.isEmpty(queryStatusUrl)) {
                    paramError(result, "queryStatusUrl");
                    return;
                }
                final String updateResultUrl = parseParam(call, "updateResultUrl");
                if (TextUtils.isEmpty(updateResultUrl)) {
                    paramError(result, "updateResultUrl");
                    return;
                }
                // Not validated, so an absent uid becomes "" and is passed on to the atom builder
                // and to the config.
                final String uid = parseParam(call, "uid");

                // The atom model is initialised with the application only when it has no uid yet;
                // afterwards the uid is set with an empty sid in either case.
                String id = AtomManager.getInstance().getAtomModel().getUid();
                if (TextUtils.isEmpty(id)) {
                    AtomManager.getInstance().initAtom(getApplication());
                }
                AtomManager.getInstance().getAtomBuilder().setUidSid(uid, "").build();

                // Each getter returns values captured from this call; getContext resolves the
                // application on every call and may return null.
                IKLogUploadManager.getInstance().init(new LogUploadConfig() {
                    @Override
                    public Context getContext() {
                        return getApplication();
                    }

                    @Override
                    public String getBizName() {
                        return bizName;
                    }

                    @Override
                    public String getTokenUrl() {
                        return tokenUrl;
                    }

                    @Override
                    public String getUid() {
                        return uid;
                    }

                    @Override
                    public String getStatusQueryUrl() {
                        return queryStatusUrl;
                    }

                    @Override
                    public String getResultUpdateUrl() {
                        return updateResultUrl;
                    }
                });
                // 支持主线程闲时检查
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Returning false removes the idle handler after its first run, so the
                    // fetch-task query happens once, the first time the main queue goes idle.
                    Looper.getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {

                        @Override
                        public boolean queueIdle() {
                            IKLogUploadManager.getInstance().queryFetchTask();
                            return false;
                        }
                    });
                } else {
                    // Looper.getQueue exists only from API 23, so older devices run the same query
                    // once after a fixed 10 * 1000 ms, that is 10 seconds.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            IKLogUploadManager.getInstance().queryFetchTask();
                        }
                    }, 10 * 1000);
                }
                result.success(true);
            } else {
                result.error(String.valueOf(-1), "arguments can not be null!", "arguments can not be null!");
            }
        } else if (call.method.equals("addPath")) {
            if (call.arguments != null) {
                // Takes the whole argument as the path through toString rather than reading a
                // named key.
                String path = call.arguments.toString();
                IKLogUploadManager.getInstance().addPath(path);
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("resetPath")) {
            // The Field lookup is done once and cached in fPathField; later calls reuse it and
            // clear whatever set the manager currently holds.
            try {
                if (fPathField == null) {
                    fPathField = IKLogUploadManager.class.getDeclaredField("mPaths");
                    fPathField.setAccessible(true);
                }
                final Set<String> mPaths = (Set<String>) fPathField.get(IKLogUploadManager.getInstance());
                if (mPaths != null) {
                    mPaths.clear();
                }
                result.success(true);
            } catch (NoSuchFieldException e) {
                paramError(result, "IKLogUploadManager not found mPaths");
            } catch (IllegalAccessException e) {
                paramError(result, "mPaths Field Access fail");
            }
        } else if (call.method.equals("registerShake")) {
            // 开启摇一摇监听
            IKLogUploadManager.getInstance().registerShake(new LogUploadListener() {
                @Override
                public void onStart() {
                    setEventSuccessResult("start", 0, "");
                }

                @Override
                public void onProgress(long fileLength, long uploadLength) {
                    // Multiplies before dividing in long arithmetic so small ratios are not cut to
                    // zero, for example 512 of 2048 bytes gives 51200 / 2048 = 25.
                    setEventSuccessResult("progress", (int) (uploadLength*100/fileLength), "");
                }

                @Override
                public void onSuccess(String urlResult) {
                    setEventSuccessResult("result", 0, urlResult);
                }

                @Override
                public void onFailure(int code, String message) {
                    setEventFailResult(code, message);
                }
            });
            result.success(true);
        } else if (call.method.equals("unRegisterShake")) {
            // 关闭摇一摇监听
            IKLogUploadManager.getInstance().unRegisterShake();
            result.success(true);
        } else if (call.method.equals("confirmFetchResult")) {
            // Rejects a missing or empty effectUrl before telling the manager the fetch result was
            // handled.
            String effectUrl = parseParam(call, "effectUrl");
            if (TextUtils.isEmpty(effectUrl)) {
                paramError(result, "effectUrl");
                return;
            }
            IKLogUploadManager.getInstance().confirmFetchResult(effectUrl);
            result.success(true);
        } else if (call.method.equals("upload")) {
            // The method result only reports that the upload was started; progress, the final URL
            // or the failure arrive later on the event channel.
            IKLogUploadManager.getInstance().upload(new LogUploadListener() {
                @Override
                public void onStart() {
                    setEventSuccessResult("start", 0, "");
                }

                @Override
                public void onProgress(long fileLength, long uploadLength) {
                    setEventSuccessResult("progress", (int) (uploadLength*100/fileLength), "");
                }

                @Override
                public void onSuccess(String urlResult) {
                    setEventSuccessResult("result", 0, urlResult);
                }

                @Override
                public void onFailure(int code, String message) {
                    setEventFailResult(code, message);
                }
            });
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Posts to the main looper because the event sink must be used on the platform thread, and
     * checks the sink inside the runnable so a cancel between post and run drops the event.
     */
    private void setEventSuccessResult(final String event, final int progress, final String url) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("event", event);
                    params.put("progress", progress);
                    params.put("url", url);
                    if(eventSink != null) {
                        eventSink.success(params);
                    }
                }
            });
        }
    }

    /**
     * Sends the numeric code as a string error code and uses the message as both message and
     * details.
     */
    private void setEventFailResult(final int errorCode, final String errMsg) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(eventSink != null) {
                        eventSink.error(String.valueOf(errorCode), errMsg, errMsg);
                    }
                }
            });
        }
    }
    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Clearing the sink here also stops any callbacks already posted to the handler from
        // emitting after detach.
        channel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        eventSink = null;
    }


    /**
     * Returns "" when the key is missing or maps to null, so callers can test with
     * TextUtils.isEmpty alone.
     */
    private String parseParam(MethodCall call, String key) {
        final String retValue;
        if (call.argument(key) != null) {
            retValue = call.argument(key);
        } else {
            retValue = "";
        }
        return retValue;
    }

    private void paramError(MethodChannel.Result result, String param) {
        result.error(String.valueOf(-1), "parameter can not be null!", param);
    }

    /**
     * Reads the current application through reflection on ActivityThread; any reflection failure
     * is printed and gives null.
     */
    private Application getApplication() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Application application = (Application) activityThreadClass.getMethod("currentApplication").invoke(null, (Object[]) null);
            if (application != null) {
                return application;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        // Only one listener is held; a new listen replaces the previous sink.
        this.eventSink = eventSink;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }
    /**
     * Lazily resolved and made accessible by the first "resetPath" call.
     */
    private Field fPathField = null;
}
