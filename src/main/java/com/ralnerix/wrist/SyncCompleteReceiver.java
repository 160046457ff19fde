package com.ralnerix.wrist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Sync complete receiver.
 */
final class SyncCompleteReceiver extends BroadcastReceiver {

    /**
     * Mainstay fragment for this receiver
     */
    final UserFragment fragment;

    /**
     * Initialize sync complete receiver with mainstay fragment specification
     *
     * @param fragment Target fragment this receiver will operating with
     */
    SyncCompleteReceiver(UserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Marks the attempt as confirmed and cancels the 8-second timeout scheduled in
        // UserFragment.
        fragment.synced = true;
        Log.e("UserInfoFragment", "同步完成...");
        fragment.cancelSyncTimer();
        // The dialog changes from the syncing message to the saved message with a back button.
        fragment.syncDialog.setMessageAndButton(R.string.msg_goal_setting_save_ok, R.string.btn_back, fragment.getResources().getColor(R.color.light_blue));
    }
}
