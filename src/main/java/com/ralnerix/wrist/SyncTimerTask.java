/*
 * Runs once when the user screen's sync timer fires, posting ConnectionStatusTask to the UI
 * thread.
 */
package com.ralnerix.wrist;

import java.util.TimerTask;

final class SyncTimerTask extends TimerTask {
    /**
     * Fragment pointer
     */
    final UserFragment fragment;

    SyncTimerTask(UserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.getActivity().runOnUiThread(new ConnectionStatusTask(this));
    }
}
