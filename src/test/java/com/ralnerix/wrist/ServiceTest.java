/*
 * Runs the band service end to end under Robolectric, the way the app binds it: start opens the
 * main screen through StartTest and, when asked, links a simulated band whose write characteristic
 * logs each byte array the app writes as lowercase hex in sent. Each test then feeds band
 * notifications or phone broadcasts and checks what the app wrote, queued, stored, played or
 * broadcast. start must run first in every test because it sets main, service and gatt. stop after
 * each test clears the static Bluetooth, database and queue state that the tests would otherwise
 * share.
 */
package com.ralnerix.wrist;

import static com.ralnerix.wrist.StartTest.idle;
import static com.ralnerix.wrist.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ble.core.BleManager;
import com.bramevia.uuttools.UDateFormat;
import com.ralnerix.wrist.dao.LastSyncDao;
import com.ralnerix.wrist.dao.RecordDao;
import com.ralnerix.wrist.entity.AuthBle;
import com.ralnerix.wrist.entity.Record;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The service's jobs through the app as it binds it; Robolectric's Bluetooth shadows play the band. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	/**
	 * The one address under which the band is authorised, scanned, linked, and its records and
	 * last sync time are kept.
	 */
	static final String MAC = "00:11:22:33:44:55";
	/**
	 * Synchronized so that the tests can poll it while the app appends to it; iterating a
	 * synchronized list is not itself guarded, which is why the clock test copies it with toArray
	 * first.
	 */
	final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
	MainActivity main;
	BandService service;
	BluetoothGatt gatt;
	/**
	 * Counts MediaPlayer instances made through the create listener; JUnit makes a new test
	 * instance per test, so it starts at zero each time.
	 */
	int players;

	/** The main screen bound to its service; with link, the band found by the scan and linked. */
	void start(boolean link) throws Exception {
		// ShadowMediaPlayer needs a MediaInfo for a data source before it can be prepared; giving
		// every source an empty one lets the service's player start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players++);
		main = StartTest.start().get();
		idle();
		// Read only after idle, once MainActivity has bound the service.
		service = main.bandService;
		// Without a link only the screen and service exist; the phone-alert test needs no more,
		// because it reads commandQueue rather than what reaches the band.
		if (!link) {
			return;
		}
		service.getDataHelper().getAuthBleDao().create(new AuthBle(MAC));
		// the write characteristic records what the app writes to the band
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(), 8, 16) {
			@Override
			public boolean setValue(byte[] value) {
				StringBuilder hex = new StringBuilder();
				for (byte b : value) {
					// %02x on a negative byte prints its unsigned value, so a byte of -15 appears
					// as "f1", and each byte is preceded by a space.
					hex.append(String.format(" %02x", b));
				}
				// substring(1) drops the leading space, so bytes 0xc4, 0x03 are logged as "c4 03".
				sent.add(hex.substring(1));
				// Still stores the value, so logging does not change what the characteristic
				// holds.
				return super.setValue(value);
			}
		};
		// No battery level is offered; link reports the connection and idles the looper, so the
		// app has seen the service before the next line.
		gatt = StartTest.link(StartTest.connect(main, MAC), StartTest.bandService(write, null));
		assertTrue(BleManager.instance.isReady());
	}

	/** A notification from the band, "24 4C 18 …". */
	void band(String hex) {
		StartTest.fromBand(gatt, hex);
	}

	/** Now, away from a minute's end, so that what the test and the app read falls in one minute. */
	static Calendar now() throws InterruptedException {
		// At second 59 this sleeps in 100 ms steps until the next minute starts, leaving at least
		// a second in which a minute computed here matches the one the app computes; at 12:00:59.3
		// it returns at about 12:01:00.
		while (Calendar.getInstance().get(Calendar.SECOND) == 59) {
			Thread.sleep(100);
		}
		return Calendar.getInstance();
	}

	@After
	public void stop() {
		StartTest.stop();
	}

	@Test
	public void syncAsksEachWindowSinceTheLastSyncAndStoresTheAnswer() throws Exception {
		start(true);
		// day keeps the current time of day, so the last sync saved below is the same minute one
		// day earlier.
		Calendar day = now();
		int hour = day.get(Calendar.HOUR_OF_DAY);
		day.add(Calendar.DATE, -1);
		new LastSyncDao(main).saveLastSync(MAC, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(day.getTime()));
		List<String> windows = new ArrayList<String>();
		for (int d = 0; d < 2; d++, day.add(Calendar.DATE, 1)) {
			// Yesterday is asked for all 24 hours whatever the saved time, today only up to the
			// current hour, so at hour 0 today adds no windows. week is 0 for Sunday through 6 for
			// Saturday.
			int week = day.get(Calendar.DAY_OF_WEEK) - 1, end = d == 0 ? 24 : hour;
			for (int s = 0, n; s < end; s += n) {
				// Windows are at most three hours long; at hour 10 today gives starts 0, 3 and 6
				// of length 3 and start 9 of length 1. For week 2, start 3 and length 3 the last
				// byte is 2^3^3 = 2, giving "c4 03 02 03 03 02".
				n = Math.min(3, end - s);
				windows.add(String.format("c4 03 %02x %02x %02x %02x", week, s, n, week ^ s ^ n));
			}
		}
		final List<String> states = new ArrayList<String>();
		main.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Missing extras read as 0, so a broadcast without them shows up as "0:0" and
				// breaks the comparison.
				states.add(intent.getIntExtra("state", 0) + ":" + intent.getIntExtra("progress", 0));
			}
		}, new IntentFilter("com.weband.android.ble.SYNC"));
		// Shows fragment 6 and clicks its subtitle, which starts the sync in this test.
		main.showFragment(6);
		main.findViewById(R.id.textSubTitle).performClick();
		// 2024-03-14 from 10:00: walking, 6 idle sleep slots, then what follows the idle run
		StringBuilder answer = new StringBuilder("18 03 0E 0A");
		for (String slot : "0064 4000 4000 4000 4000 4000 4000 0032 4000 001E 4014 000A".split(" ")) {
			// Each four-digit slot becomes its two bytes followed by four zero bytes, so "4014" is
			// sent as "40 14 00 00 00 00".
			answer.append(" " + slot.substring(0, 2) + " " + slot.substring(2) + " 00 00 00 00");
		}
		int xor = 0;
		// The checksum XORs every byte of the answer, header included, but not the leading "24
		// 4C".
		for (String b : answer.toString().split(" ")) {
			xor ^= Integer.parseInt(b, 16);
		}
		band("24 4C " + answer + String.format(" %02X", xor));
		// Expected broadcast order: one 769 carrying the window count, one 770 per window with
		// index 0 up to count minus one, then one 771 with the count.
		List<String> progress = new ArrayList<String>(Arrays.asList("769:" + windows.size()));
		for (int i = 0; i < windows.size(); i++) {
			progress.add("770:" + i);
		}
		progress.add("771:" + windows.size());
		assertTrue(waitFor(() -> states.size() == progress.size(), 5000));
		assertEquals(progress, states);
		List<String> c4 = new ArrayList<String>();
		// Other commands share sent, so only the c4 requests are compared, in the order they were
		// written.
		for (String command : sent) {
			if (command.startsWith("c4")) {
				c4.add(command);
			}
		}
		assertEquals(windows, c4);
		List<String> rows = new ArrayList<String>();
		for (Record r : RecordDao.getInstance(main, MAC).getRecords("date like ?", new String[] {"2024-03-14%"})) {
			rows.add(r.getDate() + " " + r.getMode() + " " + r.getSteps());
		}
		// Slot k is stored at 10:00 plus 10·k minutes, so the ninth slot lands at 11:20; slots
		// starting 40 give mode 1. The six idle slots and the slot right after them leave no row.
		assertEquals(Arrays.asList("2024-03-14 10:00 0 100", "2024-03-14 11:20 1 0", "2024-03-14 11:30 0 30",
				"2024-03-14 11:40 1 20", "2024-03-14 11:50 0 10"), rows);
		String last = new LastSyncDao(main).getLastSyncDateByAddress(MAC);
		// The last sync must now be within a minute of the phone clock; last is the assertion
		// message.
		assertTrue(last, Math.abs(UDateFormat.string2Date(last, UDateFormat.DATETIME).getTime() - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void antiLoseRingsOnceWhileTheBandStaysAwayAndStopsOnItsReturn() throws Exception {
		start(true);
		service.prefs.edit().putBoolean("antilose", true).commit();
		// Kept so it can be restored; while the callback is null the reconnect attempt gets no
		// reply.
		BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).notifyDisconnection(MAC);
		// the band stays away: the reconnect gets no answer
		shadowOf(gatt).setGattCallback(null);
		assertTrue(waitFor(() -> service.musicPlayer.isPlaying(), 7000));
		// Exactly one player was made during the whole time the band stayed away.
		assertEquals(1, players);
		// The callback must be back before the connection is reported, or notifyConnection reaches
		// nothing.
		shadowOf(gatt).setGattCallback(callback);
		shadowOf(gatt).notifyConnection(MAC);
		idle();
		assertFalse(service.musicPlayer.isPlaying());
	}

	@Test
	public void smsAndRingingCallAlertTheBandOnlyWhilePhoneSmsIsOn() throws Exception {
		start(false);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The call broadcast is sent while the shadow telephony reports a ringing call, with
		// READ_PHONE_STATE granted first.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", "+10086");
		// Cleared so that the queue holds only what these two broadcasts cause.
		BandService.commandQueue.clear();
		app.sendBroadcast(sms);
		app.sendBroadcast(call);
		idle();
		assertEquals(Arrays.asList("F1 02 40 00 00 00 00 00 00", "F1 02 80 00 00 00 00 00 00", "FD 06 05 01 00 00 08 06 0a"),
				new ArrayList<String>(BandService.commandQueue));
		BandService.commandQueue.clear();
		// With phone_sms off, the same two broadcasts must queue nothing.
		service.prefs.edit().putBoolean("phone_sms", false).commit();
		app.sendBroadcast(sms);
		app.sendBroadcast(call);
		idle();
		assertTrue(BandService.commandQueue.isEmpty());
	}

	static String minute(Calendar c) {
		// Five lowercase hex bytes: two-digit year, month (Calendar months start at 0, hence +1),
		// day, hour and minute; 13:05 ends in "0d 05".
		return String.format("%02x %02x %02x %02x %02x", c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	@Test
	public void aClockAnswerOffByAMinuteSetsTheBandsClock() throws Exception {
		start(true);
		Calendar now = now();
		// week is " 00 0d 00" with the weekday digits at index 4 and 5, which the assertion below
		// compares with field 8.
		String date = minute(now), week = String.format(" 00 %02x 00", now.get(Calendar.DAY_OF_WEEK) - 1);
		band("29 07 " + date + week);
		now.add(Calendar.MINUTE, -1);
		band("29 07 " + minute(now) + week);
		List<String> set = new ArrayList<String>();
		assertTrue(waitFor(() -> {
			set.clear();
			// Copies sent on each poll, since the app may still be appending.
			for (String command : sent.toArray(new String[0])) {
				if (command.startsWith("c2")) {
					set.add(command);
				}
			}
			return set.size() > 0;
		}, 3000));
		assertEquals(1, set.size());
		String[] fields = set.get(0).split(" ");
		// "c2 07 " is 6 characters and five bytes with their spaces are 14, so the first 20
		// characters hold the whole date; field 7 is not checked.
		assertEquals("c2 07 " + date, set.get(0).substring(0, 20));
		assertEquals(week.substring(4, 6), fields[8]);
		int xor = 0;
		// The last byte must be the XOR of fields 2 to 8, from the date through the weekday.
		for (int i = 2; i < 9; i++) {
			xor ^= Integer.parseInt(fields[i], 16);
		}
		assertEquals(xor, Integer.parseInt(fields[9], 16));
	}

	@Test
	public void findPhoneTogglesTheRingAndTheMusicKeyPlaysOrPauses() throws Exception {
		start(true);
		band("F3 01 01");
		assertTrue(service.musicPlayer.isPlaying());
		// The same notification again stops the ring it started.
		band("F3 01 01");
		assertFalse(service.musicPlayer.isPlaying());
		band("F6 01 01");
		List<KeyEvent> keys = new ArrayList<KeyEvent>();
		// getBroadcastIntents holds every broadcast the app sent, so only media button intents are
		// kept; F6 must produce one play/pause key down and then one key up.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				keys.add((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
			}
		}
		assertEquals(2, keys.size());
		assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys.get(0).getKeyCode());
		assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
		assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys.get(1).getKeyCode());
		assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
	}

	/** The user profile's sync button, with the band linked. */
	UserFragment userSync() throws Exception {
		start(true);
		main.showFragment(1);
		idle();
		main.findViewById(R.id.syncBtn).performClick();
		idle();
		// Returns the first UserFragment found, or null if the screen has none.
		for (Fragment fragment : main.getFragmentManager().getFragments()) {
			if (fragment instanceof UserFragment) {
				return (UserFragment) fragment;
			}
		}
		return null;
	}

	static String text(UserFragment user, int id) {
		// Reads a TextView inside the fragment's syncDialog, which must already exist.
		return ((TextView) user.syncDialog.findViewById(id)).getText().toString();
	}

	@Test
	public void userSyncShowsSuccessOnEveryThirdAnswer() throws Exception {
		UserFragment user = userSync();
		// Two answers leave the dialog on msg_syncing; only the third shows the saved message.
		band("17 01 00");
		band("17 01 00");
		assertEquals(main.getString(R.string.msg_syncing), text(user, R.id.prompt_message));
		band("17 01 00");
		assertEquals(main.getString(R.string.msg_goal_setting_save_ok), text(user, R.id.prompt_message));
	}

	@Test
	public void userSyncShowsFailureWithoutAnAnswer() throws Exception {
		UserFragment user = userSync();
		// a send that the band answers, then a second one that it leaves unanswered
		band("17 01 00");
		band("17 01 00");
		band("17 01 00");
		main.findViewById(R.id.syncBtn).performClick();
		idle();
		// the 8 s timer's own task, run now
		user.cancelSyncTimer();
		new SyncTimerTask(user).run();
		// After the timeout the message stays at sync_state_syncing, and the dismiss button shows
		// sync_failed.
		assertEquals(main.getString(R.string.sync_state_syncing), text(user, R.id.prompt_message));
		assertEquals(main.getString(R.string.sync_failed), text(user, R.id.prompt_dismiss));
	}
}
