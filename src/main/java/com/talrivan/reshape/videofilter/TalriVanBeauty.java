/*
 * Bridges Flutter method-channel calls to a per-frame video effect pipeline. enableReshapeBeauty
 * creates a ZegoBytedEffectsVideoProcess and registers it as the engine's custom video process
 * handler. startBeauty or initByteEffect then builds the process's effect manager, and the process
 * itself initializes the effect when publishing starts or a frame arrives. Until isEffectNotReady
 * turns false, effect edits are dropped; only the compose node list is kept for later. Results go
 * back to Flutter through onEffectInitFinish, onLoadResourceFinish and onBeautyDealFailed, each
 * posted to the main thread. The static paths and flags are shared by every instance.
 */
package com.talrivan.reshape.videofilter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.labcv.core.effect.EffectManager;
import com.bytedance.labcv.core.task.UnzipTask;
import com.effectsar.labcv.effectsdk.EffectsSDKEffectConstants;
import com.effectsar.labcv.effectsdk.LogCallBack;
import com.talrivan.reshape.TalriVanReshape;
import com.talrivan.reshape.PluginContext;
import com.util.app_utils.logger.YLog;

import im.zego.zegoexpress.ZegoExpressEngine;
import im.zego.zegoexpress.constants.ZegoVideoBufferType;
import im.zego.zegoexpress.entity.ZegoCustomVideoProcessConfig;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;

public class TalriVanBeauty implements TalriVanReshape.ReshapeBeauty {

    /**
     * Static, so it is shared by every instance; the setters store "" instead of null.
     */
    public static String BEAUTY_MODEL_PATH = "";

    public static String LICENSE_PATH = "";

    /**
     * Static and only written by closeAsyncRender; null arguments leave the previous value in
     * place.
     */
    public static Boolean CLOSE_ASYNC_RENDER = false;

    /**
     * Static gate read by startBeauty and initByteEffect; enableReshapeBeauty turns a null
     * argument into false.
     */
    public static boolean isEnableBeauty = true;

    /**
     * Static flag that startBeauty sets to true and no method here sets back to false. The frame
     * processor reads it through OnCallBack.getBeautyFinish to choose between passthrough and the
     * effect path.
     */
    public static boolean isBeautyFinish = false;

    /**
     * Replaced with a fresh instance on every enableReshapeBeauty call and null before the first
     * one, in which case the effect methods below return early.
     */
    private ZegoBytedEffectsVideoProcess bytedEffectsProcess;

    private final Context mContext;

    private MethodChannel mChannel;

    private EffectManager.OnEffectListener mOnEffectListener;

    /**
     * Becomes true the first time setComposeNodes reaches the manager and is not reset here, even
     * when enableReshapeBeauty swaps in a new process.
     */
    private volatile boolean isComposeNodesSet = false;

    /**
     * Last non-empty list given to setComposeNodes, kept so checkComposeNodesSet can apply it once
     * effects become ready.
     */
    private List<String> mComposeNodes;
    /**
     * Given to every new process; its getters read the fields at call time, so later flag changes
     * reach an existing process without rebuilding it.
     */
    private TalriVanBeauty.OnCallBack mOnCallBack;


    public boolean isRegister = false;
    public boolean isBeautyLog = false;

    /**
     * Reaches the SDK only inside registerCallback; setBeautyLogEnable just stores it.
     */
    private EffectsSDKEffectConstants.LogLevel mLogLevel = EffectsSDKEffectConstants.LogLevel.BEF_AI_LOG_LEVEL_DEFAULT;
    /**
     * 美颜pipeline FaceU 设置
     */
    public boolean isEnableBeautyPipeLine = true;

    //美颜失败的服务报警
    private boolean isBeautyTrackEnable = false;
    //美颜处理失败时是否直接返回(不发送当前帧)
    public boolean returnEnable = true;
    /**
     * Copied into each process as its failure threshold; at 0, the default, the process never
     * reports PRE_BEAUTY_ERROR.
     */
    private int beautyTrackFailCount = 0;

    /**
     * Every channel invocation is posted here so it runs on the main thread, whichever thread
     * raised the callback.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    HashMap<Integer, String> mBeautyDealResultMap = new HashMap<Integer, String>() {{
        put(ZegoBytedEffectsVideoProcess.DOWNLOAD_ERROR, "beauty download failed");
        put(ZegoBytedEffectsVideoProcess.PRE_BEAUTY_ERROR, "generateDstTexture failed");
    }};

    /**
     * Lets the frame processor query readiness and the return policy, and report errors, without
     * holding this class.
     */
    public interface OnCallBack {
        //美颜显示初始化完成?
        boolean getBeautyFinish();
        //记录美颜异常统计情况
        void trackBeautyDealFailed(int index);
        //美颜处理失败时是否直接返回
        boolean getReturnEnable();
    }


    /**
     * Builds both listeners right away so they exist before enableReshapeBeauty passes them to a
     * process.
     */
    public  TalriVanBeauty(Context context, MethodChannel channel){
        YLog.i("美颜_Beauty", "原生 TalriVanBeauty 创建");
        PluginContext.setPluginContext(context);
        this.mContext = context;
        this.mChannel = channel;
        initEffectListener();
    }


    /**
     * Creates the two callback objects once; every process created later shares them.
     */
    private void initEffectListener(){
        mOnEffectListener = new EffectManager.OnEffectListener() {
            @Override
            public void onEffectInitialized() {
                YLog.i("美颜_Beauty 原生 initializeSDK 执行完成 onEffectInitFinish开始回传flutter");
                backFlutterOnEffectInitFinish();
            }
        };

        mOnCallBack = new OnCallBack() {
            //美颜初始化完成 (最终状态)
            @Override
            public boolean getBeautyFinish() {
                return isBeautyFinish;
            }
            //美颜异常信息记录
            @Override
            public void trackBeautyDealFailed(int index) {
                // Reports only after enableBeautyControl turned reporting on. The process already
                // skips codes it has recorded, so Flutter hears each code at most once between
                // onStart and onStop.
                if(isBeautyTrackEnable){
                    backFlutterBeautyDealFailed(index);
                }
            }

            //美颜处理失败时是否直接返回
            @Override
            public boolean getReturnEnable() {
                return returnEnable;
            }

        };

    }

    /**
     * Needs the whole chain from process to render manager, which exists only after startBeauty or
     * initByteEffect built the effect manager. An earlier call does nothing and leaves isRegister
     * false, so a later call can still register.
     */
    public void registerCallback(){
        if(!isRegister && bytedEffectsProcess != null && bytedEffectsProcess.getThirdRTCEffectManager() != null && bytedEffectsProcess.getThirdRTCEffectManager().getEffectManager() != null
                && bytedEffectsProcess.getThirdRTCEffectManager().getEffectManager().getRenderManager() != null
        ){
            // This flag is cleared only when enableReshapeBeauty replaces the process, so a log
            // level chosen after registration is stored in mLogLevel but not passed to the SDK by
            // this method.
            isRegister = true;
            YLog.i("美颜_Beauty 原生 registerCallback mLogLevel="+mLogLevel);
            //设置SDK的LOG等级
            bytedEffectsProcess.getThirdRTCEffectManager().getEffectManager().getRenderManager().setLogLevel(mLogLevel);
            //设置SDK的LOG回调
            bytedEffectsProcess.getThirdRTCEffectManager().getEffectManager().getRenderManager().registerLogCallback(new LogCallBack() {
                @Override
                public void callback(int i, String s) {
                    YLog.i("美颜_Beauty beauty_SDK_Log i="+i +" s="+s);
                }
            });
        }
    }

    @Override
    public void setBeautyLogEnable(boolean logEnable, String logLevel) {
        YLog.i("美颜_Beauty 原生 setBeautyLogEnable logEnable="+logEnable +" logLevel="+logLevel);
        isBeautyLog = logEnable;
        // A null or empty level still stores logEnable but keeps the previous mLogLevel and skips
        // registration.
        if(logLevel == null || logLevel.isEmpty())return;
        // Matching is exact and case-sensitive. For example "warn" or "W" matches no case, so
        // mLogLevel stays unchanged.
        switch (logLevel){
            //日志等级 [ silent | debug | i | v | w | e | fatal | none | default ]
            case "silent":
                //关闭SDK Logcat
                mLogLevel = EffectsSDKEffectConstants.LogLevel.BEF_AI_LOG_LEVEL_SILENT;
                break;
            case "fatal":
                mLogLevel = EffectsSDKEffectConstants.LogLevel.BEF_AI_LOG_LEVEL_FATAL;
                break;
            case "e":
                mLogLevel = EffectsSDKEffectConstants.LogLevel.BEF_AI_LOG_LEVEL_ERROR;
                break;
            case "w":
                mLogLevel = EffectsSDKEffectConstants.LogLevel.BEF_AI_LOG_LEVEL_WARN;
                break;
            case "i":
                mLogLevel = EffectsSDKEffectConstants.LogLevel.BEF_AI_LOG_LEVEL_INFO;
                break;
            case "debug":
                mLogLevel = EffectsSDKEffectConstants.LogLevel.BEF_AI_LOG_LEVEL_DEBUG;
                break;
            case "v":
                mLogLevel = EffectsSDKEffectConstants.LogLevel.BEF_AI_LOG_LEVEL_VERBOSE;
                break;
            case "none":
                mLogLevel = EffectsSDKEffectConstants.LogLevel.BEF_AI_LOG_LEVEL_NONE;
                break;
            case "default":
                mLogLevel = EffectsSDKEffectConstants.LogLevel.BEF_AI_LOG_LEVEL_DEFAULT;
                break;
        }
        // Registers at once if the effect manager already exists; otherwise startBeauty or
        // initByteEffect registers later, but only when isBeautyLog is true.
        registerCallback();
    }

    /**
     * 配置是否启用美颜pipeline
     * @param isEnable
     */
    @Override
    public void enableBeautyPipeLine(boolean isEnable) {
        YLog.i("美颜_Beauty 原生 enableBeautyPipeLine isEnable="+isEnable);
        isEnableBeautyPipeLine = isEnable;
        // USE_PIPELINE is a static field of EffectManager, so the choice is shared by every effect
        // manager and not tied to this process.
        EffectManager.USE_PIPELINE = isEnableBeautyPipeLine;
    }

    /**
     * 美颜异常管控
     * @param failCount 美颜处理异常连续失败多少次后抛出异常记录
     * @param isEnableReport 是否开启美颜服务报警
     * @param isReturnEnable 美颜处理失败时是否直接返回(不向SDK发送当前帧)
     */
    @Override
    public void enableBeautyControl(int failCount,boolean isEnableReport,boolean isReturnEnable) {
        // Stored on this object so enableReshapeBeauty can pass the threshold to processes created
        // later; the current process, if any, is updated now.
        beautyTrackFailCount = failCount;
        isBeautyTrackEnable = isEnableReport;
        returnEnable = isReturnEnable;
        if(bytedEffectsProcess != null){
            bytedEffectsProcess.setMaxGenerateDstTextureFailCount(beautyTrackFailCount);
        }
    }

    /* 原生环节SDK初始化完成回调 */
    private void backFlutterOnEffectInitFinish(){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mChannel.invokeMethod("onEffectInitFinish",null);
            }
        });
    }

    /* 美颜附加资源加载完成回调 */
    private void backFlutterOnLoadResourceFinish(boolean isSuccess){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The boolean is boxed and sent to Flutter as the method argument.
                mChannel.invokeMethod("onLoadResourceFinish",isSuccess);
            }
        });
    }

    /* 美颜异常统计信息 */
    private void backFlutterBeautyDealFailed(int index){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mChannel.invokeMethod("onBeautyDealFailed",index);
            }
        });
    }


    @Override
    public void enableExternalVideoFilterFactory(Boolean isEnable) {
        try {
            // The texture buffer type matches the process handler, which receives GL texture IDs
            // in onCapturedUnprocessedTextureData.
            ZegoCustomVideoProcessConfig config = new ZegoCustomVideoProcessConfig();
            config.bufferType = ZegoVideoBufferType.GL_TEXTURE_2D;
            ZegoExpressEngine.getEngine().enableCustomVideoProcessing(isEnable, config);
        }catch (Exception e){
            // Any exception is logged and swallowed, so the caller gets no error back.
            YLog.e("美颜_Beauty", "❌❌ 原生 enableExternalVideoFilterFactory error="+e);
        }

    }

    /**
     * 告知当前是否启用美颜功能
     * @param isEnable
     */
    @Override
    public void enableReshapeBeauty(Boolean isEnable) {
        YLog.i("美颜_Beauty 原生 enableReshapeBeauty isEnable= "+isEnable);
        // A null argument counts as disabled.
        isEnableBeauty = isEnable != null && isEnable;

        if(bytedEffectsProcess != null){
            YLog.i("美颜_Beauty 原生 enableReshapeBeauty 不为null ");
        }
        //回调指针
        bytedEffectsProcess = new ZegoBytedEffectsVideoProcess(mContext,mChannel, mOnEffectListener, mOnCallBack);
        //新的处理模块需要重新注册SDK日志
        isRegister = false;
        //传递当前的美颜容灾控制状态
        bytedEffectsProcess.setMaxGenerateDstTextureFailCount(beautyTrackFailCount);
        //注册美颜实时视频处理模块到SDK
        ZegoExpressEngine.getEngine().setCustomVideoProcessHandler(bytedEffectsProcess);
    }

    /**
     * 设置LicensePath
     * @param path
     */
    @Override
    public void setLicensePath(String path) {
        YLog.i("美颜_Beauty setLicensePath path="+path);
        // Null becomes "", so later isEmpty checks on these statics cannot throw.
        LICENSE_PATH = path == null ?  "":path;
        if(BEAUTY_MODEL_PATH.isEmpty()){
        }
    }

    @Override
    public void setBeautyModelPath(String path) {
        YLog.i("美颜_Beauty path setBeautyModelPath path="+path);
        BEAUTY_MODEL_PATH = path == null ?  "":path;
        if(LICENSE_PATH.isEmpty()){
        }
    }


    @Override
    public void startBeauty() {
        YLog.i("美颜_Beauty 原生 资源下载完成 startBeauty isEnableBeauty="+isEnableBeauty+" ;process!=null "+(bytedEffectsProcess != null));
        // Set before the enable check, so resources count as ready even when beauty is disabled.
        isBeautyFinish = true;
        if(!isEnableBeauty)return;
        if(bytedEffectsProcess != null){
            // Does nothing if the process already has a manager, so repeated calls are harmless.
            bytedEffectsProcess.initBdEffectManager();
            if (isBeautyLog){
                registerCallback();
            }
        }

    }

    @Override
    public void initByteEffect(){
        // Same work as startBeauty, but only once startBeauty has marked resources ready.
        YLog.i("美颜_Beauty 原生 initByteEffect isBeautyFinish="+isBeautyFinish);
        if(!isBeautyFinish)return;
        if(!isEnableBeauty)return;
        if(bytedEffectsProcess != null){
            bytedEffectsProcess.initBdEffectManager();
            if (isBeautyLog){
                //注册回调
                registerCallback();
            }
        }
    }

    @Override
    public void disposeByteEffect(){
        // Only logs; the effect manager is released by the process's onStop.
        YLog.i("美颜_Beauty 原生 disposeByteEffect");
    }

    /**
     * 加载美颜资源
     *
     * @param forceUpdate 是否强制更新(true:覆盖本地资源) 覆盖就可以对资源进更新
     */
    @Override
    public void loadResource(boolean forceUpdate) {
        YLog.i("美颜_Beauty 原生 loadResource: forceUpdate="+forceUpdate);
        // Unpacks the "volcano_bundle" resources on the task's own schedule; forceUpdate asks it
        // to overwrite local copies.
        UnzipTask task = new UnzipTask();
        String resPath = "volcano_bundle";  //存放路径
        UnzipTask.IUnzipViewCallback callback = new UnzipTask.IUnzipViewCallback() {
            @Override
            public void onStartTask() {
            }
            @Override
            public void onEndTask(boolean result, Exception e) {
                if(e != null){
                    YLog.i("美颜_Beauty loadResource fail because "+e.getMessage());
                }
                // The result goes to Flutter whether or not an exception occurred; the exception
                // message is only logged.
                backFlutterOnLoadResourceFinish(result);
            }
        };
        task.execute(mContext,resPath,forceUpdate,callback);
    }


    /*=========实际处理逻辑========
    * ============================
    * ============================
    * ============================*/


    /**
     * 原生环节处理就绪状态
     * 1.美颜资源文件下载完成
     * 2.SDK初始化完成
     */
    private boolean isEffectNotReady() {
        // Ready means all four hold: a process exists, it has a manager, startBeauty ran, and the
        // manager's bInitialized is true. That last flag follows initializeEffect, which the
        // process calls in onStart or on a frame.
        return bytedEffectsProcess == null
                || bytedEffectsProcess.getThirdRTCEffectManager() == null
                || !isBeautyFinish
                || !bytedEffectsProcess.getThirdRTCEffectManager().bInitialized.get();
    }

    private void checkComposeNodesSet() {
        // Replays the stored list only until one setComposeNodes call has reached the manager.
        if (!isComposeNodesSet && mComposeNodes != null) {
            setComposeNodes(mComposeNodes);
        }
    }


    /**
     * 重置美颜资源包
     * @param nodes 资源包路径
     */
    @Override
    public void setComposeNodes(List<String> nodes) {
        // nodes must not be null, since size() is called. The logged "ready" value is
        // isEffectNotReady, so true means not ready.
        YLog.i("美颜_Beauty 原生 setComposeNodes 调用 size="+nodes.size() +" ;ready="+isEffectNotReady());
        //设置美颜资源
        if (nodes.size() > 0){
            mComposeNodes = nodes;
        }
        // While not ready, the stored list waits for checkComposeNodesSet or a later call.
        if (isEffectNotReady()) {
            return;
        }
        bytedEffectsProcess.getThirdRTCEffectManager().setComposeNodes(nodes);
        isComposeNodesSet = true;
    }

    @Override
    public void updateComposerNodeIntensity(String path, String key, Double intensity) {
        YLog.e("美颜_Beauty 原生 updateComposerNodeIntensity 调用 node="+path +" ;key="+key);
        //设置美颜强度
        if (isEffectNotReady()) {
            return;
        }
        // Applies any deferred node list before the intensity change goes to the manager.
        checkComposeNodesSet();
        bytedEffectsProcess.getThirdRTCEffectManager().updateComposerNodeIntensity(path, key, intensity);
    }


    @Override
    public void removeComposerNodes(String path, String key) {
        if (isEffectNotReady()) {
            return;
        }
        checkComposeNodesSet();
        bytedEffectsProcess.getThirdRTCEffectManager().removeComposerNodes(path, key);
    }

    //========美颜滤镜=========
    @Override
    public void setFilter(String path) {
        YLog.d("美颜_Beauty 原生 setFilter 调用 path="+path);
        if (isEffectNotReady()) {
            return;
        }
        //特效滤镜
        bytedEffectsProcess.getThirdRTCEffectManager().setFilter(path);
    }

    @Override
    public void updateFilterIntensity(Double intensity) {
        if (isEffectNotReady()) {
            return;
        }
        bytedEffectsProcess.getThirdRTCEffectManager().updateFilterIntensity(intensity);
    }

    @Override
    public void appendComposeNodes(List<String> nodes) {
        // Unlike setComposeNodes, this list is not stored, so calls made before readiness are
        // lost.
        if (isEffectNotReady()) {
            return;
        }
        bytedEffectsProcess.getThirdRTCEffectManager().appendComposeNodes(nodes);
    }

    @Override
    public void setSticker(String path) {
        YLog.d("美颜_Beauty 原生 setSticker 调用 path="+path);
        if (isEffectNotReady()) {
            return;
        }
        bytedEffectsProcess.getThirdRTCEffectManager().setStickerAbs(path);
    }

    @Override
    public void closeAsyncRender(Boolean closes) {
        YLog.i("美颜_Beauty closeAsyncRender =");
        if(closes == null){
            return;
        }
        // Only stored in the static field; nothing in this class reads it.
        CLOSE_ASYNC_RENDER = closes;
    }

}
