/*
 * Handles messages posted to the service's handler. Only what codes 1 and 2 are acted on; a
 * message without a data bundle is logged and dropped.
 */
package com.ralnerix.wrist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ble.core.BleManager;

final class BandHandler extends Handler {
    final BandService service;

    BandHandler(BandService bandService) {
        this.service = bandService;
    }

    public final void handleMessage(Message msg) {
        Bundle data = msg.getData();
        if (data == null) {
            Log.e("BandService", "BandService.MyHandler.handlerMessage is NULL!!");
            return;
        }
        switch (msg.what) {
            case 1:
                // Code 1 turns notifications off only while BandService.running is false;
                // otherwise it does nothing.
                if (!BandService.running) {
                    BleManager.instance.setNotifyEnabled(false);
                    return;
                }
                return;
            case 2:
                String uuid = data.getString("uuid");
                String value = data.getString("value");
                // Values from this one characteristic UUID are rebroadcast with the "BAT" action
                // instead of being parsed.
                if ("00002a19-0000-1000-8000-00805f9b34fb".equals(uuid)) {
                    Intent intent = new Intent("com.uutlib.ble.BAT");
                    intent.putExtra("value", value);
                    this.service.getApplicationContext().sendBroadcast(intent);
                    return;
                }
                // Any other non-empty value goes to the service's commandParser, which
                // BandBinder.attachActivity sets when an activity binds.
                if (value != null && !"".equals(value)) {
                    Log.e("BandService", "BandService.MyHandler.handlerMessage result is NULL!!");
                    this.service.commandParser.handleCommand(value);
                    return;
                }
                return;
            default:
                return;
        }
    }

}
