/*
 * Takes one front-camera photo without a visible preview and saves it as a timestamped JPEG in the
 * intruder folder under the app's private files. takePicture finds the front camera and opens it.
 * It then points the preview at a shared SurfaceTexture that is never drawn, starts the preview
 * and asks for a JPEG. The picture callback saves the bytes and then releases the camera. Every
 * failure after the camera is opened also releases it, and the static dummyTexture is created once
 * and reused by every capture.
 */
package app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes the intruder photo with the front camera (the old Camera API), without showing a preview.
 * Every camera step is guarded: a camera failure must never crash the login screens.
 */
public class CameraHelper {
	private static final String TAG = "CameraHelper";
	/**
	 * Set once by initDummyTexture and kept for the rest of the process; it stays null if creating
	 * it failed.
	 */
	private static SurfaceTexture dummyTexture;

	/**
	 * Where the intruder photos go: the app's files folder + "/intruder", created when missing.
	 */
	public static File getIntruderFolder(Context context) {
		File folder = new File(context.getFilesDir(), "intruder");
		// The makeDirectory result is ignored here; a folder that can't be made shows up later as
		// a failed write in savePicture.
		FileUtil.makeDirectory(folder);
		return folder;
	}

	public static boolean hasFrontCamera(Context context) {
		// The context is not used; the answer comes from findFrontCamera alone.
		return findFrontCamera() >= 0;
	}

	/**
	 * The preview target of the capture: a texture that is never drawn, so nothing shows on screen.
	 */
	public static void initDummyTexture() {
		// Returns at once when a texture already exists, so repeated captures share one.
		if (dummyTexture != null)
			return;
		try {
			dummyTexture = new SurfaceTexture(10);
		} catch (Throwable t) {
			AppLog.log(TAG, "no preview texture: " + t);
		}
	}

	/**
	 * Takes a photo with the front camera into getIntruderFolder; does nothing without one.
	 * The shutter is heard only when prefs "shutter_sound" is on.
	 */
	public static void takePicture(Activity activity) {
		int cameraId = findFrontCamera();
		if (cameraId < 0)
			return;
		final File folder = getIntruderFolder(activity);
		// Read before the camera is opened; the capture is silent when the key was never set.
		boolean shutterSound = activity.getSharedPreferences("kk", Context.MODE_PRIVATE).getBoolean("shutter_sound", false);

		final Camera camera;
		try {
			// Camera.open throws when the camera is busy or not permitted, and the capture is then
			// simply skipped.
			camera = Camera.open(cameraId);
		} catch (Throwable t) {
			AppLog.log(TAG, "camera not opened: " + t);
			return;
		}
		if (camera == null)
			return;

		// A failed texture setup is only logged; startPreview below is still tried, and only its
		// failure stops the capture.
		try {
			initDummyTexture();
			camera.setPreviewTexture(dummyTexture);
		} catch (Throwable t) {
			AppLog.log(TAG, "preview texture not set: " + t);
		}
		try {
			// The old Camera API needs a running preview before takePicture, so a preview failure
			// releases the camera and ends the capture here.
			camera.startPreview();
		} catch (Throwable t) {
			AppLog.log(TAG, "preview not started: " + t);
			release(camera);
			return;
		}

		Camera.ShutterCallback shutter = null;
		// A ShutterCallback is passed only when the sound is wanted; otherwise the callback stays
		// null.
		if (shutterSound) {
			shutter = new Camera.ShutterCallback() {
				@Override
				public void onShutter() {
				}
			};
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// enableShutterSound exists from API 17, so older devices skip this call; a throw from
			// it is only logged.
			try {
				camera.enableShutterSound(false);
			} catch (Throwable t) {
				AppLog.log(TAG, "shutter sound not disabled: " + t);
			}
		}

		Camera.PictureCallback jpeg = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera c) {
				// Runs once with the JPEG. The camera is released here rather than after
				// takePicture, because takePicture returns before the picture arrives.
				savePicture(folder, data);
				release(camera);
			}
		};
		try {
			camera.takePicture(shutter, null, jpeg);
		} catch (Throwable t) {
			// When takePicture throws, the callback never runs, so the camera has to be released
			// here instead.
			AppLog.log(TAG, "picture not taken: " + t);
			release(camera);
		}
	}

	/** The id of the first front-facing camera, or -1. */
	private static int findFrontCamera() {
		int count;
		try {
			count = Camera.getNumberOfCameras();
		} catch (Throwable t) {
			AppLog.log(TAG, "cameras not counted: " + t);
			return -1;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Cameras are scanned by index and the first front-facing one wins; an index whose info
		// can't be read is skipped rather than ending the scan.
		for (int i = 0; i < count; i++) {
			try {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
					return i;
			} catch (Throwable t) {
				AppLog.log(TAG, "no info for camera " + i + ": " + t);
			}
		}
		return -1;
	}

	/** Writes the JPEG bytes to <folder>/<now>.jpg (an empty file when there are none). */
	private static void savePicture(File folder, byte[] data) {
		FileOutputStream out = null;
		try {
			FileUtil.makeDirectory(folder);
			// The file is named by the millisecond clock, and IntruderSelfieFragment sorts on
			// these names when modification times are equal.
			out = new FileOutputStream(new File(folder, System.currentTimeMillis() + ".jpg"));
			if (data != null)
				out.write(data);
		} catch (Exception e) {
			AppLog.log(TAG, "photo not saved: " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	private static void release(Camera camera) {
		try {
			// stopPreview can throw if the preview never ran; the throw is ignored so that release
			// is still reached.
			camera.stopPreview();
		} catch (Throwable t) {
			// ignore
		}
		try {
			camera.release();
		} catch (Throwable t) {
			AppLog.log(TAG, "camera not released: " + t);
		}
	}
}
