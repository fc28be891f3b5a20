package com.talrivan.reshape.videofilter;

import android.opengl.GLES20;

import com.util.app_utils.logger.YLog;

/** Logs the pending GL error, if any, with the place it was seen. */
public class GLCheckLog {
    public static void checkGLES2WithBuglyLog(String msg) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            YLog.e("美颜_Beauty", "❌❌ " + msg + " glError=0x" + Integer.toHexString(error));
        }
    }
}
