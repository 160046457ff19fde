/*
 * Device screen: it lists scanned BLE devices, connects to one on tap and disconnects through the
 * button. The saved address and name in the shared preferences decide which of the connected
 * layout and the hint is shown. While the view exists, a BleDeviceReceiver registered in
 * onCreateView and unregistered in onDestroyView updates the screen from BLE broadcasts.
 * Swipe-to-refresh starts or restarts scanning.
 */
package com.ralnerix.wrist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.core.BleDevice;
import com.ble.core.BleManager;
import com.ralnerix.wrist.dao.TableUtils;

public class BleDeviceFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
		AdapterView.OnItemClickListener {
	private View rootView;
	LinearLayout connectedLayout;
	DeviceAdapter deviceAdapter;
	TextView disconnectedHint;
	TextView deviceNameView;
	TextView addressView;
	TextView disconnectButton;
	SwipeRefreshLayout refreshLayout;
	private ListView deviceList;
	/**
	 * Set when a device is tapped; cleared by the disconnect button or by resetConnecting.
	 */
	boolean connecting = false;

	private BroadcastReceiver deviceReceiver = new BleDeviceReceiver(this);

	final void saveDevice(String address, String name) {
		SharedPreferences.Editor editor = this.getPrefs().edit();
		editor.putString("address", address);
		editor.putString("name", name);
		// commit writes the preferences synchronously before returning.
		editor.commit();
	}

	static void resetConnecting(BleDeviceFragment fragment) {
		fragment.connecting = false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onClick(View view) {
		// Only the disconnect button is handled here.
		switch (view.getId()) {
		case R.id.device_disconnect_btn:
			BandService.getBleManager().cancelScan();
			BandService.getBleManager().setManualDisconnect(true);

			if (BleManager.currentDevice != null) 
			{
				BleManager.currentDevice.disconnect();
				BleManager.currentDevice.close();
			}

			this.connecting = false;
			// Removing the saved address puts the screen in the same no-device state that
			// onCreateView shows for an empty address.
			SharedPreferences.Editor editor = this.getPrefs().edit();
			editor.remove("address");
			editor.remove("name");
			editor.commit();
			this.connectedLayout.setVisibility(View.GONE);
			this.disconnectButton.setVisibility(View.GONE);
			this.disconnectedHint.setVisibility(View.VISIBLE);
			this.disconnectedHint
					.setText(R.string.device_disconnect_action_hint);
			break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is inflated once and reused; the child views are looked up again on every
		// call.
		if (rootView == null)
			rootView = inflater
					.inflate(R.layout.ble_device_list, container, false);

		this.disconnectButton = ((TextView) rootView
				.findViewById(R.id.device_disconnect_btn));
		this.disconnectButton.setOnClickListener(this);
		this.connectedLayout = ((LinearLayout) rootView
				.findViewById(R.id.ble_device_connection_info));
		this.disconnectedHint = ((TextView) rootView
				.findViewById(R.id.ble_device_connection_hint));
		this.deviceNameView = ((TextView) rootView
				.findViewById(R.id.device_name));
		this.addressView = ((TextView) rootView
				.findViewById(R.id.device_address));
		this.deviceList = ((ListView) rootView.findViewById(R.id.ble_devices));
		this.deviceList.setOnItemClickListener(this);
		this.refreshLayout = ((SwipeRefreshLayout) rootView
				.findViewById(R.id.list_frame));
		this.refreshLayout.setOnRefreshListener(this);
		this.refreshLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		this.deviceAdapter = new DeviceAdapter(this.getActivity());
		this.deviceList.setAdapter(this.deviceAdapter);
		this.deviceAdapter.notifyDataSetChanged();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.uutlib.ble.DEVICE_CONNECTED");
		intentFilter.addAction("com.uutlib.ble.DEVICE_FOUND");
		intentFilter.addAction("com.uutlib.ble.ACTION_DISCOVERED");
		intentFilter.addAction("com.uutlib.ble.DEVICE_DISCONNECTED");
		intentFilter.addAction("com.uutlib.ble.SCAN");
		getActivity().registerReceiver(deviceReceiver, intentFilter);

		String address = this.getPrefs().getString("address", null);
		// A missing or empty saved address shows only the hint.
		if (address == null || "".equals(address)) {
			this.connectedLayout.setVisibility(View.GONE);
			this.disconnectButton.setVisibility(View.GONE);
			this.disconnectedHint.setVisibility(View.VISIBLE);
		} else {
			this.connectedLayout.setVisibility(View.VISIBLE);
			this.disconnectButton.setVisibility(View.VISIBLE);
			this.disconnectedHint.setVisibility(View.GONE);
		}

		this.deviceNameView.setText(this.getPrefs().getString("name", null));
		this.addressView.setText(address);

		// The button reads "disconnect" only for a live connection; otherwise it keeps its layout
		// text.
		if (BleManager.currentDevice != null && BleManager.currentDevice.isConnected()) {
			this.disconnectButton.setText(R.string.lang_key_disconnect);
		}

		// A scan already running when the view is built is restarted on an emptied shared device
		// list and adapter.
		if (BandService.getBleManager().isScanning()) {
			BleManager.devices.clear();
			deviceAdapter.clearDevices();
			BandService.getBleManager().startScan();
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(deviceReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		BleDevice device = (BleDevice) adapterView.getItemAtPosition(position);
		BandService.getBleManager().cancelScan();

		// Tapping the device that is already connected does nothing; any other current device is
		// closed and cleared first, and only then is the manual-disconnect flag set.
		if (BleManager.currentDevice != null) {
			if (BleManager.currentDevice.isConnected()
					&& device.getAddress().equals(BleManager.currentDevice.getAddress())) {
				return;
			}

			BleManager.currentDevice.disconnect();
			BleManager.currentDevice.close();
			BleManager.currentDevice = null;
			BandService.getBleManager().setManualDisconnect(true);
		}

		this.connecting = true;
		BandService.getBleManager().connect(device);
		this.deviceNameView.setText(device.getName());
		this.addressView.setText(device.getAddress());
		this.saveDevice(device.getAddress(), device.getName());
		this.disconnectButton.setText(R.string.lang_key_connecting);
		(new TableUtils(this.getActivity())).createTable("tb_record_"
				+ device.getAddress().replace(":", ""));
		this.disconnectButton.setVisibility(View.VISIBLE);
		this.connectedLayout.setVisibility(View.VISIBLE);
		this.disconnectedHint.setVisibility(View.GONE);
	}

	/**
	 * A running scan is restarted; otherwise the list is emptied and a new scan begins.
	 */
	public void onRefresh() {
		if (BandService.getBleManager().isScanning()) {
			BandService.getBleManager().restartScan();
		} else {
			deviceAdapter.clearDevices();
			BandService.getBleManager().startScan();
		}
	}
}
