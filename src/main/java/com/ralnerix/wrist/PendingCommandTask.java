package com.ralnerix.wrist;

import com.ble.core.BleManager;

import java.util.TimerTask;

final class PendingCommandTask extends TimerTask {
    final BandService service;

    PendingCommandTask(BandService bandService) {
        this.service = bandService;
    }

    /**
     * At most one queued command is sent per tick, and only when the link is ready and idle; until
     * then the commands stay queued.
     */
    public final void run() {
        if (BleManager.instance != null && !BleManager.instance.isBusy() && BleManager.instance.isReady()) {
            String command = BandService.commandQueue.poll();
            if (command != null) {
                BleManager.instance.sendCommand(command);
            }
        }
    }

}
