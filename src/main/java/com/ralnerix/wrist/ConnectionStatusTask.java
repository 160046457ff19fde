/*
 * Runnable that sets the sync dialog's message, button and colour from the fragment's synced flag,
 * which it reaches through the timer task that owns it.
 */
package com.ralnerix.wrist;

import android.graphics.Color;

final class ConnectionStatusTask implements Runnable {
    final SyncTimerTask syncTask;

    ConnectionStatusTask(SyncTimerTask syncTimerTask) {
        this.syncTask = syncTimerTask;
    }

    public final void run() {
        if (!this.syncTask.fragment.synced) {
            // Not synced: syncing message, sync-failed button, blue.
            this.syncTask.fragment.syncDialog.setMessageAndButton(R.string.sync_state_syncing, R.string.sync_failed, this.syncTask.fragment.getResources().getColor(R.color.blue));
        } else {
            // Synced: success message, cancel button, red.
            this.syncTask.fragment.syncDialog.setMessageAndButton(R.string.sync_state_sync_success, android.R.string.cancel, Color.RED);
        }
    }

}
