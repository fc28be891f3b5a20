/*
 * Listens to the accelerometer through one static listener and stores the device rotation derived
 * from the x and y gravity components. All state is static, so every caller shares one reading;
 * start registers the listener and stop unregisters it. The value is written on sensor callbacks
 * and read through getOrientation from any thread.
 */
package com.bytedance.labcv.core.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.effectsar.labcv.effectsdk.EffectsSDKEffectConstants.Rotation;

/**
 * 监听加速度传感器，按重力方向记下设备的旋转角度（0/90/180/270），start 之前为 0
 */
public class OrientationSensor {
    private static SensorManager sSensorManager;
    /**
     * Volatile because sensor callbacks write it while other threads read it.
     */
    private static volatile Rotation sOrientation = Rotation.ROTATE_0;

    private static final SensorEventListener sListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            // 重力主要落在哪个轴上，设备就朝哪个方向立着
            if (Math.abs(x) > Math.abs(y)) {
                // Values x = 30, y = 0 give ROTATE_90, and x = -30 gives ROTATE_270. When x and y
                // are equal in size the y branch decides, so 0 and 0 give ROTATE_180. The z value
                // is ignored.
                sOrientation = x > 0 ? Rotation.ROTATE_90 : Rotation.ROTATE_270;
            } else {
                sOrientation = y > 0 ? Rotation.ROTATE_0 : Rotation.ROTATE_180;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public static void start(Context context) {
        sSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Updates arrive at the normal sensor rate.
        sSensorManager.registerListener(sListener, sSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public static void stop() {
        // Repeated stop calls, or a stop without start, do nothing.
        if (sSensorManager != null) {
            sSensorManager.unregisterListener(sListener);
            sSensorManager = null;
        }
    }

    public static Rotation getOrientation() {
        // After stop this keeps the last reading; it is not reset to ROTATE_0.
        return sOrientation;
    }
}
