/*
 * Runs one camera capture off the UI thread. onPreExecute raises the owner's capturePending flag,
 * doInBackground takes the picture only while that flag is set and then clears it, and
 * onPostExecute shows a capture toast.
 */
package com.valvotia.widget;

import android.os.AsyncTask;
import android.widget.Toast;

public final class CameraCaptureTask extends AsyncTask {
    final CameraController owner;

    public CameraCaptureTask(CameraController controller) {
        owner = controller;
    }

    protected final Object doInBackground(Object[] params) {
        if (owner.capturePending) {
            // The arguments are a shutter callback, no raw-image callback, then the JPEG callback,
            // in the order the camera API takes them.
            owner.camera.takePicture(owner.shutterCallback, null, owner.pictureCallback);
            owner.capturePending = false;
        }
        return null;
    }

    protected final void onPostExecute(Object result) {
        super.onPostExecute((Void) result);
        Toast
                .makeText(owner.context, owner.context.getString(R.string.camera_capture),
                        Toast.LENGTH_SHORT).show();
    }

    protected final void onPreExecute() {
        owner.capturePending = true;
        super.onPreExecute();
    }
}
