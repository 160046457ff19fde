/*
 * List adapter for scanned BLE devices. It starts with its own empty list until updateDevices
 * switches it to BleManager's static list. Rows reuse a ViewHolder, and a signal icon is chosen
 * from each device's RSSI.
 */
package com.ralnerix.wrist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ble.core.BleDevice;
import com.ble.core.BleManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends BaseAdapter {
	private List<BleDevice> devices;
	private Context context;

	public DeviceAdapter(Context context) {
		this.devices = new ArrayList<BleDevice>();
		this.context = context;
	}

	private BleDevice getDeviceAt(int position) {
		return this.devices.get(position);
	}

	public final void updateDevices() {
		// Assigns the list reference, not a copy, so after this clearDevices empties
		// BleManager.devices as well.
		devices = BleManager.devices;
		this.notifyDataSetChanged();
	}

	public final void clearDevices() {
		if (this.devices != null) {
			this.devices.clear();
			this.notifyDataSetChanged();
		}
	}

	public int getCount() {
		return this.devices.size();
	}

	public Object getItem(int position) {
		return this.getDeviceAt(position);
	}

	public long getItemId(int position) {
		return (long) position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// New rows are inflated and tagged with their holder; recycled rows reuse the holder's
		// views.
		if (convertView == null) {
			holder = new ViewHolder(this);
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.list_item_device, parent, false);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.device_list_item_name);
			holder.addressView = (TextView) convertView
					.findViewById(R.id.device_list_item_address);
			holder.statusView = (TextView) convertView
					.findViewById(R.id.device_list_item_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BleDevice device = this.getDeviceAt(position);
		int icon;
		if (device != null) {
			holder.nameView.setText(device.getName());
			holder.addressView.setText(device.getAddress());
			holder.statusView.setText("" + device.getRssi());
			TextView statusView = holder.statusView;
			icon = R.drawable.ic_signal_0;
			int rssi = device.getRssi();
			// Thresholds: -65 and above give four bars, -75 three, -95 two, and lower one, so -70
			// shows ic_signal_3. Zero, positive values and -123 keep ic_signal_0.
			if (rssi < 0 && rssi != -123) {
				if (rssi >= -65) {
					icon = R.drawable.ic_signal_4;
				} else if (rssi >= -75) {
					icon = R.drawable.ic_signal_3;
				} else if (rssi >= -95) {
					icon = R.drawable.ic_signal_2;
				} else {
					if (rssi < -95) {
						icon = R.drawable.ic_signal_1;
					}
				}
			}

			// The icon is placed above the RSSI text.
			statusView.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		}

		return convertView;
	}
}
