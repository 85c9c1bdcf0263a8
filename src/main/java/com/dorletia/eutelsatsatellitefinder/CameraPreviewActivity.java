/*
 * Shows a full-screen camera preview with an overlay view stacked above it in one FrameLayout, and
 * keeps the latest accelerometer and magnetic readings in package-visible static arrays. onCreate
 * reads the target values from Intent extras and hands them to the overlay. onResume and onPause
 * register and unregister the sensor listener, so readings arrive only while the activity is in
 * the foreground. Each reading asks the overlay to redraw. The camera is opened when the preview
 * surface is created and released when it is destroyed.
 */
package com.dorletia.eutelsatsatellitefinder;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Camera preview with the augmented-reality layer (DrawAugmentedView) drawn over it. The Intent
 * gives the satellite to aim at; the accelerometer and magnetic readings give the device's own
 * orientation.
 */
@SuppressWarnings("deprecation")
public class CameraPreviewActivity extends Activity implements SurfaceHolder.Callback, SensorEventListener {

	/**
	 * Each array is null until the first event of its sensor type arrives, and then holds a copy
	 * of that event's values.
	 */
	static float[] accelerometerValues;
	static float[] magneticValues;
	/**
	 * Static, so it is overwritten by each onCreate and read through isPolarisationView without an
	 * instance.
	 */
	private static boolean polarisationView;

	private Camera camera;
	private DrawAugmentedView drawAugmentedView;
	private SensorManager sensorManager;

	static boolean isPolarisationView() {
		return polarisationView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		polarisationView = intent.getBooleanExtra("polarisationView", false);

		drawAugmentedView = new DrawAugmentedView(this);
		double azimuth = intent.getDoubleExtra("azimuth", 0);
		double elevation = intent.getDoubleExtra("elevation", 0);
		// getDoubleExtra's default of 0 cannot tell a missing polarisation from a real 0, so
		// hasExtra picks the two- or three-argument setValues.
		if (intent.hasExtra("polarisation")) {
			drawAugmentedView.setValues(azimuth, elevation, intent.getDoubleExtra("polarisation", 0));
		} else {
			drawAugmentedView.setValues(azimuth, elevation);
		}
		String antenna = intent.getStringExtra("antenna");
		// The antenna setting is optional; angleOffset falls back to 0 when only the antenna name
		// is given.
		if (antenna != null) {
			drawAugmentedView.setNewPola(antenna, intent.getDoubleExtra("angleOffset", 0));
		}

		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		FrameLayout layout = new FrameLayout(this);
		layout.addView(preview);
		// The later child is drawn on top, so adding the overlay second keeps it above the
		// preview.
		layout.addView(drawAugmentedView);
		setContentView(layout);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removes this listener from both sensors at once.
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Copied because Android may reuse a SensorEvent and its values array after the
			// callback returns.
			accelerometerValues = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticValues = event.values.clone();
		}
		// A redraw is requested after either reading, not only once both are present.
		drawAugmentedView.invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Camera.open() with no argument opens the first back-facing camera.
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview is stopped before release, and the field is cleared so the released Camera
		// is not kept.
		camera.stopPreview();
		camera.release();
		camera = null;
	}
}
