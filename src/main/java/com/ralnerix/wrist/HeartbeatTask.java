/*
 * Queues a fixed command on each tick, but only while the main activity is visible; other ticks do
 * nothing.
 */
package com.ralnerix.wrist;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {
    final BandService service;

    HeartbeatTask(BandService bandService) {
        this.service = bandService;
    }

    public final void run() {
        if (MainActivity.activityVisible) {
            BandService.enqueueCommand("c6 01 08 08");
        }
    }

}
