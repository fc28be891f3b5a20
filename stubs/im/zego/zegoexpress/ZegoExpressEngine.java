// Stand-in for the ZEGO Express RTC engine, which no registry here serves. It keeps what the code
// hands it, so that a host can feed captured frames to the video process handler, and passes each
// texture sent back to the host's hook.
package im.zego.zegoexpress;

import im.zego.zegoexpress.callback.IZegoCustomVideoProcessHandler;
import im.zego.zegoexpress.entity.ZegoCustomVideoProcessConfig;

import java.util.function.IntConsumer;

public class ZegoExpressEngine {
    private static final ZegoExpressEngine sEngine = new ZegoExpressEngine();

    /** The handler the host delivers frames to. */
    public IZegoCustomVideoProcessHandler customVideoProcessHandler;
    /** The config while custom video processing is on, else null. */
    public ZegoCustomVideoProcessConfig customVideoProcessConfig;
    /** The host's hook: gets each texture sent back. */
    public IntConsumer onTextureSent;

    public static ZegoExpressEngine getEngine() {
        return sEngine;
    }

    public void enableCustomVideoProcessing(boolean enable, ZegoCustomVideoProcessConfig config) {
        customVideoProcessConfig = enable ? config : null;
    }

    public void setCustomVideoProcessHandler(IZegoCustomVideoProcessHandler handler) {
        customVideoProcessHandler = handler;
    }

    public void sendCustomVideoProcessedTextureData(int textureID, int width, int height, long referenceTimeMillisecond) {
        if (onTextureSent != null) {
            onTextureSent.accept(textureID);
        }
    }
}
