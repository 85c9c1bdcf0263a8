/*
 * Takes photos for a Cordova app and returns images chosen afterwards from a gallery. The launch
 * call saves the callback, then asks for camera and storage-read permissions one at a time, and
 * then starts the system camera with a timestamped JPEG target inside a DCIM subfolder. When the
 * capture succeeds, the folder is sent to the media scanner. A multi-pick gallery then opens, and
 * the chosen files come back as Base64 JPEG strings joined by semicolons. The saved callback and
 * the picture URI are shared across these callbacks, so the launch call must run first.
 */
package com.dorletia.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class PluginCamera extends CordovaPlugin {

	/**
	 * These request codes tell the result callbacks which step is returning: the camera capture
	 * here, and the two permission requests below.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int MY_PERMISSIONS_SAVE_IMAGE = 888;
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 777;

	/**
	 * Set on each camera launch and read again when the capture returns, for the toast, the scan
	 * broadcast and the change notification.
	 */
	private Uri pictureUri;

	/**
	 * Saved by the launch call and answered by every later path, since the permission and activity
	 * callbacks get no callback of their own.
	 */
	private CallbackContext context;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		/* Start CameraActivity. */
		if (action.equals("launchCamera")) {
			context = callbackContext;
			boolean permissionStorage = PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			boolean hasPermission = PermissionHelper.hasPermission(this, Manifest.permission.CAMERA);

			// The camera permission is requested first and storage second; the permission result
			// handler chains to whichever one is still missing.
			if (!hasPermission) {
				PermissionHelper.requestPermission(this, MY_PERMISSIONS_REQUEST_CAMERA, Manifest.permission.CAMERA);
			} else if (!permissionStorage) {
				PermissionHelper.requestPermission(this, MY_PERMISSIONS_SAVE_IMAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE);
			} else {
				startCamera(callbackContext);

			}

			// Returns true without answering now; the callback is completed once the gallery
			// returns, or with an error on a denied permission or an unfinished capture.
			return true;
		}
		return false;
	}

	/**
	 * Returns the image as Base64 text of a smaller, recompressed JPEG, which keeps the string
	 * handed back to JavaScript smaller.
	 */
	private String encodeFileToBase64Binary(String fileName) throws IOException {

		String encodedfile = "";
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 2 halves each side, so a 4000x3000 photo decodes as 2000x1500, a
			// quarter of the pixels.
			options.inSampleSize = 2;

			Bitmap bm = BitmapFactory.decodeFile(fileName, options);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 60, baos); // bm is the
																// bitmap object
			byte[] b = baos.toByteArray();

			encodedfile = Base64.encodeToString(b, Base64.DEFAULT);
			// Frees the pixel memory before the caller's loop decodes the next file.
			bm.recycle();
			Runtime.getRuntime().gc();

		} catch (Error e) {

			Toast.makeText(cordova.getActivity().getApplicationContext(), "Error : image too large",
					Toast.LENGTH_LONG).show();

		}

		return encodedfile;

	}

	@SuppressLint("SimpleDateFormat")
	private void startCamera(CallbackContext callbackContext) {

		System.out.println("PluginCamera - start");

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		final String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				.getAbsolutePath() + "/tooway/";

		final File folder = new File(folderPath);
		// A failed mkdirs is only logged, and the camera is launched anyway.
		if (!folder.exists()) {
			System.out.println("attempting to create " + folder.getAbsolutePath());
			if (!folder.mkdirs()) {
				System.out.println("------ OUPS ------");
			}
		}

		final Calendar c = Calendar.getInstance();
		// The pattern gives a 15-character stamp, so captures made within the same second get the
		// same file name.
		final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
		final String formattedDate = df.format(c.getTime());
		final String path = "/IMG_Pointer_" + formattedDate + ".jpg";

		// Although the name starts with a slash, the two-argument File constructor resolves it
		// under the folder.
		pictureUri = Uri.fromFile(new File(folder, path));
		System.out.println("uri : " + pictureUri);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
		cordova.getActivity().startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

		// Routes the camera result to this plugin's onActivityResult.
		cordova.setActivityResultCallback(PluginCamera.this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {

		System.out.println(requestCode + " " + resultCode);

		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			System.out.println("activity");
			if (resultCode == Activity.RESULT_OK) {
				System.out.println("ok");

				// Image captured and saved to fileUri specified in the Intent
				if (data != null && data.getData() != null) {
					System.out.println("sdcard detected");
					Toast.makeText(cordova.getActivity().getApplicationContext(), "Image saved to:\n" + data.getData(),
							Toast.LENGTH_LONG).show();
				} else {
					System.out.println("using external storage");
					Toast.makeText(cordova.getActivity().getApplicationContext(), "Image saved to:\n" + pictureUri,
							Toast.LENGTH_LONG).show();
				}

				// Media Scanner
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pictureUri);
				// Asks the scanner to index the single new file so that the gallery can list it.
				scanIntent.setData(pictureUri);
				cordova.getActivity().sendBroadcast(scanIntent);

				// Media Scanner 2
				MediaScannerConnection.scanFile(cordova.getActivity(),
						new String[] { Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
								.getAbsolutePath() + "/tooway/" },
						null, new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
							}
						});

				// Both folder scans target the same path. Only this second one continues the flow:
				// when it completes, it opens the multi-pick gallery under request code 200.
				final String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
						.getAbsolutePath() + "/tooway/";

				MediaScannerConnection.scanFile(cordova.getActivity(), new String[] { folderPath }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
								Log.i("ExternalStorage", "Scanned " + path + ":");
								Log.i("ExternalStorage", "-> uri=" + uri);

								// Multi pick gallery
								Intent intent = new Intent("luminous.ACTION_MULTIPLE_PICK");

								// Fire gallery intent
								cordova.getActivity().getContentResolver().notifyChange(pictureUri, null);
								cordova.getActivity().startActivityForResult(intent, 200);
								cordova.setActivityResultCallback(PluginCamera.this);
							}
						});

			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Cancelling or failing the capture ends the call with an error, and no gallery is
				// shown.
				System.out.println("cancel");

				// User cancelled the image capture
				context.error("Capture cancelled");

			} else {
				System.out.println("failure");

				// Image capture failed
				context.error("Capture failed");

			}

		} else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
			// The gallery returns the chosen file paths in the all_path extra.
			String[] all_path = data.getStringArrayExtra("all_path");

			String pictures = "";

			// Null entries and missing files are skipped. Any exception is caught per file, so one
			// unreadable image does not stop the others.
			for (String path : all_path) {
				if (path != null) {
					try {
						File f = new File(path);
						if (f.exists()) {
							String encoded = encodeFileToBase64Binary(path);
							if (encoded != null) {
								// Each entry ends with a semicolon, so two images give "A;B;". The
								// reply carries only as many entries as were read.
								pictures = pictures + encoded + ";";
							}
						} else {
							System.out.println("file " + path + " does not exists");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

			Runtime.getRuntime().gc();
			context.success(pictures);

		} else if (requestCode == 200 && resultCode == Activity.RESULT_CANCELED) {
			// Cancelling the gallery launches the camera again with a fresh timestamped file,
			// keeping the original callback pending.
			startCamera(context);
		} else {

			// Any other combination, such as a gallery result that is neither OK nor cancelled, is
			// only logged, and the callback stays unanswered.
			System.out.println("unknown");
		}
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		System.out.println("PluginCamera - onPause");
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
			throws JSONException {

		// Both permissions are read again because each request asked for only one of them.
		boolean permissionStorage = PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		boolean hasPermission = PermissionHelper.hasPermission(this, Manifest.permission.CAMERA);

		// Any denial ends here with an error for the saved context.
		for (int r : grantResults) {
			if (r == PackageManager.PERMISSION_DENIED) {
				context.error("Permission denied");
				return;
			}
		}

		// A grant chains to the other permission until both are held, then the camera starts. For
		// example, camera granted without storage leads to a storage request, and granting that
		// starts the camera.
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_CAMERA:
			if (permissionStorage) {
				startCamera(context);
			} else {
				PermissionHelper.requestPermission(this, MY_PERMISSIONS_SAVE_IMAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			break;
		case MY_PERMISSIONS_SAVE_IMAGE:
			if (hasPermission) {
				startCamera(context);
			} else {
				PermissionHelper.requestPermission(this, MY_PERMISSIONS_REQUEST_CAMERA, Manifest.permission.CAMERA);
			}
			break;

		}
	}
}
