/*
 * Tests CameraActivity's preview, capture, settings, camera switching and the band's shutter
 * message under Robolectric's camera shadows. Before each test a back and a front camera are
 * registered with ids equal to their facing, and the static MainActivity.cameraShown is reset.
 * preview fires surfaceCreated on the fake holder, which is when the view opens its camera, then
 * reads that camera from the view's private field. Saves happen off the main thread, so tests poll
 * with waitFor for files under DCIM/Camera and toasts while moving the main looper's clock on.
 * band builds the message BandHandler gets for a band notification and dispatches it directly.
 */
package com.ralnerix.wrist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	@Before
	public void backAndFrontCameras() {
		// facing 0 is the back camera and 1 the front one, each registered under the same number
		// as its id.
		for (int facing = 0; facing < 2; facing++) {
			CameraInfo info = new CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		// The flag is static, so a value left by an earlier test would change how the band's
		// shutter message is handled.
		MainActivity.cameraShown = false;
	}

	/** The preview's surface appears, and its camera. */
	static Camera preview(CameraActivity activity) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(activity.cameraView)).getFakeSurfaceHolder();
		// Without these callbacks the view never sees a surface and opens no camera; after a
		// switch a new call returns the newly opened one.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		return ReflectionHelpers.getField(activity.cameraView, "camera");
	}

	static CameraActivity open(Intent intent) {
		return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
	}

	static String title(CameraActivity activity) {
		return ((TextView) activity.findViewById(R.id.camera_title)).getText().toString();
	}

	/** The band's message as BleDevice hands it to the service's Handler. */
	static void band(BandHandler handler, String value) {
		Bundle data = new Bundle();
		data.putString("uuid", "0000fff4-0000-1000-8000-00805f9b34fb");
		data.putString("value", value);
		Message message = handler.obtainMessage(2);
		message.setData(data);
		// dispatchMessage runs handleMessage at once on the test thread, so no looper has to run
		// to deliver it.
		handler.dispatchMessage(message);
	}

	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// The default moves the clock on 100 ms a poll, so 30 polls pass about 3 s of looper time.
		return waitFor(done, 100);
	}

	/** Polls up to 3 s, moving the main looper's clock on by ms each time. */
	static boolean waitFor(BooleanSupplier done, int ms) throws InterruptedException {
		// At most 30 polls of 100 ms real sleep each; with ms 0 idleFor runs only tasks already
		// due, so delayed main-thread work stays waiting.
		for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		}
		return done.getAsBoolean();
	}

	static String[] pictures() {
		String[] names = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").list();
		// File.list gives null when the folder does not exist yet, which is read as no pictures.
		return names == null ? new String[0] : names;
	}

	@Test
	public void previewsAndCaptureWritesJpegUnderDcimCamera() throws Exception {
		CameraActivity activity = open(null);
		Camera camera = preview(activity);
		// The back camera is opened first.
		assertEquals(CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera).isPreviewing());
		assertNotNull(shadowOf(camera).getPreviewDisplay());
		Camera.Size size = camera.getParameters().getPreviewSize();
		View view = activity.cameraView, parent = (View) view.getParent();
		// The view fills its parent in at least one dimension while keeping the preview size's
		// aspect ratio within 0.02.
		assertTrue(view.getWidth() == parent.getWidth() || view.getHeight() == parent.getHeight());
		assertEquals((float) size.width / size.height, (float) view.getWidth() / view.getHeight(), 0.02);

		activity.findViewById(R.id.capture).performClick();
		assertTrue(waitFor(() -> pictures().length == 1 && ShadowToast.shownToastCount() == 1));
		// Names are IMG_, eight digits, a dash, nine digits and .jpg.
		assertTrue(pictures()[0].matches("IMG_\\d{8}-\\d{9}\\.jpg"));
		assertEquals("Taking a picture", ShadowToast.getTextOfLatestToast());
		// Preview runs again after the capture, and a single-photo capture leaves the title empty.
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals("", title(activity));
	}

	@Test
	public void twoPhotosTakeASecondPictureAndShowTheHint() throws Exception {
		CameraActivity activity = open(null);
		preview(activity);
		// commit writes the two settings before the tap reads them: two photos, 300 ms apart.
		activity.prefs.edit().putInt("photo_number", 2).putInt("delay_time", 300).commit();
		activity.findViewById(R.id.capture).performClick();
		// Step 0 keeps the looper clock still, so only the first photo is taken while this polls.
		assertTrue(waitFor(() -> pictures().length == 1 && ShadowToast.shownToastCount() == 1, 0));
		assertEquals("2 photos left", title(activity));
		// 290 ms is short of the 300 ms delay, so the second photo has not been taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(290));
		assertEquals(1, ShadowToast.shownToastCount());
		// Each poll now moves the clock 100 ms, passing the 300 ms mark and triggering the second
		// photo.
		assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 2));
		Thread.sleep(300);
		// A further second of looper time adds no toast, so exactly two photos are taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void settingsSavePhotoNumberAndDelayOfAtLeast300Ms() {
		CameraActivity activity = open(null);
		activity.findViewById(R.id.settings).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.camera_seekBar)).setProgress(2);
		((SeekBar) dialog.findViewById(R.id.camera_delay_seekBar)).setProgress(100);
		// Progress 2 on the count bar reads as 3 photos, and progress 100 on the delay bar reads
		// as 0.30 s and is saved as 300 ms.
		assertEquals("Photos: 3", ((TextView) dialog.findViewById(R.id.camera_photo_number)).getText().toString());
		assertEquals("Delay: 0.30 s", ((TextView) dialog.findViewById(R.id.camera_delay_time)).getText().toString());
		dialog.findViewById(R.id.camera_settingsSave).performClick();
		// Save closes the dialog as well as writing both values.
		assertFalse(dialog.isShowing());
		assertEquals(3, activity.prefs.getInt("photo_number", 0));
		assertEquals(300, activity.prefs.getInt("delay_time", 0));
	}

	@Test
	public void bandShutterOpensTheCameraThenTakesAPicture() throws Exception {
		MainActivity main = StartTest.start().get();
		BandHandler handler = new BandHandler(main.bandService);
		// With no camera screen shown, the band's shutter message starts CameraActivity.
		band(handler, "F5 01");
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());

		preview(open(camera));
		// Opening and previewing the camera sets the static flag the handler checks.
		assertTrue(MainActivity.cameraShown);
		// The same message with the camera shown takes a picture instead of starting a second
		// activity.
		band(handler, "F5 01");
		assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 1 && pictures().length > 0));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void switchingCamerasReleasesOneAndOpensTheOther() throws Exception {
		CameraActivity activity = open(null);
		Camera back = preview(activity);
		activity.findViewById(R.id.switchCamera).performClick();
		Camera front = preview(activity);
		// A switch releases the back camera before the front one is opened.
		assertTrue(shadowOf(back).isReleased());
		assertEquals(CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(front).isPreviewing());
		assertFalse(shadowOf(front).isReleased());
		activity.findViewById(R.id.switchCamera).performClick();
		// Switching back releases the front camera and reopens the back one.
		assertTrue(shadowOf(front).isReleased());
		assertEquals(CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());

		// a phone with only a back camera switches to it again, and a capture still writes
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new CameraInfo());
		activity.findViewById(R.id.switchCamera).performClick();
		Camera only = preview(activity);
		assertTrue(shadowOf(only).isPreviewing());
		activity.findViewById(R.id.capture).performClick();
		assertTrue(waitFor(() -> pictures().length == 1));
	}
}
