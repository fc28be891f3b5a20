/*
 * Holds the GL objects for copying one texture into another through a framebuffer, with optional
 * mirroring. Texture ids, the framebuffer and the program are created lazily on first use and
 * reused while the size stays the same. release deletes them all and resets the ids to 0, which
 * makes the next call create them again. Transition only carries two mirror flags, which
 * transferTextureToTexture turns into the shader's uMirror uniform.
 */
package com.bytedance.labcv.core.util;

import android.opengl.GLES20;

import com.effectsar.labcv.effectsdk.EffectsSDKEffectConstants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 纹理工具：输出纹理、一个 framebuffer 和一个着色器程序，用于纹理间拷贝与镜像。须在 GL 线程调用。
 */
public class ImageUtil {
    /**
     * Texture coordinates come from the unmirrored position, mapping -1..1 to 0..1, and only the
     * output position is multiplied by uMirror. With a horizontal flip, vertex (-1,-1) samples
     * texel (0,0) but is drawn at x = 1, so the image appears mirrored.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "uniform vec2 uMirror;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    vTexCoord = aPosition * 0.5 + 0.5;\n" +
            "    gl_Position = vec4(aPosition * uMirror, 0.0, 1.0);\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";
    /** 全屏矩形，TRIANGLE_STRIP */
    private static final FloatBuffer VERTICES = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});

    /**
     * Kept separate from the output texture, so a prepared texture and the copy's output never
     * share an id.
     */
    private final Texture mPreparedTexture = new Texture();
    private final Texture mOutputTexture = new Texture();
    /**
     * 0 means not yet created; both are built on the first transfer.
     */
    private int mFrameBuffer;
    private int mProgram;

    /** 坐标变换：镜像 */
    public static class Transition {
        private boolean mFlipHorizontal;
        private boolean mFlipVertical;

        /** 设定镜像方向，同样的参数再调用一次结果不变 */
        public void flip(boolean horizontal, boolean vertical) {
            mFlipHorizontal = horizontal;
            mFlipVertical = vertical;
        }
    }

    /** @return 该尺寸的 RGBA 纹理，尺寸不变时复用 */
    public int prepareTexture(int width, int height) {
        // The same id comes back as long as width and height repeat; a new size deletes the old
        // texture and creates a new one.
        return mPreparedTexture.ofSize(width, height);
    }

    /**
     * 通过 framebuffer 把 texture 画到输出纹理上，按 transition 镜像
     *
     * @return 输出纹理
     */
    public int transferTextureToTexture(int texture, EffectsSDKEffectConstants.TextureFormat inputFormat,
                                        EffectsSDKEffectConstants.TextureFormat outputFormat,
                                        int width, int height, Transition transition) {
        // The output texture is sized to the copy, so a size change replaces the output id
        // returned by earlier calls.
        int output = mOutputTexture.ofSize(width, height);
        if (mFrameBuffer == 0) {
            int[] frameBuffers = new int[1];
            GLES20.glGenFramebuffers(1, frameBuffers, 0);
            mFrameBuffer = frameBuffers[0];
        }
        if (mProgram == 0) {
            mProgram = createProgram();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        // The output texture is attached as colour target, so the draw below writes into it and
        // not to the screen.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, output, 0);
        // The viewport matches the output size, so the full-screen strip covers the whole texture.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(mProgram);

        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        // The attribute pointer reads from the buffer's current position, so without this reset GL
        // would read past the 8 vertex floats.
        VERTICES.position(0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, VERTICES);
        // Each flip set gives -1 on its axis; with no flip both are 1 and the copy is unchanged.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgram, "uMirror"),
                transition.mFlipHorizontal ? -1 : 1, transition.mFlipVertical ? -1 : 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // The sampler reads texture unit 0, the unit the input was just bound to.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(position);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Unbinding restores the default framebuffer, so later GL drawing on this thread no longer
        // goes into the output texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return output;
    }

    /** 删除创建的纹理、framebuffer 和着色器程序，之后可再次使用 */
    public void release() {
        mPreparedTexture.release();
        mOutputTexture.release();
        if (mFrameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{mFrameBuffer}, 0);
            mFrameBuffer = 0;
        }
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }

    /**
     * Called once per ImageUtil, the first time a transfer needs the program.
     */
    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // 链接后着色器随程序一起释放
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /** 一张 RGBA 纹理，尺寸变化时重建 */
    private static class Texture {
        private int mId;
        private int mWidth;
        private int mHeight;

        int ofSize(int width, int height) {
            // Rebuilds when no texture exists yet or the size changed: 720x1280 twice gives one
            // id, and then 1280x720 deletes it and makes a new one.
            if (mId == 0 || width != mWidth || height != mHeight) {
                release();
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                mId = textures[0];
                mWidth = width;
                mHeight = height;
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mId);
                // Null data allocates storage for the size without filling it.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                // OpenGL ES 2.0 samples non-power-of-two textures only with clamp-to-edge wrapping
                // and no mipmaps, which these settings and the LINEAR filters meet.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
            return mId;
        }

        void release() {
            // Resetting the id to 0 makes the next ofSize create a new texture and makes repeated
            // release calls harmless.
            if (mId != 0) {
                GLES20.glDeleteTextures(1, new int[]{mId}, 0);
                mId = 0;
            }
        }
    }
}
