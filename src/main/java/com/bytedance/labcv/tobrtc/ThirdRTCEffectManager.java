/*
 * Wraps an EffectManager so that effect changes requested from any thread are queued and applied
 * on the thread that renders frames. Each setter, and initializeEffect, only adds a lambda to a
 * concurrent queue. generateDstTexture drains that queue against the EffectManager before
 * processing, so init and every setting run on the thread that calls it. Frames return false until
 * the queued init lambda has run and set bInitialized. destroy and setFrontCamera act directly on
 * the caller's thread instead.
 */
package com.bytedance.labcv.tobrtc;

import android.content.Context;
import android.opengl.GLES20;

import com.bytedance.labcv.core.effect.EffectManager;
import com.bytedance.labcv.core.effect.EffectResourceHelper;
import com.bytedance.labcv.core.license.EffectLicenseHelper;
import com.bytedance.labcv.core.util.ImageUtil;
import com.effectsar.labcv.effectsdk.EffectsSDKEffectConstants;
import com.talrivan.reshape.videofilter.GLCheckLog;
import com.util.app_utils.logger.YLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThirdRTCEffectManager {
    /**
     * Set by the queued init lambda and cleared by destroy; generateDstTexture processes frames
     * only while it is true.
     */
    public AtomicBoolean bInitialized = new AtomicBoolean(false);

    protected EffectManager mEffectManager;
    /**
     * Upper bound on texture size; initialization lowers it to the GL maximum when that is
     * smaller, e.g. a reported 2048 gives 2048, while a reported 4096 keeps 3000.
     */
    public int mMaxTextureSize = 3000;

    private Context mContext;
    public ImageUtil mImageUtil;

    public interface IEffectUpdateEvent {
        void UpdateEffect(EffectManager effectManager);
    }

    /**
     * Concurrent so any thread can add while the render thread drains; events run in insertion
     * order.
     */
    private ConcurrentLinkedQueue<IEffectUpdateEvent> effectUpdateEventQue = new ConcurrentLinkedQueue<>();

    public void registerEffectUpdateEvent(IEffectUpdateEvent effectUpdateEvent) {
        effectUpdateEventQue.add(effectUpdateEvent);
    }

    private void processEffectUpdateEvent() {
        while (!effectUpdateEventQue.isEmpty()) {
            // Runs the head before removing it, so an event leaves the queue only after its
            // UpdateEffect returns.
            effectUpdateEventQue.element().UpdateEffect(mEffectManager);
            effectUpdateEventQue.remove();
        }
    }

    public EffectManager getEffectManager() {
        return mEffectManager;
    }

    /**
     * Private so instances come only from newInstance, which fills the fields.
     */
    private ThirdRTCEffectManager() {

    }

    /**
     * Returns null when context is null, so callers must check the result.
     */
    public static ThirdRTCEffectManager newInstance(Context context) {

        if (context == null) {
            YLog.i("❌❌ 美颜_Beauty create EffectTORTC instace failed: context is null");
            return null;
        }

        ThirdRTCEffectManager thirdRTCEffectManager = new ThirdRTCEffectManager();

        thirdRTCEffectManager.mContext = context;
        thirdRTCEffectManager.mEffectManager = new EffectManager(context,
                new EffectResourceHelper(context), EffectLicenseHelper.getInstance(context));
        thirdRTCEffectManager.mImageUtil = new ImageUtil();

        return thirdRTCEffectManager;
    }


    /**
     * 初始化
     */
    public void initializeEffect() {
        YLog.i("美颜_Beauty initializeEffect " + "加入队列");
        // Only queues the work; nothing is initialized until the next generateDstTexture call
        // drains the queue.
        this.registerEffectUpdateEvent((effectManager) -> {
            YLog.i("美颜_Beauty initializeEffect " + "执行");

            GLCheckLog.checkGLES2WithBuglyLog("initializeSDK start");
            effectManager.init();
            effectManager.setFilter("");
            effectManager.setSticker("");

            bInitialized.set(true);

            int[] maxTextureSize = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

            // If the query leaves the value at 0, or reports 1, the existing bound is kept.
            if (maxTextureSize[0] > 1) {
                mMaxTextureSize = Math.min(maxTextureSize[0], mMaxTextureSize);
            }
            YLog.i("美颜_Beauty initializeEffect " + "执行完成");

            if (effectManager.getOnEffectListener() != null) {
                effectManager.getOnEffectListener().onEffectInitialized();
            }

            GLCheckLog.checkGLES2WithBuglyLog("initializeSDK end");
        });

    }

    /**
     * 处理组合美颜
     *
     * @param composeNodes 组合美颜节点
     */
    public void setComposeNodes(List<String> composeNodes) {
        this.registerEffectUpdateEvent((effectManager) -> {
            // The list is copied when the event runs, not when it is queued, so changes the caller
            // makes to it before the next frame are included.
            String[] nodes = new String[composeNodes.size()];
            composeNodes.toArray(nodes);

            YLog.i("美颜_Beauty 原生 setComposeNodes 设置 nodes=" + Arrays.toString(nodes));
            effectManager.setComposeNodes(nodes);
        });
    }

    /**
     * 更新组合节点强度
     *
     * @param nodePath  key
     * @param paramName 强度key
     * @param paramVal  强度
     */
    public void updateComposerNodeIntensity(String nodePath, String paramName, Double paramVal) {
        this.registerEffectUpdateEvent((effectManager) -> {
            Double tempSet = paramVal;

            // Null and values below 0.01 are raised to 0.01, e.g. 0.0 becomes 0.01 while 0.5 stays
            // 0.5; the float conversion happens after clamping.
            if (tempSet == null || tempSet < 0.01) {
                tempSet = 0.01;
            }

            effectManager.updateComposerNodeIntensity(nodePath, paramName, tempSet.floatValue());
        });
    }

    /**
     * 移除组合节点
     *
     * @param composeNodes 要移除的节点
     */
    public void removeComposerNodes(String composeNodes, String paramName) {
        this.registerEffectUpdateEvent((effectManager) -> {
            // Wraps the single path in a one-element array for the EffectManager call.
            String[] nodes = new String[1];
            nodes[0] = composeNodes;

            effectManager.removeComposerNodes(nodes);

        });
    }

    /**
     * 设置滤镜
     *
     * @param filterPath 滤镜路径
     */
    public void setFilter(String filterPath) {
        this.registerEffectUpdateEvent((effectManager) -> {
            YLog.d("美颜_Beauty 原生 setFilter 设置 path=" + filterPath);
            effectManager.setFilter(filterPath);
        });
    }

    /**
     * 更新滤镜强度 0~1
     *
     * @param filterIntensity 0~1
     */
    public void updateFilterIntensity(Double filterIntensity) {
        this.registerEffectUpdateEvent((effectManager) -> {
            Double tempSet = filterIntensity;

            // Same floor as the composer intensity: null, negative or tiny values become 0.01
            // before being sent.
            if (tempSet == null || tempSet < 0.01) {
                tempSet = 0.01;
            }

            YLog.d("美颜_Beauty 原生 updateFilterIntensity 设置 tempSet=" + tempSet);

            effectManager.updateFilterIntensity(tempSet.floatValue());
        });
    }

    /**
     * 追加设置组合美颜资源
     *
     * @param composeNodes 美颜路径
     */
    public void appendComposeNodes(List<String> composeNodes) {
        this.registerEffectUpdateEvent((effectManager) -> {
            String[] nodes = new String[composeNodes.size()];
            composeNodes.toArray(nodes);

            effectManager.appendComposeNodes(nodes);
        });
    }

    /**
     * 设置贴纸，路径为纯路径
     *
     * @param stickerPath 贴纸路径
     */
    public void setStickerAbs(String stickerPath) {
        this.registerEffectUpdateEvent((effectManager) -> {
            YLog.d("美颜_Beauty 原生 setStickerAbs 设置 path=" + stickerPath);
            effectManager.setStickerAbs(stickerPath);
        });
    }


    /**
     * 销毁相关资源
     */
    public void destroy() {
        YLog.i("美颜_Beauty 原生 destroy start");
        GLCheckLog.checkGLES2WithBuglyLog("destroy start");

        // Releases immediately on the calling thread rather than through the queue.
        mEffectManager.destroy();
        mImageUtil.release();
        mContext = null;

        bInitialized.set(false);
        GLCheckLog.checkGLES2WithBuglyLog("destroy end");
        YLog.i("美颜_Beauty 原生 destroy finish");
    }

    /**
     * @param frontCamera 是否前置，传递给 EffectManager
     */
    public void setFrontCamera(boolean frontCamera) {
        // Applied directly on the caller's thread, unlike the queued setters.
        mEffectManager.setCameraPosition(frontCamera);
    }


    /**
     * @param srcW        输入图像宽
     * @param srcH        输入图像高
     * @param srcTexture  输入图像 texture id
     * @param srcRotation 输入图像方向，帮助算法识别人脸方向
     * @param dstTextures 输出 texture id
     * @return 是否处理成功
     */
    public boolean generateDstTexture(int srcW, int srcH, int srcTexture, EffectsSDKEffectConstants.Rotation srcRotation, int[] dstTextures) {
        if (mEffectManager == null) {
            YLog.d("美颜_Beauty effect generateDstTexture failed: effecrtmanager is null");
            return false;
        }

        // Pending events, including initialization, run here first, so a frame reflects every
        // change queued before it.
        processEffectUpdateEvent();

        // Until the init event has run, this returns false and leaves dstTextures untouched.
        if (!bInitialized.get()) return false;

        // Output texture sized to the source and stored in slot 0 of the caller's array so the
        // caller can read it back.
        dstTextures[0] = mImageUtil.prepareTexture(srcW, srcH);
        int dstTexture = dstTextures[0];

        GLCheckLog.checkGLES2WithBuglyLog("ThirdRTCEffectManager.process start");
        boolean isProcessSuc = mEffectManager.process(srcTexture, dstTexture, srcW, srcH, srcRotation, System.nanoTime());
        GLCheckLog.checkGLES2WithBuglyLog("ThirdRTCEffectManager.process end isProcessSuc=" + isProcessSuc);

        return isProcessSuc;
    }

}
