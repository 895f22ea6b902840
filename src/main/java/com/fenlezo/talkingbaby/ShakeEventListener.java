package com.fenlezo.talkingbaby;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells a shake from the accelerometer's readings. A reading is a sharp movement when its
 * acceleration differs from gravity alone by at least MIN_FORCE; MIN_MOVES of them within
 * MAX_SHAKE_TIME make a shake. A phone that lies still or is held reads about 9.81 m/s².
 */
public class ShakeEventListener implements SensorEventListener {
	private static final float MIN_FORCE = 6f; // m/s²
	private static final int MIN_MOVES = 3;
	private static final long MAX_SHAKE_TIME = 500000000L; // ns, as in SensorEvent.timestamp

	private OnShakeListener mShakeListener;
	private int mMoves = 0;
	private long mFirstMoveTime;

	public interface OnShakeListener {
		void onShake();
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float force = Math.abs((float) Math.sqrt(x * x + y * y + z * z)
				- SensorManager.GRAVITY_EARTH);
		if (force < MIN_FORCE) {
			return;
		}
		if (mMoves == 0 || event.timestamp - mFirstMoveTime > MAX_SHAKE_TIME) {
			mFirstMoveTime = event.timestamp;
			mMoves = 0;
		}
		mMoves++;
		if (mMoves >= MIN_MOVES) {
			mMoves = 0;
			if (mShakeListener != null) {
				mShakeListener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
