// Stand-in for the effect SDK's constants: log levels, texture formats, rotations and the result
// codes of the renderer stand-in.
package com.effectsar.labcv.effectsdk;

public class EffectsSDKEffectConstants {
    public static final int RESULT_OK = 0;
    public static final int RESULT_LICENSE_REFUSED = -1;
    public static final int RESULT_NOT_INITIALISED = -2;

    /** From the most to the least talkative; DEFAULT lets every message through. */
    public enum LogLevel {
        BEF_AI_LOG_LEVEL_DEFAULT,
        BEF_AI_LOG_LEVEL_VERBOSE,
        BEF_AI_LOG_LEVEL_DEBUG,
        BEF_AI_LOG_LEVEL_INFO,
        BEF_AI_LOG_LEVEL_WARN,
        BEF_AI_LOG_LEVEL_ERROR,
        BEF_AI_LOG_LEVEL_FATAL,
        BEF_AI_LOG_LEVEL_SILENT,
        BEF_AI_LOG_LEVEL_NONE
    }

    public enum TextureFormat {
        Texure2D
    }

    public enum Rotation {
        ROTATE_0,
        ROTATE_90,
        ROTATE_180,
        ROTATE_270
    }
}
