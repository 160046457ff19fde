/*
 * Each tick queues the same fixed command three times in a row and logs the tick.
 */
package com.ralnerix.wrist;

import android.util.Log;

import java.util.TimerTask;

final class WatchdogTask extends TimerTask {
    final BandService service;

    WatchdogTask(BandService bandService) {
        this.service = bandService;
    }

    public final void run() {
        BandService.enqueueCommand("F3 03 00 00 00 00 00 00 00");
        BandService.enqueueCommand("F3 03 00 00 00 00 00 00 00");
        BandService.enqueueCommand("F3 03 00 00 00 00 00 00 00");
        Log.e("BandService", "watchdog......");
    }

}
