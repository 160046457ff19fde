/*
 * Top-bar action chosen by the current tab: tab 4 opens fragment 8, tab 6 toggles the band, any
 * other tab saves a screenshot under DCIM/Screenshots and shares it.
 */
package com.ralnerix.wrist;

import android.os.Environment;
import android.view.View;

import com.bramevia.uuttools.UShareUtil;

import java.io.File;

final class ShareClickListener implements View.OnClickListener {
    final MainActivity activity;

    ShareClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void onClick(View view) {
        if (this.activity.currentTab == 4) {
            this.activity.showFragment(8);
        } else if (this.activity.currentTab == 6) {
            this.activity.toggleBand();
        } else {
            UShareUtil.share(UShareUtil.savePic(UShareUtil.takeScreenShot(this.activity), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Screenshots"), this.activity);
        }
    }

}
