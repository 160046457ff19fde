/*
 * Saves one captured picture on a background thread. It names the file IMG_ plus the current time
 * to the millisecond plus .jpg, under DCIM/Camera in public external storage. It records that path
 * on the owner, then has the owner write the bytes and run its saved-picture step.
 */
package com.valvotia.widget;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.bramevia.uuttools.UDateFormat;

import java.io.File;

@SuppressWarnings("rawtypes")
final class SavePictureTask extends AsyncTask {
    final CameraController owner;

    SavePictureTask(CameraController controller) {
        this.owner = controller;
    }

    protected final Object doInBackground(Object[] params) {
        // The caller passes a byte[][] as the whole varargs array, so params is that array itself
        // and index 0 holds the JPEG bytes.
        byte[][] pictures = (byte[][]) params;
        String date = UDateFormat.systemTimeMillis2Date("yyyyMMdd-HHmmssSSS");
        String imageName = date + ".jpg";
        String dirPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).toString()
                + File.separator + "Camera";
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        this.owner.picturePath = dirFile.getPath() + File.separator + "IMG_" + imageName;
        Log.e("CameraPreviewSample", "picPath:" + this.owner.picturePath);
        File picFile = new File(this.owner.picturePath);
        this.owner.savePicture(picFile.getPath(), pictures[0]);
        // Runs on the worker thread, after savePicture returns.
        this.owner.onPictureSaved(picFile.getPath());
        return false;
    }

    protected final void onPostExecute(Object result) {
        super.onPostExecute((Boolean) result);
    }
}
