/*
 * Holds the process-wide scan and connection state. startScan runs an LE scan that stops itself
 * after SCAN_PERIOD. Each new address is added once to the static devices list, followed by a
 * DEVICE_FOUND broadcast. connect(BleDevice) makes a device the current one and starts its link.
 * The delegating methods act on instance, the device BleDevice.close clears. manualDisconnect is
 * shared with BleDevice.connect, which consumes it.
 */
package com.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The LE scan and the band link in use, one per process. The link's data goes to the Handler
 * given to getInstance, its state changes out as com.uutlib.ble.* broadcasts.
 */
public class BleManager {
	/**
	 * The scan is stopped 10 000 ms after it starts.
	 */
	private static final long SCAN_PERIOD = 10000L;

	/**
	 * Created on the first getInstance call and kept for the rest of the process.
	 */
	private static BleManager manager;
	/**
	 * The device that discoverServices, setNotifyEnabled, enableNotifications and isConnected act
	 * on.
	 */
	public static BleDevice instance;
	public static BleDevice currentDevice;
	/**
	 * Never cleared by a new scan, so devices from earlier scans stay listed and are not reported
	 * again.
	 */
	public static List<BleDevice> devices = new ArrayList<BleDevice>();

	Context context;
	Handler listener;
	boolean manualDisconnect = false;
	private boolean scanning = false;
	private BluetoothAdapter adapter;
	/**
	 * The scan timeout is posted on the main looper.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private Runnable scanTimeout = new Runnable() {
		public void run() {
			cancelScan();
		}
	};

	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			// Devices are matched by address; the RSSI of the first sighting is kept.
			for (BleDevice known : devices) {
				if (known.getAddress().equals(device.getAddress())) {
					return;
				}
			}
			devices.add(new BleDevice(BleManager.this, device, result.getRssi()));
			context.sendBroadcast(new Intent("com.uutlib.ble.DEVICE_FOUND"));
		}
	};

	private BleManager(Context context) {
		// The application context is kept so the singleton does not hold on to an activity.
		this.context = context.getApplicationContext();
		this.adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * The name is the app's kind of device ("bracelet"); the latest handler gets the data.
	 */
	public static BleManager getInstance(Context context, Handler handler, String name) {
		// The context is used only on the first call; later calls only replace the Handler.
		if (manager == null) {
			manager = new BleManager(context);
		}
		manager.listener = handler;
		return manager;
	}

	public void startScan() {
		// Cancelling first drops the pending timeout, so each start gets a full SCAN_PERIOD.
		cancelScan();
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		// null while Bluetooth is off
		if (scanner == null) {
			return;
		}
		scanning = true;
		sendScanState(true);
		scanner.startScan(scanCallback);
		mainHandler.postDelayed(scanTimeout, SCAN_PERIOD);
	}

	public void cancelScan() {
		// Does nothing unless a scan is running, so the timeout firing after a manual cancel sends
		// no second SCAN false broadcast.
		if (!scanning) {
			return;
		}
		mainHandler.removeCallbacks(scanTimeout);
		scanning = false;
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		if (scanner != null) {
			scanner.stopScan(scanCallback);
		}
		sendScanState(false);
	}

	// startScan stops a running scan first
	public void restartScan() {
		startScan();
	}

	public boolean isScanning() {
		return scanning;
	}

	private void sendScanState(boolean value) {
		Intent intent = new Intent("com.uutlib.ble.SCAN");
		intent.putExtra("value", value);
		context.sendBroadcast(intent);
	}

	public void connect(BleDevice device) {
		if (device == null) {
			return;
		}
		// Clears a leftover manual flag so that BleDevice.connect does not skip this explicit
		// connect.
		manualDisconnect = false;
		currentDevice = device;
		instance = device;
		device.connect();
	}

	public void setManager(BleDevice device) {
		instance = device;
	}

	/**
	 * The reconnect that follows the next link loss is skipped (BleDevice.connect).
	 */
	public void setManualDisconnect(boolean manual) {
		manualDisconnect = manual;
	}

	public boolean isConnected() {
		return instance != null && instance.isConnected();
	}

	public void discoverServices() {
		if (instance != null) {
			instance.discoverServices();
		}
	}

	public void setNotifyEnabled(boolean enabled) {
		if (instance != null) {
			instance.setNotifyEnabled(enabled);
		}
	}

	public void enableNotifications() {
		if (instance != null) {
			instance.enableNotifications();
		}
	}
}
