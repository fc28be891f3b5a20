// Stand-in for the effect SDK's renderer, which no registry here serves. Its licence check stays in
// force: init refuses every licence, and every later call reports that the renderer is not
// initialised. Its messages go to the registered LogCallBack, from the kept log level up.
package com.effectsar.labcv.effectsdk;

import android.content.Context;

import com.effectsar.labcv.effectsdk.EffectsSDKEffectConstants.LogLevel;

public class RenderManager {
    private LogLevel mLogLevel = LogLevel.BEF_AI_LOG_LEVEL_DEFAULT;
    private LogCallBack mLogCallBack;

    public int init(Context context, String modelDir, String licensePath, boolean usePipeline) {
        log(LogLevel.BEF_AI_LOG_LEVEL_ERROR, "init refused: licence \"" + licensePath + "\" is not valid (models " + modelDir + ", pipeline " + usePipeline + ")");
        return EffectsSDKEffectConstants.RESULT_LICENSE_REFUSED;
    }

    public int setFilter(String path) {
        return notInitialised("setFilter");
    }

    public int setFilterIntensity(float intensity) {
        return notInitialised("setFilterIntensity");
    }

    public int setSticker(String path) {
        return notInitialised("setSticker");
    }

    public int setComposerNodes(String[] nodes) {
        return notInitialised("setComposerNodes");
    }

    public int appendComposerNodes(String[] nodes) {
        return notInitialised("appendComposerNodes");
    }

    public int removeComposerNodes(String[] nodes) {
        return notInitialised("removeComposerNodes");
    }

    public int updateComposerNodes(String path, String key, float value) {
        return notInitialised("updateComposerNodes");
    }

    public int setCameraPosition(boolean front) {
        return notInitialised("setCameraPosition");
    }

    public int processTexture(int srcTexture, int dstTexture, int width, int height, EffectsSDKEffectConstants.Rotation rotation, long timestamp) {
        return notInitialised("processTexture");
    }

    public int release() {
        return notInitialised("release");
    }

    public void setLogLevel(LogLevel level) {
        mLogLevel = level;
    }

    public void registerLogCallback(LogCallBack callBack) {
        mLogCallBack = callBack;
    }

    private int notInitialised(String call) {
        log(LogLevel.BEF_AI_LOG_LEVEL_WARN, call + ": not initialised");
        return EffectsSDKEffectConstants.RESULT_NOT_INITIALISED;
    }

    private void log(LogLevel level, String message) {
        if (mLogCallBack != null && level.ordinal() >= mLogLevel.ordinal()) {
            mLogCallBack.callback(level.ordinal(), message);
        }
    }
}
