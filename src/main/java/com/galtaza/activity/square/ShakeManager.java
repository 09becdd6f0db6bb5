package com.galtaza.activity.square;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Detector for a shake gesture. Manages accelerometer events and calls any listener specified
 * via {@link #setOnShakeListener(OnShakeListener)} when a shake movement is detected.
 *
 */
public class ShakeManager implements SensorEventListener {

	/**
	 * Interface to support shake interaction hooks.
	 */
	public interface OnShakeListener {
		void onShake();
	}

	private static final int SHAKE_TIMEOUT = 3000;
	/**
	 * Minimum gap in milliseconds between two onShake calls; strong readings inside this gap are
	 * dropped.
	 */
	private static final int MIN_SHAKE_INTERVAL = 500;

	private final Context context;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private OnShakeListener listener;

	private float lastX;
	private float lastY;
	private float lastZ;
	private long lastUpdateTime;

	String TAG="ShakeListener";
	
	/**
	 * Constructor.
	 * 
	 * @param context
	 *            app context.
	 */
	public ShakeManager(final Context context) {
		this.context = context;
		// Listening starts as soon as the manager is built; call unregister() to stop receiving
		// sensor events.
		register();
	}

	/** Listen for shaking events. */
	public void register() {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		// With no sensor service or no accelerometer nothing is registered, and no shake is ever
		// reported.
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/** Stop listening for shaking events. */
	public void unregister() {
		sensorManager.unregisterListener(this);
	}

	/**
	 * Set the shake listener for event callbacks.
	 * 
	 * @param listener
	 *            listener.
	 */
	public void setOnShakeListener(final OnShakeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		final int type = event.sensor.getType();
		if (type == Sensor.TYPE_ACCELEROMETER) {
			
			final float x = event.values[SensorManager.DATA_X];
			final float y = event.values[SensorManager.DATA_Y];
			final float z = event.values[SensorManager.DATA_Z];
			
			// A shake is any single axis above 19 m/s²; gravity alone gives about 9.8, so a device
			// lying still stays below it.
			int medumValue = 19;
			if (Math.abs(x) > medumValue || Math.abs(y) > medumValue || Math.abs(z) > medumValue) {
				
				final long currentUpdateTime = System.currentTimeMillis();
				final long timeInterval = currentUpdateTime - lastUpdateTime;
				// lastUpdateTime starts at 0, so the first strong reading always passes. For
				// example, readings at 1000 ms and 1300 ms give one shake; one at 1600 ms would
				// give a second.
				if (timeInterval < MIN_SHAKE_INTERVAL) {
					return;
				}
				lastUpdateTime = currentUpdateTime;
				// setOnShakeListener must have been called before the first strong reading arrives
				// here.
				listener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}
}
