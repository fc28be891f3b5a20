// Stand-in for the ZEGO Express RTC engine's video buffer types.
package im.zego.zegoexpress.constants;

public enum ZegoVideoBufferType {
    GL_TEXTURE_2D
}
