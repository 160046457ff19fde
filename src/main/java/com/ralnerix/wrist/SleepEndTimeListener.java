/*
 * Shows the time picked for sleep end and saves it under "end_sleep" in the fragment's prefs.
 */
package com.ralnerix.wrist;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

final class SleepEndTimeListener implements TimePickerDialog.OnTimeSetListener {
    /**
     * Main fragment
     */
    final SleepFragment fragment;

    SleepEndTimeListener(SleepFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The same formatter as the start time keeps both stored values in one format.
        String formatedTime = SleepFragment.formatTime(hourOfDay, minute);
        fragment.sleepEndText.setText(formatedTime);
        fragment.getPrefs().edit().putString("end_sleep", formatedTime).commit();
    }
}
