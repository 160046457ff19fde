/*
 * Dismisses the WeBandDialog passed to its constructor whenever a view using this listener is
 * clicked.
 */
package com.valvotia.widget;

import android.view.View;

final class DismissClickListener implements
        View.OnClickListener {

    final WeBandDialog dialog;

    DismissClickListener(WeBandDialog paramDialog) {
        this.dialog = paramDialog;
    }

    //关闭对话框
    public final void onClick(View paramView) {
        this.dialog.dismiss();
    }

}
