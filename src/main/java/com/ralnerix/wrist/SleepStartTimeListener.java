/*
 * Shows the time picked for sleep start and saves it under "start_sleep" in the fragment's prefs.
 */
package com.ralnerix.wrist;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

final class SleepStartTimeListener implements TimePickerDialog.OnTimeSetListener {
    /**
     * Main fragment
     */
    final SleepFragment fragment;

    SleepStartTimeListener(SleepFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The same formatter as the end time keeps both stored values in one format.
        String formatedTime = SleepFragment.formatTime(hourOfDay, minute);
        fragment.sleepStartText.setText(formatedTime);
        fragment.getPrefs().edit().putString("start_sleep", formatedTime).commit();
    }
}
