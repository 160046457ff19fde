/*
 * Closes its SyncDataDialog when the dialog's button is clicked.
 */
package com.valvotia.widget;

import android.view.View;

final class SyncDataDismissListener implements View.OnClickListener {
    final SyncDataDialog dialog;

    SyncDataDismissListener(SyncDataDialog syncDataDialog) {
        this.dialog = syncDataDialog;
    }

    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
