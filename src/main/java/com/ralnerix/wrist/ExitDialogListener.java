/*
 * Finishes the main activity when the dialog's button is pressed; which button it was is not
 * checked.
 */
package com.ralnerix.wrist;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ExitDialogListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.finish();
    }

}
