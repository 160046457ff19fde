/*
 * Shows sync progress and the last sync time in a RecordFragment's title, and reloads the
 * fragment's list. SYNC broadcasts carry a state and a progress value. State 769 stores the total
 * in fragment.syncTotal, 770 shows a percentage of that total, and 771 looks up the last sync date
 * for the saved device address and refreshes the list. UPDATE_RECORD only reloads the list in the
 * fragment's current mode.
 */
package com.ralnerix.wrist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralnerix.wrist.dao.LastSyncDao;
import com.bramevia.uuttools.UDateFormat;
import com.bramevia.uuttools.UOpLangUtil;

/**
 * Receive record re-sync broadcast.
 */
final class RecordSyncReceiver extends BroadcastReceiver {

    /**
     * Main fragment for this receiver
     */
    final RecordFragment fragment;

    /**
     * Initialize record sync receiver, and specify the fragment.
     *
     * @param fragment
     */
    RecordSyncReceiver(RecordFragment fragment) {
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
                    // Display last sync date
                    String address = fragment.getPrefs().getString("address", null);
                    // A new DAO is built on each completion from the fragment's activity.
                    LastSyncDao lastSyncDao = new LastSyncDao(fragment.activity);
                    // address is null when none has been saved, and it is passed to the lookup as
                    // it is.
                    String lastSyncDate = lastSyncDao.getLastSyncDateByAddress(address);
                    // Only month, day, hours and minutes are shown, for example "03/14 09:30".
                    String lastSyncTimeStr = UDateFormat.format(lastSyncDate, "MM/dd HH:mm");
                    msg = fragment.getString(R.string.msg_last_sync, lastSyncTimeStr);
                    // This falls back to the plain synced string if the formatted message comes
                    // back null.
                    if (msg == null) {
                        msg = fragment.getString(R.string.x_synced);
                    }
                    // The list is reloaded in the mode currently selected, so the newly synced
                    // records appear.
                    fragment.refreshList(fragment.mode);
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
            // The title is made visible on every SYNC broadcast; an unknown state shows an empty
            // title.
            fragment.titleText.setVisibility(View.VISIBLE);
            fragment.titleText.setText(msg);
        } else if ("com.weband.android.ble.UPDATE_RECORD".equals(action)) {
            fragment.refreshList(fragment.mode);
        }
    }
}
