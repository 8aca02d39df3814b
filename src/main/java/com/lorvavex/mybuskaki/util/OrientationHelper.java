/*
 * Tracks device heading from the accelerometer and magnetometer. startListening registers one
 * listener that copies each new reading into static arrays; getOrientationAngle later combines the
 * two latest readings into a rotation matrix and returns the azimuth in degrees. startListening
 * must run first for readings to arrive, and stopListening unregisters the listener. All state is
 * static, so every caller shares one set of readings.
 */
package com.lorvavex.mybuskaki.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationHelper {

    /**
     * Latest x, y and z values; they stay all zeros until the first event of that sensor type.
     */
    private final static float[] accelerometerReading = new float[3];
    private final static float[] geoMagneticReading = new float[3];
    private final static float[] rotationMatrix = new float[9];
    private final static float[] orientationAngles = new float[3];

    /**
     * The listener stopListening will unregister; startListening replaces it each time it is
     * called.
     */
    private static SensorEventListener listener;

    public static void startListening(Context context) {
        try {
            // Define a listener that responds to sensor updates
            listener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {
                    if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        // Copies only the first three values, the x, y and z axes.
                        System.arraycopy(sensorEvent.values, 0, accelerometerReading, 0, accelerometerReading.length);
                    } else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                        System.arraycopy(sensorEvent.values, 0, geoMagneticReading, 0, geoMagneticReading.length);
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };

            SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // A missing sensor is skipped, leaving its reading array at zeros.
            if (mAccelerometer != null) {
                mSensorManager.registerListener(listener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
            }
            Sensor mMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (mMagneticField != null) {
                mSensorManager.registerListener(listener, mMagneticField, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public static void stopListening(Context context) {
        if (listener != null) {
            try {
                // remove it
                SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                mSensorManager.unregisterListener(listener);
                listener = null;
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * The boolean result of getRotationMatrix is ignored, so when readings are unusable the
     * previous matrix, all zeros at first, is used.
     */
    private static void updateOrientationAngles() {

        // Update rotation matrix, which is needed to update orientation angles.
        SensorManager.getRotationMatrix(
                rotationMatrix,
                null,
                accelerometerReading,
                geoMagneticReading);

        // "rotationMatrix" now has up-to-date information.
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
        // "orientationAngles" now has up-to-date information.

    }

    /**
     * get orientation in degree, 0 is returned on failure
     * @return orientation in degree
     */
    public static float getOrientationAngle() {
        try {
            updateOrientationAngles();
            // Index 0 is the azimuth in radians, between -π and π, so the result lies between -180
            // and 180; for example -π/2 becomes -90.
            return (float)Math.toDegrees(orientationAngles[0]);
        } catch (Exception e) {
            Logger.error(e);
        }
        // The fallback 0 looks the same as a real heading of 0 degrees.
        return 0;
    }
}
