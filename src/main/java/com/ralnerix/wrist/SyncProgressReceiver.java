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
            String string3;
            String lastSyncDateByAddress;
            // States: 769 starts a sync and stores the total, 770 reports progress against that
            // total, 771 marks success.
            int intExtra = intent.getIntExtra("state", 0);
            int intExtra2 = intent.getIntExtra("progress", 0);
            switch (intExtra) {
                case 770:
                    // The formatted text is built but not shown anywhere.
                    this.activity.getString(R.string.sync_progress, UOpLangUtil.formatPercent(intExtra2, this.activity.pendingCount));
                    return;
                case 769:
                    this.activity.pendingCount = intExtra2;
                    this.activity.getString(R.string.sync_progress, UOpLangUtil.formatPercent(0.0f, this.activity.pendingCount));
                    return;
                case 771:
                    this.activity.getString(R.string.sync_success);
                    string3 = this.activity.prefs.getString("address", null);
                    // The last sync date is looked up by the address stored in prefs, which may be
                    // null.
                    lastSyncDateByAddress = UDateFormat.format(new LastSyncDao(this.activity).getLastSyncDateByAddress(string3), "yy/MM/dd HH:mm:ss");
                    if (lastSyncDateByAddress == null) {
                        this.activity.getString(R.string.last_sync_none);
                    }
                    return;
                default:
                    return;
            }
        }
    }

}
