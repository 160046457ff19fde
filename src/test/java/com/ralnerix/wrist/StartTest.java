package com.ralnerix.wrist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;

import com.ble.core.BleManager;
import com.bramevia.uuttools.UShareUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralnerix.wrist.dao.DataHelper;
import com.ralnerix.wrist.dao.RecordDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The start command (README): the launcher opens the main screen, saved as target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	/**
	 * Kept so stop() can end the timers of the service the last test built.
	 */
	static BandService service;

	/** Drops what the process keeps from the last test: the Bluetooth manager, the databases, the queue. */
	public static void reset() {
		// Static fields outlive a test in this process; left set, the next test would reach the
		// previous application's Bluetooth manager and databases.
		ReflectionHelpers.setStaticField(BleManager.class, "manager", null);
		ReflectionHelpers.setStaticField(DataHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(RecordDao.class, "instance", null);
		// ORMLite's OpenHelperManager also holds its helper statically.
		OpenHelperManager.setHelper(null);
		BleManager.instance = null;
		BleManager.currentDevice = null;
		BleManager.devices.clear();
		BandService.commandQueue.clear();
		BandService.running = false;
	}

	/** A phone with Bluetooth LE switched on, which runs BandService when it is bound. */
	static BandService phoneWithBle() {
		// Reset comes first so the service built below starts from empty statics.
		reset();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		service = Robolectric.setupService(BandService.class);
		// Binding BandService from the app returns this instance's binder, so the activity and the
		// test share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BandService.class), service.onBind(null));
		return service;
	}

	/** Starts WelcomeActivity and lets its timer open MainActivity. */
	static ActivityController<MainActivity> start() throws InterruptedException {
		phoneWithBle();
		// Real sleeps rather than looper idling, for up to 50 × 100 ms = 5 s.
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 50 && next == null; i++) {
			Thread.sleep(100);
			next = shadowOf(welcome).getNextStartedActivity();
		}
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Built from the intent WelcomeActivity sent, extras included.
		return Robolectric.buildActivity(MainActivity.class, next).setup();
	}

	/** Ends a test: the service's timers stop and the process forgets the band. */
	static void stop() {
		if (service != null) {
			// The timers stop before reset, so none keeps running into the next test.
			service.stopAllTimers();
			service.stopHeartbeatTimer();
		}
		reset();
	}

	static void idle() {
		// Runs what is due on the paused main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls, idling the main looper, for up to millis; true once done. */
	static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		// Each round sleeps 50 ms of real time, then idles the looper. The final check means a
		// condition met right at the deadline still counts.
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			idle();
		}
		return done.getAsBoolean();
	}

	/** The user's band: saved as the app saves it, found by the app's scan and connected by its BleManager. */
	static BluetoothDevice connect(MainActivity main, String address) {
		// commit, so the address is stored before the scan and connect below.
		main.prefs.edit().putString("address", address).commit();
		// Makes the band's record table as linking does.
		RecordDao.reset(main, address);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice band = adapter.getRemoteDevice(address);
		// reset cleared devices, so index 0 below is this band.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(band, null, -60, 0));
		BandService.getBleManager().startScan();
		idle();
		// This leads to connectGatt on the band, which link() then picks up.
		BandService.getBleManager().connect(BleManager.devices.get(0));
		return band;
	}

	/** The band's service: the write characteristic (a plain one if null), notify with its 2902 descriptor, the battery level if given. */
	static BluetoothGattService bandService(BluetoothGattCharacteristic write, Integer battery) {
		BluetoothGattService band = new BluetoothGattService(UUID.randomUUID(), 0);
		// Order matters: write first and notify second, because fromBand reads the notify
		// characteristic at index 1.
		band.addCharacteristic(write != null ? write : new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notify.addDescriptor(new BluetoothGattDescriptor(
				UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
		band.addCharacteristic(notify);
		if (battery != null) {
			BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(
					UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
			level.setValue(new byte[] {battery.byteValue()});
			band.addCharacteristic(level);
		}
		return band;
	}

	/** The band answers the app's connectGatt: it offers the service and reports the link. */
	static BluetoothGatt link(BluetoothDevice band, BluetoothGattService service) {
		// The app's first connectGatt on this device, so connect has to come first.
		BluetoothGatt gatt = shadowOf(band).getBluetoothGatts().get(0);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).notifyConnection(band.getAddress());
		// Idling lets the app run discovery and its connected callbacks before this returns.
		idle();
		return gatt;
	}

	/** The band notifies "26 03 00 0B B8" on its notify characteristic. */
	static void fromBand(BluetoothGatt gatt, String hex) {
		String[] parts = hex.split(" ");
		byte[] value = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// Parsing ignores case, and the cast keeps the low 8 bits, so "F3" (243) becomes -13
			// with the same bits.
			value[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		BluetoothGattCharacteristic notify = gatt.getServices().get(0).getCharacteristics().get(1);
		// Calls the app's own callback directly, as a notification would; idle then runs what it
		// posted.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, value);
		idle();
	}

	@Test
	public void savesTheMainScreen() throws Exception {
		Activity main = start().get();
		Bitmap bitmap = UShareUtil.takeScreenShot(main);
		// The path is relative to the working directory, so target must exist there.
		try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
