/*
 * Turns band and Bluetooth broadcasts into updates on a BandFragment's views and stored values.
 * onReceive dispatches on the intent action: signal strength, battery level, current steps with
 * derived distance and calories, connect and disconnect, clearing the morning, afternoon and
 * evening records, a new goal, a Bluetooth restart and adapter state, and sync progress. The
 * battery level is saved under "batlevel" in the fragment's prefs so the connect branch can show
 * it again. Sync progress is a percentage of fragment.syncTotal, which only the prepare state
 * sets, so a prepare broadcast has to arrive before progress ones.
 */
package com.ralnerix.wrist;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ble.core.BleManager;
import com.ralnerix.wrist.entity.Goal;
import com.bramevia.uuttools.UOpLangUtil;

/**
 * The receiver for receiving band information broadcast.
 */
final class BandStateReceiver extends BroadcastReceiver {

    /**
     * Main fragment of this receiver
     */
    final BandFragment fragment;

    /**
     * Initialize band state receiver.
     *
     * @param fragment
     */
    BandStateReceiver(BandFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.uutlib.ble.REMOTE_RSSI".equals(action)) {
            // A missing "rssi" extra reads as 0, the same value the disconnect branch shows.
            int rssi = intent.getIntExtra("rssi", 0);
            BandFragment.showSignal(fragment, rssi);
        } else if ("com.uutlib.ble.BAT".equals(action)) {
            String bat = intent.getStringExtra("value");
            // The value is committed before it is shown, so the DEVICE_CONNECTED branch can read
            // it back later.
            fragment.getPrefs().edit().putString("batlevel", bat).commit();
            BandFragment.showBattery(fragment, bat);
        } else if ("com.weband.android.ble.CUR_STEPS".equals(action)) {
            // The step count is kept on the fragment, and the distance and calorie figures below
            // are derived from it.
            fragment.steps = intent.getIntExtra("value", 0);
            fragment.activity.setSteps(fragment.steps);
            fragment.calorieText.setText(fragment.steps + "");
            fragment.sleepText.setText(String.format(fragment.getString(R.string.x_step), fragment.steps));
            // Stride times steps, scaled by 1/100000 and rounded to 2 places; for example, a
            // stride of 45 and 1000 steps give 45000, shown as 0.45 with the km string.
            double distance = fragment.getUser().getStride() * fragment.steps;
            String distanceStr = UOpLangUtil.round(distance / 100000, 2);
            fragment.deepSleepText.setText(String.format(fragment.getString(R.string.x_km), distanceStr));
            // Calculate calories
            String calory = (int) (distance * fragment.getUser().getWeight() * 0.78 / 100000) + "";
            // The calorie figure is distance times weight times 0.78 / 100000, truncated to int;
            // for example, 45000 × 60 × 0.78 / 100000 = 21.06, shown as 21.
            fragment.lightSleepText.setText(String.format(fragment.getString(R.string.x_calory), calory));
        } else if ("com.uutlib.ble.DEVICE_DISCONNECTED".equals(action)) {
            // Disconnection resets the signal display to 0.
            BandFragment.showSignal(fragment, 0);
            fragment.connectionStatus.setText(R.string.lbl_disconnected);
        } else if ("com.uutlib.ble.DEVICE_CONNECTED".equals(action)) {
            fragment.connectionStatus.setText(R.string.lbl_connected);
            // "0" is used when no battery level has been received yet.
            String batlevel = fragment.getPrefs().getString("batlevel", "0");
            BandFragment.showBattery(fragment, batlevel);
            BandFragment.showSleepData(fragment);
        } else if ("com.weband.android.CLEAR_ALL_DATA".equals(action)) {
            // One template with both counts at 0 is shared by all three period labels.
            String template = fragment.getString(R.string.x_record, 0, 0);
            fragment.morningText.setText(fragment.getString(R.string.morning) + "\n" + template);
            fragment.afternoonText.setText(fragment.getString(R.string.afternoon) + "\n" +
                    template);
            fragment.eveningText.setText(fragment.getString(R.string.evening) + "\n" +
                    template);
        } else if ("com.weband.android.UI.GOAL".equals(action)) {
            // The extra is the serialized Goal that the goal screen broadcasts on save.
            Goal goal = (Goal) intent.getSerializableExtra("value");
            fragment.stepsText.setText(fragment.getString(R.string.x_steps, goal.getSteps()));
        } else if ("com.weband.android.ble.RESTARTBT".equals(action)) {
            // This only turns the adapter off; the STATE_OFF branch below turns it back on, which
            // completes the restart.
            BluetoothAdapter.getDefaultAdapter().disable();
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // The default 0 matches neither STATE_OFF nor STATE_ON, so a missing extra does
            // nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            if (state == BluetoothAdapter.STATE_OFF) {// 蓝牙关闭了
                // Stop all timers.
                fragment.activity.bandService.stopAllTimers();
                // Re-enable bluetooth
                BluetoothAdapter.getDefaultAdapter().enable();
            } else if (state == BluetoothAdapter.STATE_ON) {
                // Once the adapter is on again, the service's BleManager reconnects using
                // BleManager.instance.
                BandService.getBleManager().connect(BleManager.instance);
            }
        } else if ("com.weband.android.ble.SYNC".equals(action)) {
            // The state selects prepare (769), progress (770) or complete (771); progress holds
            // the total on prepare and the count done on progress.
            int state = intent.getIntExtra("state", 0);
            int progress = intent.getIntExtra("progress", 0);
            String msg = "";
            switch (state) {
                case 771: // sync complete
                    msg = fragment.getString(R.string.msg_sync_complete);
                    // This falls back to the plain synced string if the completion string comes
                    // back null.
                    if (msg == null) {
                        msg = fragment.getString(R.string.x_synced);
                    }
                    BandFragment.showSleepData(fragment);
                    break;
                case 769: // sync prepare, progress carries the total
                    fragment.syncTotal = progress;
                    // A new total starts the display at 0 percent of that total.
                    msg = fragment.getString(R.string.msg_sync, UOpLangUtil.formatPercent(0.0F, fragment.syncTotal));
                    break;
                case 770: // sync progress
                    msg = fragment.getString(R.string.msg_sync, UOpLangUtil.formatPercent(progress, fragment.syncTotal));
                    break;
                default:
                    break;
            }
            // Any other state leaves msg as "", which clears the status text.
            fragment.statusText.setText(msg);
        }
    }
}
