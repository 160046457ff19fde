package com.valvotia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The camera preview: opens the camera of the given facing and shows its preview, sized as the
 * scale mode says. A capture takes photo_number pictures, delay_time ms apart.
 */
public class CameraController extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * True between the shutter and the saved picture of a capture; read by code outside this
	 * class.
	 */
	boolean capturePending;
	Camera camera;
	Camera.ShutterCallback shutterCallback = new ShutterCallbackListener(this);
	Camera.PictureCallback pictureCallback = new PictureTakenCallback(this);
	Context context;
	String picturePath;
	private final PreviewScaleMode scaleMode;
	private int previewWidth;
	private int previewHeight;
	// Pictures of the current capture still to take.
	private int remaining;
	/**
	 * A single Runnable instance, so that removeCallbacks in release() can cancel a picture that
	 * is still waiting out its delay.
	 */
	private final Runnable nextPicture = () -> new CameraCaptureTask(this).execute();

	public CameraController(Context context, int facing, PreviewScaleMode scaleMode) {
		super(context);
		this.context = context;
		this.scaleMode = scaleMode;
		CameraInfo info = new CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == facing) {
				camera = Camera.open(id);
				break;
			}
		}
		// A phone without a camera of that facing shows its first one.
		if (camera == null) {
			// Reloads the info for id 0, so the rotation below uses camera 0's facing and
			// orientation, not those of the last camera the loop checked.
			Camera.getCameraInfo(0, info);
			camera = Camera.open(0);
		}
		// Turns the preview upright for the screen's rotation, as the camera's mounting needs.
		int degrees = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation() * 90;
		// The 720 and the +360 keep the dividend non-negative, because Java's % keeps the sign.
		// Back camera at 90 with the screen at 90: (90 - 90 + 360) % 360 = 0. Front camera at 270
		// with the screen at 0: (720 - 270) % 360 = 90.
		int rotation = info.facing == CameraInfo.CAMERA_FACING_FRONT
				? (720 - info.orientation - degrees) % 360 : (info.orientation - degrees + 360) % 360;
		camera.setDisplayOrientation(rotation);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// At 90 or 270 the picture is turned on screen, so width and height swap. A 640x480
		// preview shown at 90 measures 480x640.
		previewWidth = rotation % 180 == 0 ? size.width : size.height;
		previewHeight = rotation % 180 == 0 ? size.height : size.width;
		getHolder().addCallback(this);
	}

	/**
	 * FitToParent shows the whole preview inside the parent; NoBlank fills the parent and crops.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With a 1080x1920 parent and a 480x640 preview, scaleX is 2.25 and scaleY is 3.0.
		// FitToParent gives 1080x1440; NoBlank gives 1440x1920.
		float scaleX = (float) MeasureSpec.getSize(widthMeasureSpec) / previewWidth;
		float scaleY = (float) MeasureSpec.getSize(heightMeasureSpec) / previewHeight;
		float scale = scaleMode == PreviewScaleMode.FitToParent ? Math.min(scaleX, scaleY)
				: Math.max(scaleX, scaleY);
		setMeasuredDimension((int) (previewWidth * scale), (int) (previewHeight * scale));
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e("CameraPreviewSample", "setPreviewDisplay", e);
		}
		camera.startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void release() {
		// Done before release(), so a queued picture never runs against the released camera.
		removeCallbacks(nextPicture);
		camera.stopPreview();
		camera.release();
	}

	void savePicture(String path, byte[] data) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(data);
		} catch (IOException e) {
			Log.e("CameraPreviewSample", "savePicture", e);
		}
	}

	/**
	 * The next picture of the capture follows delay_time ms after this one is saved.
	 */
	void onPictureSaved(String path) {
		if (remaining > 0) {
			// If delay_time has never been saved, the wait is 300 ms.
			postDelayed(nextPicture, context.getSharedPreferences("com.weband.android_preferences.xml",
					Context.MODE_PRIVATE).getInt("delay_time", 300));
		}
	}

	/**
	 * A capture starts with photo_number pictures to take; each shutter tells CameraActivity how
	 * many are left, this one included.
	 */
	void handleShutter() {
		// A count of 0 means no capture is running, so this shutter starts one. With photo_number
		// 2, the first shutter sends 2 and leaves 1, so onPictureSaved posts the next picture. The
		// second shutter sends 1 and leaves 0, and the capture ends.
		if (remaining == 0) {
			remaining = context.getSharedPreferences("com.weband.android_preferences.xml",
					Context.MODE_PRIVATE).getInt("photo_number", 1);
		}
		context.sendBroadcast(new Intent("com.bond.android.CAMERA_HINT").putExtra("number", remaining));
		remaining--;
	}
}
