/*
 * Checks that MainActivity, once set up, loads the asset start page into Cordova's web view and
 * that the plugin manager maps both plugin names to the beeper and camera classes.
 */
package com.dorletia.eutelsatsatellitefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dorletia.beeper.PluginBeeper;
import com.dorletia.camera.PluginCamera;

import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsThePageWithThePluginsOfConfigXml() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Bridge finds the web view by the same id, 100.
		SystemWebView webView = activity.findViewById(100);

		// The cast to WebView gives access to Robolectric's WebView shadow, which records the last
		// loaded URL.
		assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) webView).getLastLoadedUrl());
		PluginManager plugins = webView.getCordovaWebView().getPluginManager();
		assertTrue(plugins.getPlugin("PluginBeeper") instanceof PluginBeeper);
		assertTrue(plugins.getPlugin("PluginCamera") instanceof PluginCamera);
	}
}
