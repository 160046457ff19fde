/*
 * Saves the camera dialog's photo count and delay to preferences, then closes the dialog.
 */
package com.ralnerix.wrist;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;

final class CameraSettingsSaveListener implements View.OnClickListener {
    final CameraActivity activity;
    private final SeekBar countBar;
    private final SeekBar delayBar;
    private final Dialog photoCountDialog;

    CameraSettingsSaveListener(CameraActivity cameraActivity, SeekBar countBar, SeekBar delayBar, Dialog dialog) {
        this.activity = cameraActivity;
        this.countBar = countBar;
        this.delayBar = delayBar;
        this.photoCountDialog = dialog;
    }

    public final void onClick(View view) {
        SharedPreferences.Editor edit = this.activity.prefs.edit();
        // The bar is zero-based, so progress 0 saves 1 photo; PhotoCountListener shows the same
        // plus-one value.
        int count = this.countBar.getProgress() + 1;
        int delay = this.delayBar.getProgress();
        edit.putInt("photo_number", count);
        edit.putInt("delay_time", delay);
        // commit writes synchronously, so the values are stored before the dialog goes away.
        edit.commit();
        this.photoCountDialog.dismiss();
    }

}
