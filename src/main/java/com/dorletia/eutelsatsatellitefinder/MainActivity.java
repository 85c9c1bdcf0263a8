/*
 * Starts Cordova's host activity and loads its configured start page into the web view.
 */
package com.dorletia.eutelsatsatellitefinder;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads the page that config.xml names.
		loadUrl(launchUrl);
	}
}
