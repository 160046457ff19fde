/*
 * Each tick sends the head record command only when the link exists and is idle, and broadcasts
 * progress first. When the queue is empty the sync ends and the normal timers restart.
 */
package com.ralnerix.wrist;

import android.util.Log;

import com.ble.core.BleManager;

import java.util.NoSuchElementException;
import java.util.TimerTask;

/**
 * Drains pendingQueue one record command per tick; address is passed on to saveLastSync.
 */
final class CommandQueueTask extends TimerTask {
    private final String address;
    final BandService service;

    CommandQueueTask(BandService bandService, String address) {
        this.service = bandService;
        this.address = address;
    }

    public final void run() {
        if (BleManager.instance != null && !BleManager.instance.isBusy()) {
            String command;
            try {
                // element peeks without removing; an empty queue throws, which is caught and
                // turned into null.
                command = this.service.pendingQueue.element();
            } catch (NoSuchElementException e) {
                Log.e("BandService", "队列为空了." + e.getMessage());
                command = null;
            }
            if (command != null) {
                if (BleManager.instance != null) {
                    // Progress counts sent commands: with 10 total records and 4 still queued, 6
                    // is broadcast.
                    int size = this.service.totalRecords - this.service.pendingQueue.size();
                    BandService.broadcastSyncState(this.service, 770, size);
                    if (BleManager.instance.sendCommand(command)) {
                        // The command is removed only after a successful send.
                        this.service.pendingQueue.poll();
                        return;
                    }
                    // A failed send stops the record timer and saves the sync with the command
                    // that failed.
                    this.service.stopRecordTimer();
                    BandService.saveSyncedRecords(this.service, this.address, command);
                    return;
                }
                return;
            }
            // Queue drained: the running flag is cleared, normal polling resumes and completion
            // (771) is broadcast with the total.
            BandService.running = false;
            this.service.stopRecordTimer();
            BandService.startHeartbeatTimer(this.service);
            this.service.startPolling();
            this.service.startStepReading();
            this.service.setSyncing(false);
            BandService.saveSyncedRecords(this.service, this.address, command);
            BandService.broadcastSyncState(this.service, 771, this.service.totalRecords);
        }
    }

}
