/*
 * Exercises the beauty plugin through its method channel with the Zego engine's handler, checking
 * how settings, frames and start/stop calls reach the effect manager. enableReshapeBeauty installs
 * a ZegoBytedEffectsVideoProcess as the engine's custom video handler; the tests feed it textures
 * and watch which texture ids are sent on, which events go back to Dart and which lines are
 * logged. Where the effect is started, its init is expected to fail with ret=-1 after the licence
 * is refused, and that failure drives the failure reports. setUp clears the static isBeautyFinish
 * flag and records every texture the engine sends.
 */
package com.talrivan.reshape;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.bytedance.labcv.core.util.OrientationSensor;
import com.bytedance.labcv.tobrtc.ThirdRTCEffectManager;
import com.effectsar.labcv.effectsdk.EffectsSDKEffectConstants.Rotation;
import com.talrivan.reshape.videofilter.TalriVanBeauty;
import com.talrivan.reshape.videofilter.ZegoBytedEffectsVideoProcess;

import im.zego.zegoexpress.ZegoExpressEngine;
import im.zego.zegoexpress.constants.ZegoPublishChannel;
import im.zego.zegoexpress.constants.ZegoVideoBufferType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import testutil.Dart;

@RunWith(RobolectricTestRunner.class)
public class TalriVanReshapeTest {
    private static final ZegoPublishChannel MAIN = ZegoPublishChannel.MAIN;
    private final Dart dart = new Dart(new TalriVanReshape());
    private final ZegoExpressEngine engine = ZegoExpressEngine.getEngine();
    /**
     * Texture ids the engine sends on, in order; frames missing from it were dropped.
     */
    private final List<Integer> sent = new ArrayList<>();

    @Before
    public void setUp() {
        // A static field, so it is cleared before each test instead of keeping a value from an
        // earlier one.
        TalriVanBeauty.isBeautyFinish = false;
        engine.onTextureSent = sent::add;
    }

    private Dart.Answer call(String method, Object... args) {
        return dart.call(TalriVanReshape.CHANNEL, method, Dart.map(args));
    }

    private ZegoBytedEffectsVideoProcess process() {
        // The handler exists only after enableReshapeBeauty, and each enable installs a new one,
        // so this is read fresh each time.
        return (ZegoBytedEffectsVideoProcess) engine.customVideoProcessHandler;
    }

    private void frame(int texture) {
        // Feeds a 4x4 texture with the given id on the main channel, then drains the main looper
        // so anything the frame posted there has run before the test asserts.
        process().onCapturedUnprocessedTextureData(texture, 4, 4, 0, MAIN);
        shadowOf(getMainLooper()).idle();
    }

    private void start() {
        // The manager exists only after startBeauty and its init runs on the first frame after
        // onStart, so frame 1 is the init frame.
        call("enableReshapeBeauty", "isEnable", true);
        call("startBeauty");
        process().onStart(MAIN);
        frame(1);
    }

    private static long logs(String text) {
        // Matches the text anywhere in a log line; most checks expect exactly 1, so a repeated log
        // also fails.
        return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void logLevelPipelineAndPathsReachTheRendererThatRefusesTheLicence() {
        // Settings made before start must still reach the renderer: the level, the pipeline flag
        // and both paths appear in the single refusal line, the model path with /ModelResource
        // added.
        call("setBeautyLogEnable", "logEnable", true, "logLevel", "e");
        call("enableBeautyPipeLine", "isEnable", false);
        call("setLicensePath", "path", "/l.lic");
        call("setBeautyModelPath", "path", "/m");
        start();
        assertEquals(1, logs("beauty_SDK_Log"));
        assertEquals(1, logs("s=init refused: licence \"/l.lic\" is not valid (models /m/ModelResource, pipeline false)"));
        assertEquals(1, logs("EffectManager init failed ret=-1"));
    }

    @Test
    public void controlSetBeforeTheProcessDropsFailedFramesAndReports() {
        // The control is set before enableReshapeBeauty creates the process, yet it applies: with
        // return enabled the failed frame is not sent on, and one onBeautyDealFailed event carries
        // 2, the value failures after startBeauty report.
        call("enableBeautyControl", "failCount", 1, "isEnableReport", true, "isReturnEnable", true);
        start();
        assertEquals(List.of(), sent);
        assertEquals(List.of(2), dart.sent("onBeautyDealFailed"));
    }

    @Test
    public void externalVideoFilterFactoryAsksForTextures() {
        call("enableExternalVideoFilterFactory", "isEnable", true);
        // Enabling asks the engine for GL 2D textures; a call without isEnable must still be
        // answered.
        assertEquals(ZegoVideoBufferType.GL_TEXTURE_2D, engine.customVideoProcessConfig.bufferType);
        assertTrue(call("enableExternalVideoFilterFactory").answered());
    }

    @Test
    public void reshapeBeautyRegistersANewProcessAndDisabledStartMakesNoManager() {
        // With reshape disabled startBeauty makes no manager, and enabling it again installs a
        // different process object.
        call("enableReshapeBeauty", "isEnable", false);
        ZegoBytedEffectsVideoProcess first = process();
        call("startBeauty");
        assertNull(first.getThirdRTCEffectManager());
        call("enableReshapeBeauty", "isEnable", true);
        assertNotEquals(first, process());
    }

    @Test
    public void initByteEffectWaitsForStartBeautyAndKeepsTheManager() {
        call("enableReshapeBeauty", "isEnable", true);
        // initByteEffect before startBeauty makes no manager; once start has made one, a second
        // init keeps that same instance.
        call("initByteEffect");
        assertNull(process().getThirdRTCEffectManager());
        call("startBeauty");
        ThirdRTCEffectManager manager = process().getThirdRTCEffectManager();
        assertNotNull(manager);
        call("initByteEffect");
        assertSame(manager, process().getThirdRTCEffectManager());
    }

    @Test
    public void disposeAndCloseAsyncRenderAnswerAndOtherMethodsAreNotImplemented() {
        // disposeByteEffect answers null; after closes true the static flag is still true
        // following a second call without the argument.
        assertNull(call("disposeByteEffect").value());
        call("closeAsyncRender", "closes", true);
        call("closeAsyncRender");
        assertTrue(TalriVanBeauty.CLOSE_ASYNC_RENDER);
        assertTrue(call("nope").notImplemented);
    }

    @Test
    public void loadResourceCopiesTheBundleOnceUnlessForced() throws Exception {
        // The bundle is copied to volcano_bundle under the external files dir's assets folder.
        File bundle = new File(dart.app.getExternalFilesDir("assets"), "volcano_bundle");
        call("loadResource", "forceUpdate", false);
        // The copy finishes asynchronously, so the test polls up to 5000 ms for the
        // onLoadResourceFinish event.
        assertTrue(Dart.idleUntil(() -> dart.sent("onLoadResourceFinish").equals(List.of(true)), 5000));
        assertTrue(new File(bundle, "ModelResource/ttfacemodel/placeholder.model").exists());
        // After the copy a shared-preferences flag records that the bundle was loaded.
        assertTrue(Dart.idleUntil(() -> dart.app.getSharedPreferences(dart.app.getPackageName(), 0)
                .getBoolean("load_volcano_resource", false), 5000));
        // A marker file shows whether the folder was rewritten: a second load without force
        // finishes and leaves it, while a forced load replaces the folder and the marker is gone.
        File marker = new File(bundle, "marker");
        assertTrue(marker.createNewFile());
        call("loadResource", "forceUpdate", false);
        assertTrue(Dart.idleUntil(() -> dart.sent("onLoadResourceFinish").size() == 2, 5000));
        assertTrue(marker.exists());
        call("loadResource", "forceUpdate", true);
        assertTrue(Dart.idleUntil(() -> dart.sent("onLoadResourceFinish").size() == 3, 5000));
        assertFalse(marker.exists());
    }

    @Test
    public void settingsBeforeStartAreDroppedButComposeNodesAreReplayedOnce() {
        call("setBeautyLogEnable", "logEnable", true, "logLevel", "v");
        call("enableReshapeBeauty", "isEnable", true);
        call("setComposeNodes", "nodes", List.of("a"));
        call("appendComposeNodes", "nodes", List.of("b"));
        call("setFilter", "path", "f");
        start();
        call("updateComposerNodeIntensity", "path", "a", "key", "k", "intensity", 0.5);
        call("removeComposerNodes", "path", "a", "key", "k");
        call("appendComposeNodes", "nodes", List.of("b"));
        // None of the node calls made after start has run yet; they wait for the next frame.
        assertEquals(0, logs("ComposerNodes: not initialised"));
        frame(2);
        // On frame 2 the node list is set once with only [a]: the append of b before start is not
        // in it.
        assertEquals(1, logs("setComposeNodes 设置 nodes=[a]"));
        // The update, remove and append made after start each log once that they are not
        // initialised.
        assertEquals(1, logs("s=updateComposerNodes: not initialised"));
        assertEquals(1, logs("s=removeComposerNodes: not initialised"));
        assertEquals(1, logs("s=appendComposerNodes: not initialised"));
        // The filter set before start is dropped and never logged.
        assertEquals(0, logs("setFilter 设置"));
    }

    @Test
    public void filterAndStickerRunOnTheNextFrame() {
        start();
        // Filter, intensity and sticker calls log nothing when made and run on frame 2, where an
        // intensity of 0.0 is logged as tempSet=0.01 and the sticker goes through setStickerAbs.
        call("setFilter", "path", "f");
        call("updateFilterIntensity", "intensity", 0.0);
        call("setSticker", "path", "/s");
        assertEquals(0, logs(" 设置 "));
        frame(2);
        assertEquals(1, logs("setFilter 设置 path=f"));
        assertEquals(1, logs("updateFilterIntensity 设置 tempSet=0.01"));
        assertEquals(1, logs("setStickerAbs 设置 path=/s"));
    }

    @Test
    public void framesBeforeStartGoBackUnchangedAndReportOnceASession() {
        // Frames before startBeauty go out unchanged: 5, 6 and 7 are all sent, though return is
        // off anyway here.
        call("enableReshapeBeauty", "isEnable", true);
        call("enableBeautyControl", "failCount", 3, "isEnableReport", true, "isReturnEnable", false);
        process().onStart(MAIN);
        frame(5);
        frame(6);
        process().onStop(MAIN);
        process().onStart(MAIN);
        frame(7);
        assertEquals(List.of(5, 6, 7), sent);
        // Each onStart session reports once with 1: the first session reports after two frames
        // though failCount is 3, and the restart adds a second report.
        assertEquals(List.of(1, 1), dart.sent("onBeautyDealFailed"));
    }

    @Test
    public void framesAfterStartInitOnceReportTheThirdFailureAndStopDestroys() {
        call("enableReshapeBeauty", "isEnable", true);
        call("enableBeautyControl", "failCount", 3, "isEnableReport", true, "isReturnEnable", false);
        call("startBeauty");
        process().onStart(MAIN);
        frame(1);
        // Frame 1 runs init once and onEffectInitFinish is sent even though init fails.
        assertEquals(1, dart.sent("onEffectInitFinish").size());
        assertEquals(1, logs("EffectManager init failed ret=-1"));
        frame(2);
        // One failed frame after init is not yet reported.
        assertEquals(List.of(), dart.sent("onBeautyDealFailed"));
        frame(3);
        frame(4);
        // By frame 4 one report with 2 has been sent; with return disabled all four frames were
        // still sent on.
        assertEquals(List.of(2), dart.sent("onBeautyDealFailed"));
        assertEquals(List.of(1, 2, 3, 4), sent);
        // The manager counts as initialised despite the failed init, and onStop clears that flag.
        assertTrue(process().getThirdRTCEffectManager().bInitialized.get());
        process().onStop(MAIN);
        assertFalse(process().getThirdRTCEffectManager().bInitialized.get());
    }

    @Test
    public void sensorGivesTheRotationOfTheGravity() {
        SensorManager sensors = (SensorManager) dart.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Before any listener the orientation reads ROTATE_0.
        assertEquals(Rotation.ROTATE_0, OrientationSensor.getOrientation());
        ZegoBytedEffectsVideoProcess.startOrientationSensor(dart.app);
        // Gravity lies mostly along x, 9.8 against 0.5 on y, which must give ROTATE_90; stopping
        // unregisters every listener.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0.5f, 0}).build());
        assertEquals(Rotation.ROTATE_90, OrientationSensor.getOrientation());
        ZegoBytedEffectsVideoProcess.stopOrientationSensor();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
