/*
 * Drives MainActivity's device screen and BandService through Robolectric's Bluetooth shadows.
 * scan starts the app, opens screen 5, feeds one scan result and refreshes, then returns the
 * list's single row. link taps that row and completes a GATT link through StartTest.link, keeping
 * the gatt that later writes are read from and notifications fed into. The tests check what a tap
 * stores, the start commands and their order, step data shown from a notification, and what a link
 * loss or a destroyed service clears. StartTest.stop runs after each test.
 */
package com.ralnerix.wrist;

import static com.ralnerix.wrist.StartTest.idle;
import static com.ralnerix.wrist.StartTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.core.BleManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralnerix.wrist.dao.DataHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The band, played by Robolectric's Bluetooth shadows: found, linked, talked to, lost, forgotten. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
	private static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
	private MainActivity main;
	/**
	 * Set by scan to the shadowed device that every later tap and link refers to.
	 */
	private BluetoothDevice band;
	/**
	 * Set by link; writes to the band are read from it and notifications are fed through it.
	 */
	private BluetoothGatt gatt;

	@After
	public void stop() {
		StartTest.stop();
	}

	/**
	 * getDeclaredField looks only at the object's own runtime class, so a field declared in a
	 * superclass would throw NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Opens the device screen, lets a pull to refresh find the band and returns its row. */
	private View scan() throws Exception {
		main = StartTest.start().get();
		main.showFragment(5);
		idle();
		band = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(band).setName("WeBand");
		// The result's RSSI of -50 is what the first test expects to show as the ic_signal_4 icon.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
				.addScanResult(new ScanResult(band, null, -50, 0));
		((BleDeviceFragment) main.getFragmentManager().findFragmentById(R.id.content)).onRefresh();
		idle();
		ListView list = (ListView) main.findViewById(R.id.ble_devices);
		assertEquals(1, list.getCount());
		// A null convertView makes the adapter build a fresh row, the same one a tap is later made
		// on.
		return list.getAdapter().getView(0, null, list);
	}

	/** Taps the band's row; the band links with a write and a notify characteristic. */
	private void link() throws Exception {
		View row = scan();
		((ListView) main.findViewById(R.id.ble_devices)).performItemClick(row, 0, 0);
		main.bandService.syncStarted = true; // the authorization check is not this test's
		// bandService supplies the services the band offers; the returned gatt is the link the
		// tests write to and notify through.
		gatt = StartTest.link(band, StartTest.bandService(null, null));
	}

	private static List<String> lastTwoQueued() {
		// The queue is copied into a list before slicing, and max(0, size - 2) keeps a queue of
		// fewer than two entries from giving a negative start.
		List<String> queued = new ArrayList<String>(BandService.commandQueue);
		return queued.subList(Math.max(0, queued.size() - 2), queued.size());
	}

	@Test
	public void scanListsTheBandATapLinksItAndDisconnectForgetsIt() throws Exception {
		View row = scan();
		assertEquals("WeBand", ((TextView) row.findViewById(R.id.device_list_item_name)).getText().toString());
		TextView signal = (TextView) row.findViewById(R.id.device_list_item_status);
		// Index 1 of getCompoundDrawables is the top drawable, where the row shows its signal
		// icon.
		assertEquals(R.drawable.ic_signal_4, shadowOf(signal.getCompoundDrawables()[1]).getCreatedFromResId());

		((ListView) main.findViewById(R.id.ble_devices)).performItemClick(row, 0, 0);
		SharedPreferences prefs = main.getSharedPreferences("com.weband.android_preferences.xml", 0);
		assertEquals(ADDRESS, prefs.getString("address", null));
		assertEquals("WeBand", prefs.getString("name", null));
		// The band's record table is named from its address with the colons removed; the query
		// counts exactly one such table.
		assertEquals(1, DatabaseUtils.longForQuery(OpenHelperManager.getHelper(main, DataHelper.class)
				.getReadableDatabase(), "select count(*) from sqlite_master where name = 'tb_record_AABBCCDDEEFF'", null));
		// The tap opened exactly one gatt, the one the disconnect button must later close.
		assertEquals(1, shadowOf(band).getBluetoothGatts().size());

		main.findViewById(R.id.device_disconnect_btn).performClick();
		idle();
		assertNull(prefs.getString("address", null));
		assertNull(BleManager.instance);
		// The disconnect button clears the stored address and BleManager.instance, and closes the
		// gatt the tap had opened.
		assertTrue(shadowOf(shadowOf(band).getBluetoothGatts().get(0)).isClosed());
	}

	@Test
	public void linkedBandGetsTheStartCommandsAndItsStepsShow() throws Exception {
		link();
		// After linking, these two commands are the newest in the queue, in this order.
		assertEquals(List.of("89 00 00", "F1 02 00 00 00 00 00 00 00"), lastTwoQueued());
		byte[] last = {(byte) 0xF1, 2, 0, 0, 0, 0, 0, 0, 0};
		// The writes are made off the test thread, so the test polls while moving the main
		// looper's clock on 3000 ms each time.
		waitFor(() -> Arrays.equals(last, shadowOf(gatt).getLatestWrittenBytes()), 3000);
		assertArrayEquals(last, shadowOf(gatt).getLatestWrittenBytes());

		// The notification's last two bytes, 0x0BB8, are 3000, the value the screen shows.
		StartTest.fromBand(gatt, "26 03 00 0B B8");
		assertEquals("3000", ((TextView) main.findViewById(R.id.textviewcaloriesvalue)).getText().toString());

		// a command waits in the queue until the link is ready again
		BleManager.instance.setNotifyEnabled(false);
		// With notifications off the link is not ready, so the command must stay queued.
		BandService.enqueueCommand("F4 01 01");
		// Gives any sender thread time to take the command if it were going to.
		Thread.sleep(300);
		assertTrue(BandService.commandQueue.contains("F4 01 01"));
		// Turning notifications back on makes the link ready, so the waiting command is written.
		BleManager.instance.setNotifyEnabled(true);
		byte[] antiLose = {(byte) 0xF4, 1, 1};
		assertTrue(waitFor(() -> Arrays.equals(antiLose, shadowOf(gatt).getLatestWrittenBytes()), 3000));
	}

	@Test
	public void linkLossStopsTimersDropsCommandsAndReconnects() throws Exception {
		link();
		BandService service = main.bandService;
		assertNotNull(service.realtimeTimer);
		// The disconnection goes out as a broadcast; runOneTask delivers it to the service's
		// receiver alone, before anything else reacts.
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		shadowOf(Looper.getMainLooper()).runOneTask(); // the service's receiver, first to hear of it
		assertNull(service.realtimeTimer);
		assertNull(field(service, "stepTimer"));
		assertTrue(BandService.commandQueue.isEmpty());
		// Right after the loss the manager still reports connected, and draining the looper lets
		// the reconnect finish until it is ready.
		assertTrue(BleManager.instance.isConnected());
		idle();
		assertTrue(BleManager.instance.isReady());

		// a destroyed service leaves no timer running
		service.onDestroy();
		// onDestroy leaves all four timers null, including the two private ones read by
		// reflection.
		assertNull(service.realtimeTimer);
		assertNull(service.heartbeatTimer);
		assertNull(field(service, "stepTimer"));
		assertNull(field(service, "pollTimer"));
	}
}
