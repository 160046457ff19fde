package com.ralnerix.wrist;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.text.DecimalFormat;

/**
 * Listen to the date set.
 */
final class BirthDateListener implements DatePickerDialog.OnDateSetListener {
    /**
     * Main fragment of this listener.
     */
    final UserFragment fragment;

    /**
     * Initialize birth date listener with fragment
     *
     * @param fragment Special fragment
     */
    BirthDateListener(UserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // Pads to two digits, so year 1990, month 3, day 7 shows as 1990-03-07.
        DecimalFormat decimalFormat = new DecimalFormat("00");

        fragment.birthYear = year;
        // DatePicker months are 0-based. The stored month is 1-based, and UserFragment subtracts 1
        // again when it reopens the picker.
        fragment.birthMonth = monthOfYear + 1;
        fragment.birthDay = dayOfMonth;
        fragment.birthdayText.setText(fragment.birthYear + "-" + decimalFormat.format(fragment.birthMonth) + "-"
                + decimalFormat.format(fragment.birthDay));
    }
}
