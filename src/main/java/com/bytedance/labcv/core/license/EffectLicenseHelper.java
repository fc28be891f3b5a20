/*
 * Provides one shared instance whose licence path is read from TalriVanBeauty on each call.
 */
package com.bytedance.labcv.core.license;

import android.content.Context;

import com.talrivan.reshape.videofilter.TalriVanBeauty;

/** 给出 license 路径 TalriVanBeauty.LICENSE_PATH；不生成、不下载 license */
public class EffectLicenseHelper {
    private static final EffectLicenseHelper sInstance = new EffectLicenseHelper();

    private EffectLicenseHelper() {}

    /**
     * The context is not used; every caller gets the same instance.
     */
    public static EffectLicenseHelper getInstance(Context context) {
        return sInstance;
    }

    public String getLicensePath() {
        return TalriVanBeauty.LICENSE_PATH;
    }
}
