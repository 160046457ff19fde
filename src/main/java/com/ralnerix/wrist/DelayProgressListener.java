/*
 * Keeps the camera delay bar at 300 or more and shows its value in seconds with two decimals.
 */
package com.ralnerix.wrist;

import android.annotation.SuppressLint;
import android.widget.SeekBar;
import android.widget.TextView;

final class DelayProgressListener implements SeekBar.OnSeekBarChangeListener {
    private final SeekBar delayBar;
    private final TextView delayView;
    final CameraActivity activity;

    DelayProgressListener(CameraActivity cameraActivity, SeekBar seekBar, TextView textView) {
        this.activity = cameraActivity;
        this.delayBar = seekBar;
        this.delayView = textView;
    }

    @SuppressLint({"DefaultLocale"})
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A value below 300 is pushed back up to 300.
        if (seekBar.getProgress() < 300) {
            this.delayBar.setProgress(300);
        }
        // Progress is divided by 1000, so 1500 is shown as "1.50".
        this.delayView.setText(String.format(this.activity.getString(R.string.delay_times_texts), String.format("%.2f", seekBar.getProgress() / 1000.0f)));
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

}
