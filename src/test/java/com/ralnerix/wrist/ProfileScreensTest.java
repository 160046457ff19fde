/*
 * Tests the user profile (screen 1), manual sleep times (screen 9), About (screen 7) and the
 * screenshot share. show starts the app, opens a screen by index and drains the looper. The
 * profile's sync clamps height to 10–230, warns without a connected band, and with one saves the
 * user under the band's address and queues three 83 commands. Native graphics mode makes the
 * shared screenshot a real PNG whose width can be checked.
 */
package com.ralnerix.wrist;

import static com.ralnerix.wrist.StartTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnerix.wrist.dao.UserDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileScreensTest {
	static final String BAND = "AA:BB:CC:DD:EE:01";

	static MainActivity show(int index) throws InterruptedException {
		MainActivity main = StartTest.start().get();
		main.showFragment(index);
		idle();
		return main;
	}

	static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@After
	public void stop() {
		StartTest.stop();
	}

	@Test
	public void profileClampsAndIsSentToTheBandThreeTimes() throws Exception {
		MainActivity main = show(1);
		EditText height = (EditText) main.findViewById(R.id.heightEdit);
		// Appending a digit that pushes the height past 230 leaves 230 in the field.
		height.append("5");
		assertEquals("230", height.getText().toString());

		main.findViewById(R.id.syncBtn).performClick();
		// Without a connected band, sync only shows this toast.
		assertEquals("No band connected", ShadowToast.getTextOfLatestToast());

		// The band from StartTest.connect is reported connected, so the next sync has a band.
		shadowOf(StartTest.connect(main, BAND))
				.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// Cleared so only the sync's commands are counted.
		BandService.commandQueue.clear();
		main.findViewById(R.id.syncBtn).performClick();
		assertEquals(230, new UserDao(main).getUserByAddress(BAND).getHeight());
		// Each of the three queued commands starts with 83.
		assertEquals(3, BandService.commandQueue.size());
		for (String command : BandService.commandQueue)
			assertTrue(command, command.startsWith("83 "));

		BandService.commandQueue.clear();
		// An empty height is outside 10–230, so sync shows the range and queues nothing.
		height.setText("");
		main.findViewById(R.id.syncBtn).performClick();
		assertEquals("Enter a value from 10 to 230", ShadowToast.getTextOfLatestToast());
		assertTrue(BandService.commandQueue.isEmpty());
	}

	static void pick(MainActivity main, int id, int hour, int minute) {
		main.findViewById(id).performClick();
		// The latest dialog is the time picker the click just opened.
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		// The positive button applies the picked time; idle lets the screen and preferences
		// update.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void manualSleepModePicksAndSavesTimes() throws Exception {
		MainActivity main = show(9);
		CheckBox auto = (CheckBox) main.findViewById(R.id.sleep_mode);
		// Automatic mode starts on, with both time fields not clickable.
		assertTrue(auto.isChecked());
		assertFalse(main.findViewById(R.id.sleep_start).isClickable());
		assertFalse(main.findViewById(R.id.sleep_end).isClickable());

		auto.performClick();
		// Unchecking writes sleep_mode false and makes both fields clickable.
		assertFalse(main.prefs.getBoolean("sleep_mode", true));
		assertTrue(main.findViewById(R.id.sleep_start).isClickable());
		assertTrue(main.findViewById(R.id.sleep_end).isClickable());
		pick(main, R.id.sleep_start, 23, 5);
		pick(main, R.id.sleep_end, 6, 30);
		// Times are shown and stored as zero-padded HH:mm, so 6:30 becomes 06:30.
		assertEquals("23:05", text(main, R.id.sleep_start));
		assertEquals("23:05", main.prefs.getString("start_sleep", null));
		assertEquals("06:30", text(main, R.id.sleep_end));
		assertEquals("06:30", main.prefs.getString("end_sleep", null));

		auto.performClick();
		assertTrue(main.prefs.getBoolean("sleep_mode", false));
		assertFalse(main.findViewById(R.id.sleep_start).isClickable());
		assertFalse(main.findViewById(R.id.sleep_end).isClickable());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		MainActivity main = show(7);
		assertEquals(main.getString(R.string.text_version, "1.0"), text(main, R.id.textversion));
	}

	@Test
	public void shareSavesAPngOfTheScreenAndStartsAChooser() throws Exception {
		MainActivity main = StartTest.start().get();
		// Tapping the subtitle saves a screenshot under DCIM/Screenshots and starts a chooser to
		// share it.
		main.findViewById(R.id.textSubTitle).performClick();
		File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots").listFiles();
		assertEquals(1, shots.length);
		byte[] bytes = Files.readAllBytes(shots[0].toPath());
		Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// The picture is as wide as the decor view, so the whole window is captured.
		assertEquals(main.getWindow().getDecorView().getWidth(), png.getWidth());

		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		// The shared stream's path is the saved file's path.
		assertEquals(shots[0].getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}
}
