/*
 * Watches the accelerometer and calls onShake on the context when the context implements
 * OnShakeListener. Readings are taken at most every 100 ms, and a fast change of the summed axes
 * counts as a movement. Three movements, each under 500 ms after the one before, fire one shake,
 * and shakes are at least 1000 ms apart. Construction registers at once and throws
 * UnsupportedOperationException when no accelerometer is available. unregisterSensor and
 * registerSensor stop and restart listening.
 */
package com.garsavex.gpcpkit;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

// Allow to trigger an action with a shake of the unit
class ShakeDetector implements SensorEventListener {

  private SensorManager sensorManager;
  private Sensor accelerometer;
  private OnShakeListener listener;
  private Context context;
  private long lastUpdate;
  private long lastMovement;
  private long lastShake;
  /**
   * These start at -1 and lastUpdate at 0, so the first reading divides by the whole epoch time
   * and its speed is close to zero.
   */
  private float lastX = -1.0f, lastY = -1.0f, lastZ = -1.0f;
  private int shakeCount = 0;

  public ShakeDetector(Context context) {
    this.context = context;

    // Check the context implement the OnShakeListener interface
    if (context instanceof OnShakeListener) {
      this.listener = (OnShakeListener) context;
    }
    registerSensor();
  }

  // Start detection
  public void registerSensor() {
    // A non-null sensorManager marks an active registration, so repeated calls register only once.
    if (sensorManager == null) {
      sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      if (sensorManager == null || accelerometer == null) {
        sensorManager = null;
        throw new UnsupportedOperationException("Sensors not supported");
      }
      boolean supported = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
      if (!supported) {
        sensorManager.unregisterListener(this, accelerometer);
        throw new UnsupportedOperationException("Accelerometer not supported");
      }
    }
  }

  // Stop detection
  public void unregisterSensor() {
    if (sensorManager != null) {
      sensorManager.unregisterListener(this, accelerometer);
      sensorManager = null;
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
      return;
    }

    long currentTime = System.currentTimeMillis();

    if (currentTime - lastMovement > 500) {
      shakeCount = 0;
    }

    if ((currentTime - lastUpdate) > 100) {
      long diffTime = (currentTime - lastUpdate);
      // Example: the axis sum moves by 12 over 110 ms, giving 12 / 110 * 10000 ≈ 1091, which is
      // above 1050 and counts as a movement.
      float speed = (Math.abs((event.values[SensorManager.DATA_X] + event.values[SensorManager.DATA_Y] + event.values[SensorManager.DATA_Z]) - lastX - lastY - lastZ) / diffTime) * 10000;

      if (speed > 1050) {
        shakeCount++;

        if (shakeCount >= 3) {
          // Inside the 1000 ms window the count is not reset and keeps growing, so the next fast
          // reading after the window fires at once.
          if (currentTime - lastShake > 1000) {
            lastShake = currentTime;
            shakeCount = 0;
            if (listener != null) {
              // Call the method trough the activity
              listener.onShake();
            }
          }
        }
        lastMovement = currentTime;
      }
      lastUpdate = currentTime;
      lastX = event.values[SensorManager.DATA_X];
      lastY = event.values[SensorManager.DATA_Y];
      lastZ = event.values[SensorManager.DATA_Z];
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }

  // Callback interface to implement in order to catch an Shake event
  public interface OnShakeListener {
    public void onShake();
  }
}
