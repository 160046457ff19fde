/*
 * Opens fragment 3 on click, whatever view was clicked.
 */
package com.ralnerix.wrist;

import android.view.View;

final class MenuClickListener implements View.OnClickListener {
    final MainActivity activity;

    MenuClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void onClick(View view) {
        this.activity.showFragment(3);
    }

}
