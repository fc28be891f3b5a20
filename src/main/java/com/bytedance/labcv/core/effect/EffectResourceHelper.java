/*
 * Resolves paths relative to the beauty resource root. The root is chosen again on each call, so a
 * BEAUTY_MODEL_PATH set later takes effect on the next lookup.
 */
package com.bytedance.labcv.core.effect;

import android.content.Context;

import com.talrivan.reshape.videofilter.TalriVanBeauty;

import java.io.File;

/**
 * 资源根目录：设置了 TalriVanBeauty.BEAUTY_MODEL_PATH 时用它，否则用 loadResource 拷贝出的目录
 */
public class EffectResourceHelper {
    private final Context mContext;

    public EffectResourceHelper(Context context) {
        mContext = context;
    }

    private File getResourceRoot() {
        if (!TalriVanBeauty.BEAUTY_MODEL_PATH.isEmpty()) {
            return new File(TalriVanBeauty.BEAUTY_MODEL_PATH);
        }
        // The fallback is <external files dir>/assets/volcano_bundle of the given context.
        return new File(mContext.getExternalFilesDir("assets"), "volcano_bundle");
    }

    public String getModelDir() {
        return getPath("ModelResource");
    }

    /** @param path 相对资源根目录的路径 */
    public String getPath(String path) {
        return new File(getResourceRoot(), path).getAbsolutePath();
    }
}
