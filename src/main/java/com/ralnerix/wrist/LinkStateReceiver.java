/*
 * Drives the band link from BLE broadcasts. On disconnect it stops the timers, clears queued
 * commands and reconnects at once. On connect it discovers services and turns notifications on. On
 * discovery it resets records for the device and checks its authorization. Once descriptor writing
 * completes, the first commands are queued and the periodic timers start. A function broadcast
 * toggles the alarm sound.
 */
package com.ralnerix.wrist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.ble.core.BleManager;
import com.ralnerix.utils.AuthRangeTask;
import com.ralnerix.wrist.dao.RecordDao;
import com.ralnerix.wrist.entity.AuthBle;

import java.sql.SQLException;
import java.util.List;

final class LinkStateReceiver extends BroadcastReceiver {
    final BandService service;

    LinkStateReceiver(BandService bandService) {
        this.service = bandService;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.uutlib.ble.DEVICE_DISCONNECTED".equals(action)) {
            // The anti-lose preference defaults to off; only when it is on and the link is really
            // down does the timeout start.
            if (!BandService.getBleManager().isConnected() && this.service.prefs.getBoolean("antilose", false)) {
                BandService.startSyncTimeout(this.service);
            }
            this.service.stopStepTimer();
            this.service.stopRealtimeTimer();
            // Cleared so commands queued for the old link are not sent to the new one.
            BandService.commandQueue.clear();
            if (BleManager.instance != null) {
                BleManager.instance.disconnect();
                // If the manager is still not connected after disconnect, the same instance
                // reconnects and is handed back to the wrapper.
                if (!BandService.getBleManager().isConnected()) {
                    BleManager.instance.connect();
                    BandService.getBleManager().setManager(BleManager.instance);
                }
            }
        } else if ("com.uutlib.ble.DEVICE_CONNECTED".equals(action)) {
            if (this.service.prefs.getBoolean("antilose", false)) {
                this.service.musicPlayer.stop();
            }
            BandService.showDeviceNotification(this.service, "Weband connected");
            BandService.getBleManager().discoverServices();
            // Notify is set false before notifications are enabled; the descriptor-write broadcast
            // sets it true again.
            BandService.getBleManager().setNotifyEnabled(false);
            BandService.getBleManager().enableNotifications();
        } else if ("com.uutlib.ble.ACTION_DISCOVERED".equals(action)) {
            // Re-arms the one-shot disconnect alarm.
            this.service.alarmPlayed = false;
            String mac = intent.getStringExtra("value");
            RecordDao.reset(context, mac);
            List<AuthBle> list = null;
            try {
                list = this.service.getDataHelper().getAuthBleDao().queryForEq("mac", mac);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // A failed query leaves list null and is treated like no match; the check runs at most
            // once while syncStarted stays set.
            if ((list == null || list.size() == 0) && !this.service.syncStarted) {
                BandService.markSyncStarted(this.service);
                new AuthRangeTask(context, mac).execute("http://auth.example/index.php/Watch/authorize/weband_macs.json");
            }
            // The realtime timer starts whether or not authorization was requested.
            BandService.startRealtimeTimer(this.service);
        } else if ("com.uutlib.ble.ACTION_DESCRIPTORWRITE_COMPLETE".equals(action)) {
            if (BleManager.instance != null) {
                BleManager.instance.setNotifyEnabled(true);
                BleManager.instance.finishDescriptorWrite();
            }
            Log.e("BandService", "ACTION_DESCRIPTORWRITE_COMPLETE.isReadGraphData:" + BandService.running);
            // During a record sync the start-up commands are held back; CommandQueueTask restarts
            // the timers when the sync ends.
            if (BandService.running) {
                Log.e("BandService", "当前数据没有同步完成，等待同步完成");
                return;
            }
            BandService.enqueueCommand("89 00 00");
            BandService.enqueueCommand("F1 02 00 00 00 00 00 00 00");
            BandService.startHeartbeatTimer(this.service);
            this.service.startPolling();
            this.service.startStepReading();
        } else if ("com.weband.android.ble.FUNS".equals(action)) {
            // Toggles: a playing alarm is stopped, otherwise it plays at the ring stream volume.
            if (this.service.musicPlayer.isPlaying()) {
                this.service.musicPlayer.stop();
            } else {
                this.service.musicPlayer.play(this.service.soundUtil.getStreamVolume(AudioManager.STREAM_RING));
            }
        }
    }

}
