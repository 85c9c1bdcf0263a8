/*
 * Tests what CameraPreviewActivity's overlay draws. draw() adds fake accelerometer and magnetic
 * sensors, starts the activity with target extras, sends one fixed reading of each and draws the
 * overlay onto a 1080x1920 bitmap. It returns the canvas shadow, whose history lists circles,
 * lines, paths and bitmaps. The tests compare colours, positions and radii for a device aimed at
 * azimuth 180 and elevation 30 against targets on or off that direction, with and without the
 * polarisation dial.
 */
package com.dorletia.eutelsatsatellitefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowCanvas.CirclePaintHistoryEvent;
import org.robolectric.shadows.ShadowCanvas.LinePaintHistoryEvent;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewActivityTest {

	/** Readings of a device held upright, its camera facing south (azimuth 180) and 30 degrees up. */
	private static final float[] GRAVITY = { 0, 8.496f, -4.905f }, MAGNETIC = { 0, -24.64f, 37.32f };
	/**
	 * Size of the drawing bitmap; its centre, 540,960, is where the aimed circle is expected.
	 */
	private static final int WIDTH = 1080, HEIGHT = 1920;

	/** Starts the activity with the target, feeds the readings and returns what the overlay drew. */
	static ShadowCanvas draw(Intent extras) {
		Context context = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// The sensors are added before the activity is built, so getDefaultSensor finds them when
		// onResume registers.
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetic);
		CameraPreviewActivity activity = Robolectric
				.buildActivity(CameraPreviewActivity.class, extras.setClass(context, CameraPreviewActivity.class))
				.setup().get();
		// The accelerometer reading is sent first, then the magnetic one; each goes only to
		// listeners of its own sensor.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, GRAVITY).build(),
				accelerometer);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, MAGNETIC).build(),
				magnetic);

		// The content view's only child is the FrameLayout, and the overlay was added second, so
		// it sits at index 1.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		View overlay = layout.getChildAt(1);
		Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
		overlay.draw(canvas); // the very first draw of the process is skipped
		// Clears the first draw's record, so only the second draw is returned.
		shadowOf(canvas).resetCanvasHistory();
		overlay.draw(canvas);
		return shadowOf(canvas);
	}

	private static List<LinePaintHistoryEvent> lines(ShadowCanvas canvas, int color) {
		List<LinePaintHistoryEvent> lines = new ArrayList<>();
		// Only lines whose paint has the requested colour are kept, in drawing order.
		for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++) {
			if (canvas.getDrawnLine(i).paint.getColor() == color) {
				lines.add(canvas.getDrawnLine(i));
			}
		}
		return lines;
	}

	/** Checks that the line starts on the dial (scaled by zoom) at the given angle. */
	private static void assertLineAt(double degrees, double zoom, LinePaintHistoryEvent line) {
		// Worked example at zoom 1: radius is 0.6228070175438597 * 250 - 5 ≈ 150.7, and centreY is
		// 1920 * 0.6228070175438597 - 42 ≈ 1153.8.
		double radius = 0.6228070175438597 * 250 * zoom - 5, centreY = HEIGHT * 0.6228070175438597 - 42;
		assertEquals(WIDTH / 2 + radius * Math.cos(Math.toRadians(degrees)), line.startX, 1);
		// Screen y grows downward, so the sine is subtracted; at 90 degrees the start is at x 540,
		// about 150.7 px above the centre. Both checks allow 1 px.
		assertEquals(centreY - radius * Math.sin(Math.toRadians(degrees)), line.startY, 1);
	}

	@Test
	public void aimedAtTheTargetShowsTheSatelliteInAGreenCircleAndTheTargetOnTheBars() {
		ShadowCanvas canvas = draw(new Intent().putExtra("azimuth", 180.0).putExtra("elevation", 30.0));

		CirclePaintHistoryEvent circle = canvas.getDrawnCircle(0);
		assertEquals(Color.GREEN, circle.paint.getColor());
		assertEquals("540.0,960.0 r390.0", circle.centerX + "," + circle.centerY + " r" + circle.radius);
		// The satellite picture is drawn 24 px up and left of the centre.
		assertTrue(canvas.getDescription().contains("drawable/kasat at (516,936)"));
		assertEquals(1, canvas.getCirclePaintHistoryCount());
		List<LinePaintHistoryEvent> targets = lines(canvas, Color.GREEN);
		assertEquals(2, targets.size());
		// One green mark rises 100 px from the bottom edge at x 532; the other reaches 60 px in
		// from the right edge at y 868.
		assertEquals("532.0,1920.0 to 532.0,1820.0", targets.get(0).startX + "," + targets.get(0).startY + " to "
				+ targets.get(0).stopX + "," + targets.get(0).stopY);
		assertEquals("1080.0,868.0 to 1020.0,868.0", targets.get(1).startX + "," + targets.get(1).startY + " to "
				+ targets.get(1).stopX + "," + targets.get(1).stopY);
	}

	@Test
	public void offTargetShowsAnOrangeCircleNearAndARedOneFarWithAnArrowTowardTheTarget() {
		ShadowCanvas near = draw(new Intent().putExtra("azimuth", 190.0).putExtra("elevation", 30.0));
		// Ten degrees off in azimuth gives an orange circle of radius 470 instead of the green
		// 390.
		assertEquals(Color.rgb(255, 165, 0), near.getDrawnCircle(0).paint.getColor());
		assertEquals(470, near.getDrawnCircle(0).radius, 0);
		assertEquals(Color.rgb(255, 165, 0), near.getDrawnPathPaint(0).getColor());
		// The picture moves from x 516 to 546 for the ten-degree azimuth offset.
		assertTrue(near.getDescription().contains("drawable/kasat at (546,936)"));

		// 45 degrees up to the right: the satellite sits 120 px inside the screen's edge.
		ShadowCanvas far = draw(new Intent().putExtra("azimuth", 240.0).putExtra("elevation", 60.0));
		assertEquals(Color.RED, far.getDrawnCircle(0).paint.getColor());
		assertEquals(420, far.getDrawnCircle(0).radius, 0);
		assertEquals(Color.RED, far.getDrawnPathPaint(0).getColor());
		// The full description is the failure message, so a miss shows everything that was drawn.
		assertTrue(far.getDescription(), far.getDescription().contains("drawable/kasat at (971,480)"));
	}

	@Test
	public void polarisationViewShowsTheDialWithTheSatellitesAndTheDevicesPolarisation() {
		ShadowCanvas canvas = draw(new Intent().putExtra("azimuth", 180.0).putExtra("elevation", 30.0)
				.putExtra("polarisation", 20.0).putExtra("polarisationView", true));

		// The trailing space tells this picture apart from satellitepola2, which the antenna case
		// draws.
		assertTrue(canvas.getDescription().contains("drawable/satellitepola "));
		assertEquals(Color.WHITE, canvas.getDrawnCircle(0).paint.getColor());
		assertEquals(1, lines(canvas, Color.RED).size());
		// With polarisation 20, the red line sits 20 degrees from the green one at 90.
		assertLineAt(110, 1, lines(canvas, Color.RED).get(0));
		assertEquals(1, lines(canvas, Color.GREEN).size());
		assertLineAt(90, 1, lines(canvas, Color.GREEN).get(0));
	}

	@Test
	public void polarisationViewWithAnAntennaTurnsItAndShowsItsOffset() {
		ShadowCanvas canvas = draw(new Intent().putExtra("azimuth", 180.0).putExtra("elevation", 30.0)
				.putExtra("polarisation", 20.0).putExtra("polarisationView", true).putExtra("antenna", "Antenna")
				.putExtra("angleOffset", 10.0));

		assertTrue(canvas.getDescription().contains("drawable/satellitepola2"));
		// The antenna picture is rotated by -10, the negative of angleOffset 10.
		assertTrue(canvas.getDescription().contains("drawable/antenna at (0,0) with width 24 and height 96 using matrix Matrix[pre=[], set={}, post=[rotate -10.0]]"));
		// Both lines turn 10 degrees from the plain dial (110 to 100, 90 to 80), and the dial is
		// drawn at zoom 2.5.
		assertLineAt(100, 2.5, lines(canvas, Color.RED).get(0));
		assertEquals(1, lines(canvas, Color.GREEN).size());
		assertLineAt(80, 2.5, lines(canvas, Color.GREEN).get(0));
	}
}
