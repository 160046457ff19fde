/*
 * Runs when MainActivity binds the service. It attaches the activity through the binder and marks
 * it bound, and it starts a scan when no BLE manager exists yet.
 */
package com.ralnerix.wrist;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ble.core.BleManager;

final class MainServiceConnection implements ServiceConnection {
    final MainActivity activity;

    MainServiceConnection(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast holds only for a BandBinder, so this only works with a binder handed out by
        // BandService.
        this.activity.bandService = ((BandBinder) iBinder).attachActivity(this.activity);
        this.activity.bound = true;
        if (BleManager.instance == null) {
            BandService.getBleManager().startScan();
        }
    }

    /**
     * Nothing is reset here, so bandService and bound keep their values.
     */
    public final void onServiceDisconnected(ComponentName componentName) {
    }

}
