/*
 * Plays one of five bundled MP3 beeps through an Android SoundPool in response to Cordova actions,
 * and can stop the beep or change its playback rate. execute lazily creates the pool and the table
 * of id pairs, then dispatches. playBeep rebuilds the pool, loads the asset for the chosen state
 * and starts it from the load-complete listener, which saves the stream id in currentIds.
 * stopBeep, modulateWithSignal and onPause all act on that saved stream id, so they reach the
 * sound started by the latest playBeep.
 */
package com.dorletia.beeper;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PluginBeeper extends CordovaPlugin {

	/**
	 * Indexes into each two-slot id pair: slot 0 holds the stream id returned by SoundPool.play,
	 * slot 1 the sample id returned by load.
	 */
	private static final int STREAM_ID = 0;
	private static final int SOUND_ID = 1;

	private SoundPool sp;

	/**
	 * After playBeep this is the same array object stored in listCurrentIds for the current state,
	 * so writes through it update that map entry too. It starts as zeros, so a stop before any
	 * play targets stream id 0.
	 */
	private Integer[] currentIds = new Integer[] { 0, 0 };

	HashMap<String, Integer[]> listCurrentIds;

	/**
	 * Static play settings chosen per state in playBeep and read later by the load listener; in
	 * SoundPool a loop of -1 repeats until stopped and 0 plays once.
	 */
	private static int loop = 0;
	private static int priority = 1;

	private static String beepState = "";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		if (sp == null) {
			// A pool with one stream, so a newly played sound preempts any other sound in it.
			sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		}

		// Holds one id pair per beep state. Keys "0" to "4" match the states playBeep handles, and
		// playBeep answers an error for any other state.
		if (listCurrentIds == null) {
			listCurrentIds = new HashMap<String, Integer[]>();
			listCurrentIds.put("0", new Integer[] { 0, 0 });
			listCurrentIds.put("1", new Integer[] { 0, 0 });
			listCurrentIds.put("2", new Integer[] { 0, 0 });
			listCurrentIds.put("3", new Integer[] { 0, 0 });
			listCurrentIds.put("4", new Integer[] { 0, 0 });
		}

		// Each known action returns true; only playBeep answers the callback.
		if (action.equals("playBeep")) {
			playBeep(args.getString(0), callbackContext);
			return true;
		} else if (action.equals("stopBeep")) {
			stopBeep();
			return true;
		} else if (action.equals("modulateWithSignal")) {
			modulateWithSignal(args.getString(0));
			return true;
		}
		return false;
	}

	/**
	 * Known states only: an unknown key answers an error before the pool is touched. Releasing and
	 * rebuilding the pool drops every loaded sample, so each call loads its file again. The sample
	 * id is stored at once, but the stream id only once loading finishes, and success is answered
	 * even when opening the asset threw, because the catch only logs.
	 */
	private void playBeep(String beepState, final CallbackContext callbackContext) {

		if (!listCurrentIds.containsKey(beepState)) {
			callbackContext.error("Unknown beep state: " + beepState);
			return;
		}
		PluginBeeper.beepState = beepState;

		System.out.println("PluginBeeper - STREAM_ID : " + currentIds[STREAM_ID]);
		System.out.println("PluginBeeper - SOUND_ID : " + currentIds[SOUND_ID]);

		// release if there is already one
		sp.stop(currentIds[STREAM_ID]);
		sp.release();
		System.out.println("sp : " + sp);
		sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

		try {
			System.out.println("PluginBeeper - beepState : " + PluginBeeper.beepState);
			// informations about the current sound
			currentIds = listCurrentIds.get(PluginBeeper.beepState);
			System.out.println("PluginBeeper - STREAM_ID : " + currentIds[STREAM_ID]);
			System.out.println("PluginBeeper - SOUND_ID : " + currentIds[SOUND_ID]);

			AssetFileDescriptor afd = null;

			if (PluginBeeper.beepState.equals("0")) {
				loop = -1;
				priority = 4;
				afd = cordova.getActivity().getAssets().openFd("www/sounds/beep_continu_grave.mp3");
			} else if (PluginBeeper.beepState.equals("1")) {
				loop = 0;
				priority = 1;
				afd = cordova.getActivity().getAssets().openFd("www/sounds/beep_start.mp3");
			} else if (PluginBeeper.beepState.equals("2")) {
				loop = 0;
				priority = 2;
				afd = cordova.getActivity().getAssets().openFd("www/sounds/beep_ambulance.mp3");
			} else if (PluginBeeper.beepState.equals("3")) {
				loop = -1;
				priority = 5;
				afd = cordova.getActivity().getAssets().openFd("www/sounds/beep_signal_slow.mp3");
			} else if (PluginBeeper.beepState.equals("4")) {
				loop = -1;
				priority = 3;
				afd = cordova.getActivity().getAssets().openFd("www/sounds/beep_complete.mp3");
			}

			// load returns the sample id straight away, but the sample cannot play until loading
			// completes, so playback waits for the listener.
			currentIds[SOUND_ID] = sp.load(afd, 1);
			afd.close();

			sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

					System.out.println("currentIds : " + currentIds);
					// Full volume on both channels at normal rate, with the loop and priority
					// chosen above; the returned stream id is what stop and setRate use later.
					currentIds[STREAM_ID] = sp.play(currentIds[SOUND_ID], 1, 1, priority, loop, 1.0f);
					listCurrentIds.put(PluginBeeper.beepState, currentIds);

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		callbackContext.success("playBeep OK");
	}

	private void modulateWithSignal(String s) {

		float level = Float.parseFloat(s);
		// Maps a level to a rate relative to 18. For example, 9 gives 27/18 = 1.5, 0 gives 1.0 and
		// -9 gives 0.5, so levels from -9 to 18 span SoundPool's 0.5 to 2.0 rate range.
		float rate = (18f + level) / 18f;
		System.out.println("rate : " + rate);

		sp.setRate(currentIds[STREAM_ID], rate);

	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		System.out.println("PluginBeeper - onPause");
		// Stopping on pause keeps looping states from sounding while the app is in the background.
		stopBeep();
	}

	private void stopBeep() {
		System.out.println("PluginBeeper - stopBeep STREAM ID : " + currentIds[STREAM_ID]);
		// sp is still null if execute has never run.
		if (sp != null) {
			sp.stop(currentIds[STREAM_ID]);
		}
	}

}
