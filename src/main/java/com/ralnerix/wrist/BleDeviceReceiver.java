/*
 * Keeps the device screen in step with link broadcasts: connection, service discovery,
 * disconnection, newly found devices and scan start and stop.
 */
package com.ralnerix.wrist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ble.core.BleManager;

final class BleDeviceReceiver extends BroadcastReceiver {
    final BleDeviceFragment fragment;

    BleDeviceReceiver(BleDeviceFragment bleDeviceFragment) {
        this.fragment = bleDeviceFragment;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.uutlib.ble.DEVICE_CONNECTED".equals(action)) {
            // The connect command is queued only if this fragment started the connection attempt.
            if (this.fragment.connecting) {
                BandService.enqueueCommand("F3 01 01 00 00 00 00 00 00");
                BleDeviceFragment.resetConnecting(this.fragment);
            }
        } else if ("com.uutlib.ble.ACTION_DISCOVERED".equals(action)) {
            if (BleManager.instance != null) {
                String address = BleManager.instance.getAddress();
                String name = BleManager.instance.getName();
                // String.valueOf turns a null name or address into the text "null".
                this.fragment.deviceNameView.setText(String.valueOf(name));
                this.fragment.addressView.setText(String.valueOf(address));
                this.fragment.saveDevice(address, name);
                this.fragment.disconnectButton.setText(R.string.disconnect);
                this.fragment.disconnectButton.setVisibility(View.VISIBLE);
                this.fragment.connectedLayout.setVisibility(View.VISIBLE);
                this.fragment.disconnectedHint.setVisibility(View.GONE);
            }
        } else if ("com.uutlib.ble.DEVICE_DISCONNECTED".equals(action)) {
            // A disconnect only relabels the button; the device panels stay visible.
            this.fragment.disconnectButton.setText(R.string.connect);
        } else if ("com.uutlib.ble.DEVICE_FOUND".equals(action)) {
            this.fragment.deviceAdapter.updateDevices();
        } else if ("com.uutlib.ble.SCAN".equals(action)) {
            // A missing extra counts as false and stops the refresh spinner.
            if (intent.getBooleanExtra("value", false)) {
                this.fragment.refreshLayout.setRefreshing(true);
            } else {
                this.fragment.refreshLayout.setRefreshing(false);
            }
        }
    }

}
