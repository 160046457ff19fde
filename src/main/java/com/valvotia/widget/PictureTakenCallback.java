/*
 * Takes the finished JPEG bytes and hands them to a new SavePictureTask, so the writing happens
 * off the UI thread. It then restarts the preview, which the camera stops after taking a picture.
 */
package com.valvotia.widget;

import android.hardware.Camera;

final class PictureTakenCallback implements android.hardware.Camera.PictureCallback {
    final CameraController owner;

    PictureTakenCallback(CameraController controller) {
        owner = controller;
    }

    public final void onPictureTaken(byte[] data,
                                     Camera camera) {
        SavePictureTask saveTask = new SavePictureTask(owner);
        saveTask.execute(new byte[][]{data});
        camera.startPreview();
    }
}
