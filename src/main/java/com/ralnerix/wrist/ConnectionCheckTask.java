/*
 * Periodically asks the BLE manager to check its connection, and stops the realtime timer once no
 * manager exists.
 */
package com.ralnerix.wrist;

import com.ble.core.BleManager;

import java.util.TimerTask;

final class ConnectionCheckTask extends TimerTask {
    final BandService service;

    ConnectionCheckTask(BandService bandService) {
        this.service = bandService;
    }

    public final void run() {
        if (BleManager.instance != null) {
            BleManager.instance.checkConnection();
        } else {
            this.service.stopRealtimeTimer();
        }
    }

}
