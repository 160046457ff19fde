/*
 * Saves the sleep-mode switch under "sleep_mode" and locks or unlocks the sleep start and end time
 * fields to match.
 */
package com.ralnerix.wrist;

import android.widget.CompoundButton;

final class SleepModeListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Fragment pointer
     */
    final SleepFragment fragment;

    SleepModeListener(SleepFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The switch state is committed before the views change, so it is stored even if a view
        // update fails.
        fragment.getPrefs().edit().putBoolean("sleep_mode", isChecked).commit();
        if (isChecked) {
            // Unable to click to choose
            fragment.sleepStartText.setClickable(false);
            fragment.sleepEndText.setClickable(false);
            fragment.sleepStartText.setBackgroundResource(R.drawable.col_edit_bg_disable);
            fragment.sleepEndText.setBackgroundResource(R.drawable.col_edit_bg_disable);
        } else {
            fragment.sleepStartText.setBackgroundResource(R.drawable.x_edit_time);
            fragment.sleepEndText.setBackgroundResource(R.drawable.x_edit_time);
            fragment.sleepStartText.setClickable(true);
            fragment.sleepEndText.setClickable(true);
        }
    }
}
