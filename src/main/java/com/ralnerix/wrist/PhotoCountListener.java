/*
 * Shows the photo count for the camera settings bar as progress plus one, so progress 0 reads as
 * 1, matching the saved value.
 */
package com.ralnerix.wrist;

import android.widget.SeekBar;
import android.widget.TextView;

final class PhotoCountListener implements SeekBar.OnSeekBarChangeListener {
    private final TextView countView;
    final CameraActivity activity;

    PhotoCountListener(CameraActivity cameraActivity, TextView textView) {
        this.activity = cameraActivity;
        this.countView = textView;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.countView.setText(String.format(this.activity.getString(R.string.photo_times_texts), seekBar.getProgress() + 1));
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

}
