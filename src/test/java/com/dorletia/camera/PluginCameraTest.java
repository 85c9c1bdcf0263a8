/*
 * Tests the camera plugin end to end through Bridge: the order of permission requests, the capture
 * intent, the saved file's name and folder, the toast and media scan after capture, the gallery
 * pick, and the pictures sent back. CompletingMediaScanner posts scan completion to the main
 * looper, so the gallery starts only after the looper is idled. MediaProvider is registered under
 * MediaStore's authority and records the path it is given. The helpers chain: launchCamera grants
 * both permissions and returns the capture intent; openGallery answers that capture OK and returns
 * the gallery intent. Later answers are read with poll().
 */
package com.dorletia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.dorletia.eutelsatsatellitefinder.Bridge;
import com.dorletia.eutelsatsatellitefinder.MainActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginCameraTest.CompletingMediaScanner.class)
public class PluginCameraTest {

	/** Plays the media scanner's part: records the scan and reports it complete. */
	@Implements(MediaScannerConnection.class)
	public static class CompletingMediaScanner extends ShadowMediaScannerConnection {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			// The base shadow's record is kept, so getSavedPaths still lists the scanned paths.
			ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
			// Completion is posted, not called, so it fires only when a test idles the main
			// looper.
			new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(paths[0], null));
		}
	}

	/** Plays the media provider's part: turns the camera's file:// output into a content:// Uri. */
	public static class MediaProvider extends ContentProvider {
		static String scannedPath;

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Kept so captureWritesToATimestampedFileInDcimTooway can check the name and folder of
			// the capture file.
			scannedPath = path;
			Bundle answer = new Bundle();
			answer.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return answer;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * DCIM/tooway in Robolectric's external storage, where captures and test pictures go.
	 */
	private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
			"tooway");
	private MainActivity activity;
	private Bridge bridge;

	@Before
	public void start() {
		// Registered before the activity is built, so the plugin finds the provider from its first
		// call.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		bridge = new Bridge(activity);
	}

	/** The next activity started for a result, leaving out Robolectric's record of permission requests. */
	private IntentForResult nextStarted() {
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Robolectric records permission requests as activities started for a result; skipping
		// them leaves only real starts, or null when there are none.
		while (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
			started = shadowOf(activity).getNextStartedActivityForResult();
		}
		return started;
	}

	/** Answers the last permission request as Android does, which first ends the pending request. */
	private void answerPermission(int result) {
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Without this the activity still counts a request as pending and drops the next one, so
		// the storage request after the camera grant would never be made.
		ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
		if (result == PackageManager.PERMISSION_GRANTED) {
			// On denial nothing is granted, so the permission stays missing for the plugin's
			// check.
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
	}

	private IntentForResult launchCamera() {
		// With both granted up front, no request is made and the capture intent is the next start.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		bridge.exec("PluginCamera", "launchCamera", "[]");
		return nextStarted();
	}

	private IntentForResult openGallery() {
		// A capture result carries no data Intent.
		shadowOf(activity).receiveResult(launchCamera().intent, Activity.RESULT_OK, null);
		// Runs the posted scan completion, which leads to the gallery start.
		shadowOf(Looper.getMainLooper()).idle();
		return nextStarted();
	}

	private String jpeg(String name, int width, int height) throws IOException {
		File file = new File(folder, name + ".jpg");
		// A new BufferedImage is all black; only its size matters to the tests.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file.getPath();
	}

	private static void assertJpegSize(int width, int height, String base64) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT)));
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
	}

	@Test
	public void launchCameraAsksCameraThenStorageThenStartsTheCamera() {
		// The answer comes later through poll(), so exec itself returns an empty string.
		assertEquals("", bridge.exec("PluginCamera", "launchCamera", "[]"));
		assertArrayEquals(new String[] { Manifest.permission.CAMERA },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);

		answerPermission(PackageManager.PERMISSION_GRANTED);
		assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// After only the camera grant nothing is started; the storage request comes first.
		assertNull(nextStarted());

		answerPermission(PackageManager.PERMISSION_GRANTED);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted().intent.getAction());
	}

	@Test
	public void deniedPermissionStartsNoCameraAndAnswersAnError() {
		bridge.exec("PluginCamera", "launchCamera", "[]");
		answerPermission(PackageManager.PERMISSION_DENIED);

		// endsWith skips the length prefix at the start of the answer.
		assertTrue(bridge.poll().endsWith(" F09 PluginCamera1 sPermission denied"));
		assertNull(nextStarted());
		// After the denial CAMERA is still the last request, so storage was never asked for.
		assertArrayEquals(new String[] { Manifest.permission.CAMERA },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void captureWritesToATimestampedFileInDcimTooway() {
		IntentForResult camera = launchCamera();

		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The provider received this path while launchCamera ran, before any result.
		File picture = new File(MediaProvider.scannedPath);
		// The name is IMG_Pointer_, eight digits, an underscore, six digits and .jpg.
		assertTrue(picture.getName(), picture.getName().matches("IMG_Pointer_\\d{8}_\\d{6}\\.jpg"));
		assertEquals(folder, picture.getParentFile());
		assertTrue(folder.isDirectory());
	}

	@Test
	public void captureDoneToastsScansThenOpensTheGallery() {
		shadowOf(activity).receiveResult(launchCamera().intent, Activity.RESULT_OK, null);

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image saved to:\nfile://" + folder + "/IMG_Pointer_"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(folder + "/"));
		// Nothing starts until the scan completes, which needs the looper to run.
		assertNull(nextStarted());
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult gallery = nextStarted();
		assertEquals("luminous.ACTION_MULTIPLE_PICK", gallery.intent.getAction());
		// The gallery is started with request code 200.
		assertEquals(200, gallery.requestCode);
	}

	@Test
	public void captureCancelledAnswersAnErrorAndDoesNothingMore() {
		shadowOf(activity).receiveResult(launchCamera().intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(bridge.poll().endsWith(" F09 PluginCamera1 sCapture cancelled"));
		assertNull(ShadowToast.getLatestToast());
		assertNull(nextStarted());
	}

	@Test
	public void galleryDoneAnswersEachExistingPictureAsAHalfSizeJpeg() throws IOException {
		IntentForResult gallery = openGallery();
		// The middle path names no file, so it tests how a missing picture is handled.
		String[] paths = { jpeg("a", 40, 30), new File(folder, "missing.jpg").getPath(), jpeg("b", 80, 60) };
		shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("all_path", paths));

		String answer = bridge.poll();
		assertTrue(answer, answer.contains(" S01 PluginCamera1 s"));
		// Everything after the first " s" is the message; a limit of -1 keeps empty trailing
		// pieces.
		String[] pictures = answer.substring(answer.indexOf(" s") + 2).split(";", -1);
		assertEquals(3, pictures.length);
		// Each side is halved: 40x30 becomes 20x15 and 80x60 becomes 40x30, so the two existing
		// files come first in order.
		assertJpegSize(20, 15, pictures[0]);
		assertJpegSize(40, 30, pictures[1]);
		assertEquals("", pictures[2]);
	}

	@Test
	public void galleryCancelledStartsTheCameraAgain() {
		// Cancelling the gallery starts the capture intent again.
		shadowOf(activity).receiveResult(openGallery().intent, Activity.RESULT_CANCELED, null);

		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted().intent.getAction());
	}
}
