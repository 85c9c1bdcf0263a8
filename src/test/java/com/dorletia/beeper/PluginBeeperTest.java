/*
 * Tests the beeper plugin through Bridge against a running MainActivity. Robolectric's SoundPool
 * is replaced by a shadow that logs each load, play, stop and setRate call as a string. The shadow
 * reports each load as complete through a task posted to the main looper, so play() idles the
 * looper after each playBeep to run that callback before the log is checked. Each test compares
 * the bridge's answer and the exact call log, which start() empties first.
 */
package com.dorletia.beeper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.content.res.AssetFileDescriptor;

import com.dorletia.eutelsatsatellitefinder.Bridge;
import com.dorletia.eutelsatsatellitefinder.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginBeeperTest.RecordingSoundPool.class)
public class PluginBeeperTest {

	/** Plays Android's part: records what SoundPool is asked and reports each load as done. */
	@Implements(SoundPool.class)
	public static class RecordingSoundPool extends ShadowSoundPool {
		/**
		 * Fixed ids: load returns SOUND and _play returns STREAM, which is where the expected
		 * "play 7" and "stop 42" come from.
		 */
		static final int SOUND = 7, STREAM = 42;
		/**
		 * Static, so it outlives each test and must be cleared in start().
		 */
		static final List<String> calls = new ArrayList<>();
		private SoundPool.OnLoadCompleteListener listener;

		@Implementation
		protected int load(AssetFileDescriptor afd, int priority) {
			// Each asset sits at its own offset inside the package, so the start offset identifies
			// which mp3 was loaded.
			calls.add("load " + afd.getStartOffset());
			// Posted rather than called directly, so completion happens only when the main looper
			// runs, as an asynchronous load would; status 0 marks success.
			new Handler(Looper.getMainLooper()).post(() -> listener.onLoadComplete(null, SOUND, 0));
			return SOUND;
		}

		@Override
		@Implementation
		protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
			this.listener = listener;
		}

		@Override
		@Implementation
		protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
			// In SoundPool, loop -1 repeats forever and 0 plays once.
			calls.add("play " + soundId + " priority " + priority + " loop " + loop);
			return STREAM;
		}

		@Implementation
		protected void stop(int streamId) {
			calls.add("stop " + streamId);
		}

		@Implementation
		protected void setRate(int streamId, float rate) {
			calls.add("rate " + streamId + " " + rate);
		}
	}

	private ActivityController<MainActivity> controller;
	private Bridge bridge;

	@Before
	public void start() {
		RecordingSoundPool.calls.clear();
		// setup() runs the activity through create, start and resume, so Cordova and its plugins
		// exist before Bridge attaches.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		bridge = new Bridge(controller.get());
	}

	private String offset(String sound) throws IOException {
		// Builds the expected log entry from the same asset's real start offset.
		return "load " + controller.get().getAssets().openFd("www/sounds/" + sound + ".mp3").getStartOffset();
	}

	private String play(String state) {
		String answer = bridge.exec("PluginBeeper", "playBeep", "[\"" + state + "\"]");
		shadowOf(Looper.getMainLooper()).idle();
		return answer;
	}

	@Test
	public void playBeepPlaysTheSoundOfEachStateAfterStoppingThePreviousOne() throws IOException {
		// Each row holds the state, its sound file, the expected priority and the expected loop
		// value.
		String[][] states = { { "0", "beep_continu_grave", "4", "-1" }, { "1", "beep_start", "1", "0" },
				{ "2", "beep_ambulance", "2", "0" }, { "3", "beep_signal_slow", "5", "-1" },
				{ "4", "beep_complete", "3", "-1" } };
		// Nothing plays before the first state, so the first stop is of stream 0; after any play
		// it is STREAM, 42.
		String stopped = "stop 0";
		for (String[] state : states) {
			RecordingSoundPool.calls.clear();
			// Cordova's answer starts with the length of the rest: "S01 " is 4 characters,
			// "PluginBeeper1 " is 14 and "splayBeep OK" is 12, giving 30.
			assertEquals("30 S01 PluginBeeper1 splayBeep OK", play(state[0]));
			assertEquals(Arrays.asList(stopped, offset(state[1]), "play 7 priority " + state[2] + " loop " + state[3]),
					RecordingSoundPool.calls);
			stopped = "stop 42";
		}
	}

	@Test
	public void playBeepWithoutOrWithAnUnknownStateAnswersAnErrorAndKeepsTheCurrentBeep() {
		// Empty args give Cordova's JSON error; "F08 " plus "PluginBeeper1 " plus "sJSON error" is
		// 4 + 14 + 11 = 29.
		assertEquals("29 F08 PluginBeeper1 sJSON error", bridge.exec("PluginBeeper", "playBeep", "[]"));
		play("3");
		RecordingSoundPool.calls.clear();

		assertEquals("40 F09 PluginBeeper1 sUnknown beep state: 9", play("9"));
		controller.pause();
		// Only the pause's stop of 42 is logged, so the unknown state left the looping beep of
		// state 3 playing.
		assertEquals(Arrays.asList("stop 42"), RecordingSoundPool.calls);
	}

	@Test
	public void stopBeepAndPauseStopThePlayingStream() {
		play("3");
		RecordingSoundPool.calls.clear();

		// An empty synchronous answer: stopBeep queues no result.
		assertEquals("", bridge.exec("PluginBeeper", "stopBeep", "[]"));
		controller.pause();
		// One stop comes from stopBeep and one from the pause.
		assertEquals(Arrays.asList("stop 42", "stop 42"), RecordingSoundPool.calls);
	}

	@Test
	public void modulateWithSignalSetsTheRateOfThePlayingStream() {
		play("0");
		RecordingSoundPool.calls.clear();

		assertEquals("", bridge.exec("PluginBeeper", "modulateWithSignal", "[\"9\"]"));
		// With signal 9 the plugin sets the playing stream's rate to 1.5.
		assertEquals(Arrays.asList("rate 42 1.5"), RecordingSoundPool.calls);
	}
}
