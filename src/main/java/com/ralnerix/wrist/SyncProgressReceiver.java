/*
 * Reads sync broadcasts for the main activity: 769 starts a sync, 770 reports progress, 771
 * reports completion.
 */
package com.ralnerix.wrist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnerix.wrist.dao.LastSyncDao;
import com.bramevia.uuttools.UDateFormat;
import com.bramevia.uuttools.UOpLangUtil;

final class SyncProgressReceiver extends BroadcastReceiver {
    final MainActivity activity;

    SyncProgressReceiver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void onReceive(Context context, Intent intent) {
        if ("com.weband.android.ble.SYNC".equals(intent.getAction())) {
            String address;
            String lastSyncTime;
            int state = intent.getIntExtra("state", 0);
            int progress = intent.getIntExtra("progress", 0);
            switch (state) {
                case 770:
                    // Progress is formatted as a percent of pendingCount, the total that the 769
                    // state stored.
                    this.activity.getString(R.string.sync_progress, UOpLangUtil.formatPercent(progress, this.activity.pendingCount));
                    return;
                case 769:
                    // The start state carries the record total in progress and stores it for later
                    // percentages.
                    this.activity.pendingCount = progress;
                    this.activity.getString(R.string.sync_progress, UOpLangUtil.formatPercent(0.0f, this.activity.pendingCount));
                    return;
                case 771:
                    this.activity.getString(R.string.sync_success);
                    address = this.activity.prefs.getString("address", null);
                    // Completion looks up the last sync time for the saved address, formatted as
                    // yy/MM/dd HH:mm:ss.
                    lastSyncTime = UDateFormat.format(new LastSyncDao(this.activity).getLastSyncDateByAddress(address), "yy/MM/dd HH:mm:ss");
                    if (lastSyncTime == null) {
                        this.activity.getString(R.string.last_sync_none);
                    }
                    return;
                default:
                    return;
            }
        }
    }

}
