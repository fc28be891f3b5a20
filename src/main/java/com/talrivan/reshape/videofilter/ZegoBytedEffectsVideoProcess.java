/*
 * Implements the engine's custom video process callbacks. TalriVanBeauty creates the effect
 * manager through initBdEffectManager; the first onStart or frame that finds it and ready
 * resources calls initializeEffect once, and onStop destroys it and clears the guard. Every
 * captured frame leaves through sendCustomVideoProcessedTextureData, unless a failed effect pass
 * meets the return-enabled policy and the frame is dropped. Error codes go into
 * mRecordBeautyDealMap so each is reported once between onStart and onStop.
 */
package com.talrivan.reshape.videofilter;

import android.content.Context;

import com.bytedance.labcv.core.effect.EffectManager;
import com.bytedance.labcv.core.util.ImageUtil;
import com.bytedance.labcv.core.util.OrientationSensor;
import com.bytedance.labcv.tobrtc.ThirdRTCEffectManager;
import com.effectsar.labcv.effectsdk.EffectsSDKEffectConstants;
import com.util.app_utils.logger.YLog;

import im.zego.zegoexpress.ZegoExpressEngine;
import im.zego.zegoexpress.callback.IZegoCustomVideoProcessHandler;
import im.zego.zegoexpress.constants.ZegoPublishChannel;

import io.flutter.plugin.common.MethodChannel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Frame hook registered with the engine. It runs each captured texture through the effect SDK and
 * sends the result back, relying on the TalriVanBeauty callback for readiness and error reporting.
 */
public class ZegoBytedEffectsVideoProcess extends IZegoCustomVideoProcessHandler {


    /* 原生环节错误代码 此类和LingXiBeauty 强关联 */
    /** 美颜下载异常 */
    public static final int DOWNLOAD_ERROR = 1;
    /** 美颜预处理异常 */
    public static final int PRE_BEAUTY_ERROR = 2;

    private final Context mContext;
    private MethodChannel mChannel;
    private EffectManager.OnEffectListener mListener;
    /**
     * Changed only by setFrontCamera; when true, textures are flipped before and after the effect
     * pass.
     */
    private volatile boolean mUseFrontCamera = true;
    /**
     * Guard so initializeEffect runs once per publish session; onStop clears it.
     */
    private volatile boolean isStartInit = false;  //SDK初始化 阻塞标志

    //业务交互回调->主要会议预处理状态
    private TalriVanBeauty.OnCallBack mCallBack;

    //FaceUSDK 核心所在
    protected ThirdRTCEffectManager mBdEffectManager = null;

    //当前上报告知Flutter端最大的容灾帧数阈值
    private volatile int mMaxGenerateDstTextureFailCount = 0;

    //记录当前美颜SDK异常的错误代码 && 防止重复上报
    private HashMap<Integer,Integer> mRecordBeautyDealMap = new HashMap<>();

    /**
     * Counts failed effect passes since the last onStart or onStop; a successful frame does not
     * reset it.
     */
    private int mGenerateDstTextureFailCount = 0;


    public ZegoBytedEffectsVideoProcess(Context context, MethodChannel channel, EffectManager.OnEffectListener listener, TalriVanBeauty.OnCallBack callBack){
        this.mContext = context;
        this.mChannel = channel;
        this.mListener=listener;
        this.mCallBack = callBack;
    }

    public void initBdEffectManager(){
        // Creating the manager does not initialize the effect; the listener is attached so
        // onEffectInitialized reaches TalriVanBeauty.
        if (mBdEffectManager == null){
            YLog.i("美颜_Beauty 原生 initBdEffectManager");
            mBdEffectManager = ThirdRTCEffectManager.newInstance(mContext);
           //setOnEffectListener
            mBdEffectManager.getEffectManager().setOnEffectListener(mListener);
        }
    }

    public  ThirdRTCEffectManager getThirdRTCEffectManager(){
        return mBdEffectManager;
    }

    public EffectManager getEffectManager(){
        // Returns null until initBdEffectManager has run.
        return mBdEffectManager != null ? mBdEffectManager.getEffectManager() : null;
    }

    public void setMaxGenerateDstTextureFailCount(int failCount){
        mMaxGenerateDstTextureFailCount = failCount;
    }

    public void setFrontCamera(boolean frontCamera){
        this.mUseFrontCamera= frontCamera;
    }

    public boolean isUseFrontCamera(){
        return mUseFrontCamera;
    }

    public static void startOrientationSensor(Context context){
        // Static; each frame reads the orientation through OrientationSensor.getOrientation.
        OrientationSensor.start(context);
    }

    public static void stopOrientationSensor(){
        OrientationSensor.stop();
    }


    /**
     * 开启推流时回调该函数。可用于初始化数据
     *
     * @param channel 推流频道
     */
    @Override
    public void onStart(ZegoPublishChannel channel) {
        YLog.i("美颜_Beauty onStart mNodes channel="+channel +" ;isStartInit="+isStartInit +" ;finish="+mCallBack.getBeautyFinish());
        //SDK 初始化完成 && 资源就绪
        if (!isStartInit && mBdEffectManager != null && mCallBack.getBeautyFinish()) {
            // Set before initializing, so the frame hook does not start a second initialization.
            isStartInit = true;
            //资源都下载完成了初始化SDK
            mBdEffectManager.initializeEffect();
        }
        //重置错误状态
        mRecordBeautyDealMap.clear();
        //重置异常计数
        mGenerateDstTextureFailCount = 0;
    }

    /**
     * 停止推流时回调该函数。可用于销毁数据
     *
     * @param channel 推流频道
     */
    @Override
    public void onStop(ZegoPublishChannel channel) {
        YLog.i("美颜_Beauty onStop channel="+channel +" ;bInitialized="+(mBdEffectManager != null && mBdEffectManager.bInitialized.get())+" ;isStartInit="+isStartInit);
        // Destroys only an initialized manager, but isStartInit is cleared either way, so the next
        // onStart or frame can initialize again.
        if (mBdEffectManager != null && mBdEffectManager.bInitialized.get()) {
            mBdEffectManager.destroy();
        }
        isStartInit = false;
        //异常状态都在对应线程内维护
        mRecordBeautyDealMap.clear();
        mGenerateDstTextureFailCount = 0;
    }

    /**
     * 美颜异常处理状态记录
     * @param index 错误代码
     */
    private void beautyDealTrack(int index){
        // A null callback means nothing is recorded, so reporting stays possible once a callback
        // exists.
        if(mCallBack != null && !mRecordBeautyDealMap.containsKey(index)){
            mRecordBeautyDealMap.put(index,1);
            mCallBack.trackBeautyDealFailed(index);
        }
    }

    /**
     * 捕获到未处理的视频 texture 帧时回调该函数。可用于自定义滤镜
     *
     * @param textureID 视频 texture 帧
     * @param width     视频宽
     * @param height    视频高
     * @param referenceTimeMillisecond 时间戳
     * @param channel 推流频道
     */
    //实际执行美颜逻辑
    @Override
    public void onCapturedUnprocessedTextureData(int textureID, int width, int height, long referenceTimeMillisecond, ZegoPublishChannel channel) {
        //SDK 初始化完成 && 资源就绪
        if(mBdEffectManager != null && !isStartInit && mCallBack.getBeautyFinish()){
            // Lazy initialization path for frames that arrive before onStart managed to
            // initialize.
            isStartInit = true;
            //资源都下载完成了初始化SDK
            mBdEffectManager.initializeEffect();
        }
        //美颜资源都没有下载下来
        if(!mCallBack.getBeautyFinish()){
            //美颜下载异常
            beautyDealTrack(DOWNLOAD_ERROR);
            //传递当前帧数据给底层SDK
            ZegoExpressEngine.getEngine().sendCustomVideoProcessedTextureData(textureID, width, height, referenceTimeMillisecond);
            // Until resources are ready, each frame is sent unchanged and DOWNLOAD_ERROR is
            // reported, once per session.
            return;
        }
        //美颜生效逻辑
        int []textureOutID = new int[1];
        //设置美颜SDK为前置相机状态
        mBdEffectManager.setFrontCamera(true);
        //参数坐标系转换
        ImageUtil.Transition transition = new ImageUtil.Transition();
        //水平翻转
        transition.flip(true,false);
        // Starts as the raw capture; for the front camera it becomes a flipped copy made with the
        // manager's ImageUtil.
        int resultPreviewTexture = textureID;
        //Handler mRender确保不出现后置时渲染错误
        if(mUseFrontCamera){
            transition.flip(true,false);
            //将当前texture 翻转
            resultPreviewTexture = mBdEffectManager.mImageUtil.transferTextureToTexture(textureID, EffectsSDKEffectConstants.TextureFormat.Texure2D, EffectsSDKEffectConstants.TextureFormat.Texure2D, width, height, transition);
        }

        boolean isRender = false;
        //特效未初始化时,特效合成和切换需要耗时,多次尝试处理
        if(!mBdEffectManager.bInitialized.get()){
            // While the effect is not initialized, generateDstTexture is called repeatedly and
            // only the last result counts. The counter goes 9, 8, …, 1, so the loop makes nine
            // calls, and isRender reflects the ninth.
            int initRetryTime = 9;
            while (initRetryTime-- > 0){
                isRender = mBdEffectManager.generateDstTexture(width, height, resultPreviewTexture, OrientationSensor.getOrientation(), textureOutID);
            }
        }else {
            isRender = mBdEffectManager.generateDstTexture(width, height, resultPreviewTexture, OrientationSensor.getOrientation(), textureOutID);
        }

        //美颜滤镜处理失败
        if(!isRender){
            //记录当前美颜处理的异常帧数
            if(!mRecordBeautyDealMap.containsKey(PRE_BEAUTY_ERROR)){
                // Counts only until PRE_BEAUTY_ERROR is recorded. With a threshold of 3, failures
                // 1 and 2 report nothing, the third reports, and the counter then stops. A
                // threshold of 0 never reports.
                mGenerateDstTextureFailCount++;
                //异常帧超过阈值
                if(mGenerateDstTextureFailCount >= mMaxGenerateDstTextureFailCount && mMaxGenerateDstTextureFailCount > 0){
                    // 美颜预处理异常
                    beautyDealTrack(PRE_BEAUTY_ERROR);
                }
            }

            //UI交互配置项:直接返回,不发送当前帧
            if(mCallBack != null && mCallBack.getReturnEnable()){
                // Sends nothing for this timestamp, so the engine gets no frame for it.
                return;
            }
            //否则发送原始采集帧
        }
        if(isRender){
            //获取美颜SDK处理的帧数据
            resultPreviewTexture = textureOutID[0];
            //前置特效处理相机状态矫正
            if(mUseFrontCamera){
                // Flips the effect output back with the same transition for the front camera.
                resultPreviewTexture = mBdEffectManager.mImageUtil.transferTextureToTexture(resultPreviewTexture, EffectsSDKEffectConstants.TextureFormat.Texure2D, EffectsSDKEffectConstants.TextureFormat.Texure2D, width, height, transition);
            }
        }else {
            // After a failed pass with returns disabled, the original captured texture goes out
            // instead.
            resultPreviewTexture = textureID;
        }
        ZegoExpressEngine.getEngine().sendCustomVideoProcessedTextureData(resultPreviewTexture, width, height, referenceTimeMillisecond);
    }


    /**
     * Formats the current time as year-to-millisecond digits in the US locale, for example 17
     * characters like yyyyMMddHHmmssSSS.
     */
    public String getCurrentTimeStr(){
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        return format.format(date);
    }


}
