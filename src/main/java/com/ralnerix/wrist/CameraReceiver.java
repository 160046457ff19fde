/*
 * Reacts to remote-shutter broadcasts for the camera screen: one action takes a picture, the other
 * updates the remaining-photos title.
 */
package com.ralnerix.wrist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valvotia.widget.CameraCaptureTask;

import java.util.Objects;

final class CameraReceiver extends BroadcastReceiver {
    final CameraActivity activity;

    CameraReceiver(CameraActivity cameraActivity) {
        this.activity = cameraActivity;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.bond.android.CAMERA")) {
            // requireNonNull throws if the camera view is not set up yet.
            new CameraCaptureTask(Objects.requireNonNull(this.activity.cameraView)).execute();
        } else if (action.equals("com.bond.android.CAMERA_HINT")) {
            // A missing extra reads as 0.
            int number = intent.getIntExtra("number", 0);
            Log.e("CameraActivity", "number:" + number);
            // Every count except 1 is shown, including 0.
            if (number != 1) {
                this.activity.titleView.setText(this.activity.getString(R.string.remaining_photos, number));
            }
        }
    }

}
