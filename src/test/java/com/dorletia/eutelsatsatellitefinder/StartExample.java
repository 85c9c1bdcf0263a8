package com.dorletia.eutelsatsatellitefinder;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

/**
 * The README's start: runs the app under Robolectric, calls PluginBeeper as the page would and
 * shows the augmented-reality screen for a sample target. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("playBeep(\"1\") -> " + new Bridge(main).exec("PluginBeeper", "playBeep", "[\"1\"]"));

		ShadowCanvas overlay = CameraPreviewActivityTest.draw(new Intent().putExtra("azimuth", 190.0)
				.putExtra("elevation", 30.0).putExtra("polarisation", 20.0));
		System.out.println("Overlay for azimuth 190, elevation 30 (device at 180, 30):");
		for (int i = 0; i < overlay.getCirclePaintHistoryCount(); i++) {
			System.out.printf("circle r=%.0f colour #%06X%n", overlay.getDrawnCircle(i).radius,
					overlay.getDrawnCircle(i).paint.getColor() & 0xFFFFFF);
		}
		System.out.println(overlay.getLinePaintHistoryCount() + " lines (bars and target marks)");
		System.out.println(overlay.getDescription());
	}
}
