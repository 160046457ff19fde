/*
 * Camera screen for taking photos. A CameraController preview is created in onResume and released
 * in onPause, and a full wake lock is held over the same span. MainActivity.cameraShown is set
 * while the screen is visible. CameraReceiver listens for camera broadcasts between onCreate and
 * onDestroy. The settings dialog edits the photo count and delay kept in the shared preferences,
 * and the switch button rebuilds the preview with the other camera.
 */
package com.ralnerix.wrist;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvotia.widget.CameraCaptureTask;
import com.valvotia.widget.CameraController;
import com.valvotia.widget.PreviewScaleMode;

import java.util.Objects;

public class CameraActivity extends Activity implements View.OnClickListener {
	private RelativeLayout previewContainer;
	private TextView backButton;
	TextView titleView;
	private TextView settingsButton;
	private TextView captureButton;
	private TextView switchButton;
	SharedPreferences prefs;
	CameraController cameraView;
	/**
	 * Kept across pause and resume, so onResume reattaches the camera chosen last.
	 */
	private int cameraFacing = CameraInfo.CAMERA_FACING_BACK;

	private BroadcastReceiver cameraReceiver = new CameraReceiver(this);
	private void attachCameraView() {
		this.cameraView = new CameraController(this, this.cameraFacing,
				PreviewScaleMode.FitToParent);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Added at index 0 so the preview is drawn beneath the container's other children.
		this.previewContainer.addView(this.cameraView, 0, params);
	}

		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.camera_back:
				finish();
				break;
			case R.id.settings: {
				// Defaults are 1 photo and a 300 ms delay.
				int photoNumber = this.prefs.getInt("photo_number", 1);
				int delayTime = this.prefs.getInt("delay_time", 300);
				Dialog dialog = new Dialog(this, R.style.selectMenuDialog);
				View dialogView = getLayoutInflater().inflate(R.layout.camera_settings_dialog, null);
				SeekBar numberBar = (SeekBar) dialogView.findViewById(R.id.camera_seekBar);
				TextView numberView = (TextView) dialogView.findViewById(R.id.camera_photo_number);
				numberView.setText(String.format(this.getString(R.string.camera_photo_number), photoNumber));
				// The bar is zero-based: 3 photos set progress 2.
				numberBar.setProgress(photoNumber - 1);
				numberBar.setOnSeekBarChangeListener(new PhotoCountListener(this, numberView));
				SeekBar delayBar = (SeekBar) dialogView.findViewById(R.id.camera_delay_seekBar);
				TextView delayView = (TextView) dialogView.findViewById(R.id.camera_delay_time);
				delayView.setText(String.format(this.getString(R.string.camera_photo_delay),
						String.format("%.2f", delayTime / 1000.0F)));
				// The delay bar's progress is the delay in milliseconds.
				delayBar.setProgress(delayTime);
				delayBar.setOnSeekBarChangeListener(new DelayProgressListener(this, delayBar, delayView));
				((Button) dialogView.findViewById(R.id.camera_settingsSave)).setOnClickListener(
						new CameraSettingsSaveListener(this, numberBar, delayBar, dialog));
				dialog.setContentView(dialogView);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				break;
			}
			case R.id.capture:
					// Throws NullPointerException at once when no preview is attached.
					new CameraCaptureTask(Objects.requireNonNull(this.cameraView)).execute();
				break;
			case R.id.switchCamera:
					// The old controller is released and removed before one for the other camera
					// is attached.
					this.cameraView.release();
					this.previewContainer.removeView(this.cameraView);
					this.cameraFacing = this.cameraFacing == CameraInfo.CAMERA_FACING_BACK ? CameraInfo
							.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK;
					this.attachCameraView();
				break;
			}
	}

	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		prefs = getSharedPreferences(
				"com.weband.android_preferences.xml", Context.MODE_PRIVATE);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The full wake lock keeps the screen on; it is acquired in onResume and released in
		// onPause, so each acquire has one release.
		wakeLock = this.powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "My Lock");

		IntentFilter syncIntentFilter = new IntentFilter();
		syncIntentFilter.addAction("com.bond.android.CAMERA");
		syncIntentFilter.addAction("com.bond.android.CAMERA_HINT");
		registerReceiver(cameraReceiver, syncIntentFilter);
		this.previewContainer = ((RelativeLayout) findViewById(R.id.camera_preview));
		this.backButton = ((TextView) findViewById(R.id.camera_back));
		this.titleView = ((TextView) findViewById(R.id.camera_title));
		this.settingsButton = ((TextView) findViewById(R.id.settings));
		this.captureButton = ((TextView) findViewById(R.id.capture));
		this.switchButton = ((TextView) findViewById(R.id.switchCamera));
		this.backButton.setOnClickListener(this);
		this.settingsButton.setOnClickListener(this);
		this.captureButton.setOnClickListener(this);
		this.switchButton.setOnClickListener(this);
		
		
	}

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(this.cameraReceiver);
	}

	protected void onPause() {
		super.onPause();
		this.wakeLock.release();
		MainActivity.cameraShown = false;
		// Releases the camera on every pause; onResume builds a new controller.
		this.cameraView.release();
		this.previewContainer.removeView(this.cameraView);
		this.cameraView = null;
	}

	protected void onResume() {
		super.onResume();
		this.wakeLock.acquire();
		MainActivity.cameraShown = true;
		this.attachCameraView();
	}
}
