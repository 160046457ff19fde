/*
 * Wraps one scanned Bluetooth LE device and its GATT connection. BleManager.connect calls
 * connect(), and GATT callbacks then report the link through broadcasts. discoverServices leads to
 * findCharacteristics, which picks the command and answer characteristics. enableNotifications
 * writes the notification descriptor, deferring itself through notifyPending if discovery has not
 * finished. When that descriptor write completes, the battery level is read. Every read result and
 * notification reaches the manager's Handler as hex text through sendValue. The busy and reading
 * flags track outstanding GATT operations so that callers can wait through isBusy before sending
 * the next command.
 */
package com.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import java.util.UUID;

/**
 * One band and its GATT link. The band's UUIDs are not known: its service is the first one with
 * a writable and a notifying characteristic (the battery level aside), and those two carry the
 * commands and the band's answers.
 */
public class BleDevice {
	/**
	 * The standard Battery Level characteristic. It is excluded from the command/answer pick and
	 * is read once notifications are on.
	 */
	private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	/**
	 * The Client Characteristic Configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE to it
	 * makes the band start sending notifications.
	 */
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BleManager manager;
	private BluetoothDevice device;
	/**
	 * The signal strength seen in the scan result. Later readings from checkConnection go out as
	 * REMOTE_RSSI broadcasts and leave this value unchanged.
	 */
	private int rssi;
	/**
	 * Null until the first connect and again after close. While it is set, connect() reuses it
	 * instead of opening a new link.
	 */
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writeCharacteristic;
	private BluetoothGattCharacteristic notifyCharacteristic;
	private BluetoothGattCharacteristic batteryCharacteristic;
	/**
	 * Set by the GATT callbacks and read through isConnected, isReady and sendCommand.
	 */
	private volatile boolean connected = false;
	/**
	 * Only setNotifyEnabled sets this to true, and linkLost clears it.
	 */
	private volatile boolean notifyEnabled = false;
	// a write not acknowledged yet, and the battery read
	private volatile boolean busy = false;
	/**
	 * True while the battery read started in onDescriptorWrite is outstanding.
	 */
	private volatile boolean reading = false;
	/**
	 * Set when enableNotifications runs before the characteristics are known. onServicesDiscovered
	 * replays the call.
	 */
	private boolean notifyPending = false;

	private BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			// The connected guards keep repeated reports from broadcasting twice. They also make
			// the DISCONNECTED that follows disconnect() a no-op, because disconnect() has already
			// called linkLost.
			if (newState == BluetoothProfile.STATE_CONNECTED && !connected) {
				connected = true;
				manager.context.sendBroadcast(new Intent("com.uutlib.ble.DEVICE_CONNECTED"));
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED && connected) {
				linkLost();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			// A failed discovery keeps the previous characteristics and sends no broadcast.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			// The characteristics are found before the broadcast so that listeners reacting to it
			// can already call sendCommand.
			findCharacteristics();
			Intent intent = new Intent("com.uutlib.ble.ACTION_DISCOVERED");
			intent.putExtra("value", getAddress());
			manager.context.sendBroadcast(intent);
			if (notifyPending) {
				enableNotifications();
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			// The only descriptor written is the one from enableNotifications, so its completion
			// is where the battery read starts. The busy flag set for that write is not cleared
			// here; finishDescriptorWrite clears it.
			if (batteryCharacteristic != null) {
				reading = true;
				// A false return means the read never started, so no callback will come to clear
				// reading.
				if (!gatt.readCharacteristic(batteryCharacteristic)) {
					reading = false;
				}
			}
			manager.context.sendBroadcast(new Intent("com.uutlib.ble.ACTION_DESCRIPTORWRITE_COMPLETE"));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			// Any acknowledgement, successful or not, ends the write.
			busy = false;
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			reading = false;
			// A failed read sends nothing to the Handler.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendValue(characteristic, characteristic.getValue());
			}
		}

		// The older callback form, which carries the value on the characteristic; the newer form
		// below receives it as an argument.
		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			sendValue(characteristic, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
			sendValue(characteristic, value);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			// The rssi parameter shadows the field, so only the broadcast carries the new reading.
			Intent intent = new Intent("com.uutlib.ble.REMOTE_RSSI");
			intent.putExtra("rssi", rssi);
			manager.context.sendBroadcast(intent);
		}
	};

	BleDevice(BleManager manager, BluetoothDevice device, int rssi) {
		this.manager = manager;
		this.device = device;
		this.rssi = rssi;
	}

	public String getName() {
		return device.getName();
	}

	public String getAddress() {
		return device.getAddress();
	}

	public int getRssi() {
		return rssi;
	}

	/**
	 * Links, or links again after a link loss; the reconnect that follows the user's own
	 * disconnect (BleManager.setManualDisconnect) is skipped.
	 */
	public void connect() {
		// The flag is used up once. The skipped call clears it, so the next connect() goes
		// through.
		if (manager.manualDisconnect) {
			manager.manualDisconnect = false;
			return;
		}
		// The first call opens the link with autoConnect false, and later calls reopen the same
		// BluetoothGatt.
		if (gatt == null) {
			gatt = device.connectGatt(manager.context, false, callback);
		} else {
			gatt.connect();
		}
	}

	/**
	 * The link's end is told at once; the callback that follows finds it told.
	 */
	public void disconnect() {
		if (gatt != null) {
			gatt.disconnect();
		}
		if (connected) {
			// The state is reset and DEVICE_DISCONNECTED is sent right away. The callback that
			// follows sees connected false and adds no second broadcast.
			linkLost();
		}
	}

	/**
	 * A closed link is no longer the link in use.
	 */
	public void close() {
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		// Clears the manager's static instance only when it still points at this device.
		if (BleManager.instance == this) {
			BleManager.instance = null;
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public void toggleConnection() {
		if (connected) {
			// The flag is set before disconnecting, so the next connect() call is skipped once.
			manager.setManualDisconnect(true);
			disconnect();
		} else {
			connect();
		}
	}

	public boolean isReady() {
		return connected && notifyEnabled;
	}

	public boolean isBusy() {
		return busy || reading;
	}

	public void finishDescriptorWrite() {
		busy = false;
	}

	public void setNotifyEnabled(boolean enabled) {
		notifyEnabled = enabled;
	}

	public void checkConnection() {
		if (gatt != null) {
			// The reading arrives in onReadRemoteRssi as a REMOTE_RSSI broadcast.
			gatt.readRemoteRssi();
		}
	}

	/**
	 * Writes "c4 03 02 00 03 01" as bytes; busy until the band acknowledges the write.
	 */
	public boolean sendCommand(String command) {
		// Returns false before discovery has found a writable characteristic, and after a link
		// loss.
		if (gatt == null || !connected || writeCharacteristic == null) {
			return false;
		}
		// Parts must be separated by exactly one space; an empty part or non-hex text throws
		// NumberFormatException. For example, "c4 03" gives bytes 0xC4 (-60 as a Java byte) and
		// 0x03.
		String[] parts = command.trim().split(" ");
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		writeCharacteristic.setValue(bytes);
		// Set before the write starts, so an acknowledgement arriving quickly on another thread
		// clears it rather than being overwritten.
		busy = true;
		// False means nothing was queued and no callback will follow, so busy is undone here.
		if (!gatt.writeCharacteristic(writeCharacteristic)) {
			busy = false;
			return false;
		}
		return true;
	}

	void discoverServices() {
		if (gatt != null) {
			gatt.discoverServices();
		}
	}

	/**
	 * Turns the band's notifications on now, or once its services are discovered.
	 */
	void enableNotifications() {
		if (gatt == null || notifyCharacteristic == null) {
			notifyPending = true;
			return;
		}
		notifyPending = false;
		// This only enables delivery on the phone's side; the descriptor write below tells the
		// band to send notifications.
		gatt.setCharacteristicNotification(notifyCharacteristic, true);
		BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			busy = true;
			if (!gatt.writeDescriptor(descriptor)) {
				busy = false;
			}
		}
	}

	private void findCharacteristics() {
		// Cleared first, so a rediscovery on a band without a matching pair leaves these null.
		writeCharacteristic = null;
		notifyCharacteristic = null;
		batteryCharacteristic = null;
		for (BluetoothGattService service : gatt.getServices()) {
			BluetoothGattCharacteristic write = null;
			BluetoothGattCharacteristic notify = null;
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
				int properties = characteristic.getProperties();
				if (BATTERY_LEVEL.equals(characteristic.getUuid())) {
					batteryCharacteristic = characteristic;
					continue;
				}
				if (write == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
					write = characteristic;
				}
				if (notify == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
					notify = characteristic;
				}
			}
			// The first service that has both a writable and a notifying characteristic wins, and
			// later services are ignored. The battery characteristic is the last one met across
			// all services.
			if (writeCharacteristic == null && write != null && notify != null) {
				writeCharacteristic = write;
				notifyCharacteristic = notify;
			}
		}
	}

	private void linkLost() {
		// Resets every link state but keeps gatt, so connect() can reopen the same link.
		connected = false;
		notifyEnabled = false;
		busy = false;
		reading = false;
		notifyPending = false;
		writeCharacteristic = null;
		notifyCharacteristic = null;
		batteryCharacteristic = null;
		manager.context.sendBroadcast(new Intent("com.uutlib.ble.DEVICE_DISCONNECTED"));
	}

	/**
	 * Hands a value to the app's Handler: what 2, uuid and the bytes as "26 03 00 0B B8".
	 */
	private void sendValue(BluetoothGattCharacteristic characteristic, byte[] value) {
		StringBuilder hex = new StringBuilder();
		for (byte b : value) {
			if (hex.length() > 0) {
				hex.append(' ');
			}
			// Masking with 0xff keeps negative bytes at two digits: (byte) 0xB8 is -72, which
			// becomes 184 and prints as "B8".
			hex.append(String.format("%02X", b & 0xff));
		}
		Bundle data = new Bundle();
		data.putString("uuid", characteristic.getUuid().toString());
		data.putString("value", hex.toString());
		// The Handler is the one passed to the latest getInstance call.
		Message message = manager.listener.obtainMessage(2);
		message.setData(data);
		manager.listener.sendMessage(message);
	}
}
