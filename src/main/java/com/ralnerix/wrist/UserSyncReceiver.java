/*
 * Reloads the fragment's user row when a user-sync broadcast arrives.
 */
package com.ralnerix.wrist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.sql.SQLException;

final class UserSyncReceiver extends BroadcastReceiver {
    final BaseFragment fragment;

    UserSyncReceiver(BaseFragment baseFragment) {
        this.fragment = baseFragment;
    }

    public final void onReceive(Context context, Intent intent) {
        if ("com.weband.android.ble.SYNC_USER".equals(intent.getAction())) {
            try {
                // Always reads the user with id 1; on SQLException the trace is printed and the
                // old user is kept.
                this.fragment.user = this.fragment.getDataHelper().getUserDao().queryForId(1);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

}
