package com.ralnerix.wrist;

import android.media.AudioManager;

import com.ble.core.BleManager;

import java.util.TimerTask;

final class AlarmRingTask extends TimerTask {
    final BandService bandService;

    AlarmRingTask(BandService bandService) {
        this.bandService = bandService;
    }

    /**
     * The alarm plays once per disconnect; alarmPlayed blocks replays until it is reset on discovery.
     */
    public final void run() {
        if (BleManager.instance != null && !BleManager.instance.isReady() && !this.bandService.alarmPlayed && !BandService.getBleManager().isConnected()) {
            this.bandService.musicPlayer.play(this.bandService.soundUtil.getStreamVolume(AudioManager.STREAM_RING));
            this.bandService.alarmPlayed = true;
        }
    }

}
