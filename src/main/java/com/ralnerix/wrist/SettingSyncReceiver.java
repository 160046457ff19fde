/*
 * Writes sync progress into a SettingFragment's last-sync text. Prepare (769) stores the total in
 * fragment.syncTotal, and progress (770) shows a percentage of that total. Completion (771) shows
 * the stored last sync date of the saved device address, formatted with year and seconds.
 */
package com.ralnerix.wrist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnerix.wrist.dao.LastSyncDao;
import com.bramevia.uuttools.UDateFormat;
import com.bramevia.uuttools.UOpLangUtil;

/**
 * Sync the setting pages state.
 */
final class SettingSyncReceiver extends BroadcastReceiver {
    /**
     * Mainstay fragment
     */
    final SettingFragment fragment;

    SettingSyncReceiver(SettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.weband.android.ble.SYNC".equals(action)) {
            int state = intent.getIntExtra("state", 0);
            int progress = intent.getIntExtra("progress", 0);
            String msg = "";
            switch (state) {
                case 771: // sync complete
                    String address = fragment.getPrefs().getString("address", null);
                    LastSyncDao lastSyncDao = new LastSyncDao(fragment.activity);
                    String lastSyncDate = lastSyncDao.getLastSyncDateByAddress(address);
                    // The last sync date is shown in full, down to the seconds.
                    msg = UDateFormat.format(lastSyncDate, "yy/MM/dd HH:mm:ss");
                    // If formatting yields null, for example when no date was found, the plain
                    // synced string is shown.
                    if (msg == null) {
                        msg = fragment.getString(R.string.x_synced);
                    }
                    break;
                case 769: // sync prepare, progress carries the total
                    fragment.syncTotal = progress;
                    msg = fragment.getString(R.string.msg_sync, UOpLangUtil.formatPercent(0.0F, fragment.syncTotal));
                    break;
                case 770: // sync progress
                    msg = fragment.getString(R.string.msg_sync, UOpLangUtil.formatPercent(progress, fragment.syncTotal));
                    break;
                default:
                    break;
            }
            // An unknown state leaves msg as "", which clears the text.
            fragment.lastSyncText.setText(msg);
        }
    }
}
