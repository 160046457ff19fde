package com.ralnerix.wrist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for target sync action.
 */
final class TargetSyncReceiver extends BroadcastReceiver {

    /**
     * Mainstay fragment
     */
    final TargetFragment fragment;


    /**
     * Initialize target sync receiver.
     *
     * @param fragment
     */
    TargetSyncReceiver(TargetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context cxt, Intent i) {
        // The action is not checked, so any broadcast delivered here redraws the fragment's
        // current date.
        fragment.updateDisplay(fragment.date);
    }
}
