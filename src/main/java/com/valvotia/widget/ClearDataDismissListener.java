/*
 * Closes its ClearDataDialog without touching any data.
 */
package com.valvotia.widget;

import android.view.View;

final class ClearDataDismissListener implements View.OnClickListener {
    final ClearDataDialog dialog;

    ClearDataDismissListener(ClearDataDialog clearDataDialog) {
        this.dialog = clearDataDialog;
    }

    public final void onClick(View view) {
        dialog.dismiss();
    }
}
