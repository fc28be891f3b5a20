/*
 * Wraps a single RenderManager and turns relative resource names into absolute paths under the
 * resource helper's root before handing them to it. init passes the model directory and the
 * licence helper's path together with USE_PIPELINE, and returns the renderer's code. The setters
 * configure filter, sticker and composer nodes, process runs one texture through the renderer, and
 * destroy releases it. The listener is only stored and handed back to callers.
 */
package com.bytedance.labcv.core.effect;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.labcv.core.license.EffectLicenseHelper;
import com.effectsar.labcv.effectsdk.EffectsSDKEffectConstants;
import com.effectsar.labcv.effectsdk.RenderManager;
import com.util.app_utils.logger.YLog;

/**
 * Drives the effect SDK's renderer: resource paths are resolved through the resource helper, the
 * licence path comes from the licence helper.
 */
public class EffectManager {
    /** 是否使用 pipeline，init 时传给渲染器 */
    public static boolean USE_PIPELINE = true;

    private final Context mContext;
    private final EffectResourceHelper mResourceProvider;
    private final EffectLicenseHelper mLicenseProvider;
    /**
     * Created with the manager and never replaced, so getRenderManager always returns the instance
     * that init and destroy act on.
     */
    private final RenderManager mRenderManager = new RenderManager();
    private OnEffectListener mOnEffectListener;

    public interface OnEffectListener {
        void onEffectInitialized();
    }

    public EffectManager(Context context, EffectResourceHelper resourceProvider, EffectLicenseHelper licenseProvider) {
        mContext = context;
        mResourceProvider = resourceProvider;
        mLicenseProvider = licenseProvider;
    }

    public void setOnEffectListener(OnEffectListener listener) {
        mOnEffectListener = listener;
    }

    public OnEffectListener getOnEffectListener() {
        return mOnEffectListener;
    }

    public RenderManager getRenderManager() {
        return mRenderManager;
    }

    /**
     * @return 渲染器的结果码，RESULT_OK 为成功
     */
    public int init() {
        String licensePath = mLicenseProvider.getLicensePath();
        // The model directory is resolved as <root>/ModelResource. USE_PIPELINE is read at each
        // call, so changing it affects only later inits.
        int ret = mRenderManager.init(mContext, mResourceProvider.getModelDir(), licensePath, USE_PIPELINE);
        if (ret != EffectsSDKEffectConstants.RESULT_OK) {
            // A failure is only logged, with the code and licence path; the code is still returned
            // for the caller to act on.
            YLog.e("美颜_Beauty", "❌❌ EffectManager init failed ret=" + ret + " license=" + licensePath);
        }
        return ret;
    }

    /** @param path 相对资源根目录的路径，"" 清除 */
    public void setFilter(String path) {
        // TextUtils.isEmpty is also true for null, so both null and "" clear the filter; any other
        // name, such as Filter/x, becomes <root>/Filter/x.
        mRenderManager.setFilter(TextUtils.isEmpty(path) ? "" : mResourceProvider.getPath(path));
    }

    /** @param path 相对资源根目录的路径，"" 清除 */
    public void setSticker(String path) {
        mRenderManager.setSticker(TextUtils.isEmpty(path) ? "" : mResourceProvider.getPath(path));
    }

    /** @param path 贴纸的完整路径 */
    public void setStickerAbs(String path) {
        // Unlike setSticker, the path is passed on unchanged, without the resource root.
        mRenderManager.setSticker(path);
    }

    public void setComposeNodes(String[] nodes) {
        mRenderManager.setComposerNodes(paths(nodes));
    }

    public void appendComposeNodes(String[] nodes) {
        mRenderManager.appendComposerNodes(paths(nodes));
    }

    public void removeComposerNodes(String[] nodes) {
        mRenderManager.removeComposerNodes(paths(nodes));
    }

    public void updateComposerNodeIntensity(String path, String key, float value) {
        // Only the node path is resolved; key and value reach the renderer unchanged.
        mRenderManager.updateComposerNodes(mResourceProvider.getPath(path), key, value);
    }

    public void updateFilterIntensity(float intensity) {
        mRenderManager.setFilterIntensity(intensity);
    }

    public void setCameraPosition(boolean isFront) {
        mRenderManager.setCameraPosition(isFront);
    }

    /** @return 渲染器处理成功时为 true */
    public boolean process(int srcTexture, int dstTexture, int width, int height, EffectsSDKEffectConstants.Rotation rotation, long timestamp) {
        // Any code other than RESULT_OK gives false, and the code itself is not passed on.
        return mRenderManager.processTexture(srcTexture, dstTexture, width, height, rotation, timestamp) == EffectsSDKEffectConstants.RESULT_OK;
    }

    public void destroy() {
        mRenderManager.release();
    }

    /**
     * Resolves each node in order into a new array of the same length; the input array is left
     * unchanged.
     */
    private String[] paths(String[] nodes) {
        String[] paths = new String[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            paths[i] = mResourceProvider.getPath(nodes[i]);
        }
        return paths;
    }
}
