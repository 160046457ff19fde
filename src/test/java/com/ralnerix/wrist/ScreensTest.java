/*
 * Tests the Band, Goal, Goal setting, Record and Setting screens with a band found and connected
 * through StartTest.connect. store writes one day's ten-minute records: twelve asleep from 01:00
 * to 02:50, 2 h in all, and two of 2000 steps at 10:00 and 10:10, 4000 in all. click performs a
 * click and drains the looper; text reads any view in the window; bar reads one chart slot; drag
 * sends a horizontal down and up on the record chart; dotOn checks the page dots. The asserted
 * figures follow from those totals, such as 4000 of an 8000-step goal giving 50%.
 */
package com.ralnerix.wrist;

import static com.ralnerix.wrist.StartTest.idle;
import static com.ralnerix.wrist.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ble.core.BleManager;
import com.bramevia.uuttools.UDateFormat;
import com.github.mikephil.charting.data.BarData;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralnerix.wrist.dao.DataHelper;
import com.ralnerix.wrist.dao.LastSyncDao;
import com.ralnerix.wrist.dao.RecordDao;
import com.ralnerix.wrist.entity.Record;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The Band, Goal, Goal setting, Record and Setting screens, shown as MainActivity shows them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	static final String ADDRESS = "AA:BB:CC:DD:EE:01";
	/**
	 * Both are formatted with UDateFormat.DATE, the form the date labels show, once when the class
	 * loads.
	 */
	static final String TODAY = UDateFormat.systemTimeMillis2Date(UDateFormat.DATE);
	static final String YESTERDAY = UDateFormat.getSpecifiedDay(-1, UDateFormat.DATE);
	BluetoothDevice device;
	MainActivity main;

	@After
	public void stop() {
		StartTest.stop();
	}

	/** Starts the app with the user's band found by its scan and connecting. */
	void startWithBand() throws Exception {
		main = StartTest.start().get();
		device = StartTest.connect(main, ADDRESS);
	}

	/** Ten-minute records of a day: twelve asleep from 01:00, two of 2000 steps from 10:00. */
	void store(String day) {
		List<Record> records = new ArrayList<Record>();
		for (int i = 0; i < 12; i++) {
			// i / 6 gives the hour after 01 and i % 6 the tens of minutes: i = 0 is 01:00, 5 is
			// 01:50, 6 is 02:00 and 11 is 02:50.
			records.add(new Record(day + " 0" + (1 + i / 6) + ":" + i % 6 + "0", 1, 0, 0));
		}
		records.add(new Record(day + " 10:00", 0, 2000, 0));
		records.add(new Record(day + " 10:10", 0, 2000, 0));
		RecordDao.getInstance(main, ADDRESS).insertMulti(records);
	}

	/** Types as a keyboard does, one digit after another. */
	static void type(EditText edit, String digits) {
		// Cleared first, then one digit is appended at a time, so each digit goes through the
		// field's listeners as a keyboard's would.
		edit.setText("");
		for (char digit : digits.toCharArray()) {
			edit.append(String.valueOf(digit));
		}
	}

	void click(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	String text(int id) {
		// Searching from the decor view finds ids in every part of the window, not only the shown
		// fragment.
		return text(main.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static float bar(View page, int slot) {
		// The list's first item is the chart's BarData; slot is the index of an entry in its first
		// data set.
		BarData data = (BarData) ((ListView) page.findViewById(R.id.stats_list_view)).getAdapter().getItem(0);
		return data.getDataSets().get(0).getEntries().get(slot).getVal();
	}

	/** A finger's drag across the record screen's chart, from x to x. */
	void drag(float fromX, float toX) {
		View chart = main.findViewById(R.id.stats_list_view);
		float y = chart.getTop() + chart.getHeight() / 2f;
		View flipper = main.findViewById(R.id.view_flipper_chart);
		// Only a down and an up are sent, with no moves in between, so the distance from fromX to
		// toX alone decides a flip.
		flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
		flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/** The record screen's page dot of that page is the filled one. */
	boolean dotOn(int page) {
		ImageView dot = (ImageView) ((ViewGroup) main.findViewById(R.id.layout_indicator)).getChildAt(page);
		return shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.stats_indicator_filled;
	}

	@Test
	public void bandScreenShowsTheBand() throws Exception {
		startWithBand();
		// As in BleTest, set before the link so the authorization check does not run.
		main.bandService.syncStarted = true;
		// Set on the gatt opened by connect before the link completes.
		shadowOf(shadowOf(device).getBluetoothGatts().get(0)).setRssi(-61);
		BluetoothGatt gatt = StartTest.link(device, StartTest.bandService(null, 0x50));
		TextView battery = (TextView) main.findViewById(R.id.texttobattery);
		assertEquals("Connected", text(R.id.connection_status_text));
		assertEquals(R.drawable.bat2, shadowOf(battery.getBackground()).getCreatedFromResId());
		// The percentage is shown later than the icon, so it is polled.
		assertTrue(waitFor(() -> "70%".equals(text(R.id.textviewpercent)), 3000));
		// 3000 steps show as 1.35 km and 63 kcal; like 1.80 km and 84 kcal for 4000 steps and 4500
		// for 10000, these match 0.45 m and 0.021 kcal a step.
		StartTest.fromBand(gatt, "26 03 00 0B B8");
		assertEquals("3000 steps", text(R.id.texttotalsleep));
		assertEquals("1.35 km", text(R.id.textdeepsleep));
		assertEquals("63 kcal", text(R.id.textlightsleep));
		// A tap on the battery disconnects, and a second tap reconnects.
		battery.performClick();
		idle();
		assertEquals("Disconnected", text(R.id.connection_status_text));
		assertEquals("0%", text(R.id.textviewpercent));
		assertEquals(R.drawable.bat6, shadowOf(battery.getBackground()).getCreatedFromResId());
		assertFalse(BleManager.instance.isConnected());
		battery.performClick();
		idle();
		assertEquals("Connected", text(R.id.connection_status_text));
		// The connection button disconnects too.
		click(R.id.connection_btn);
		assertEquals("Disconnected", text(R.id.connection_status_text));
	}

	@Test
	public void goalScreenShowsADayAgainstTheGoals() throws Exception {
		startWithBand();
		// Only yesterday has records, so today reads 0%.
		store(YESTERDAY);
		click(R.id.radio1);
		assertEquals(TODAY, text(R.id.text_stats_date));
		assertEquals("Goal: 8000 steps", text(R.id.text_steps_target));
		click(R.id.btn_stats_date_prev);
		assertEquals(YESTERDAY, text(R.id.text_stats_date));
		// 4000 of the 8000-step goal is 50%.
		assertEquals("50% of goal", text(R.id.text_steps_target_rate));
		assertEquals("50% of goal", text(R.id.sports_distance_text));
		assertEquals("50% of goal", text(R.id.calorie_expenditure_text));
		// 84 matches the day's 84 kcal on the record screen.
		assertEquals(84, ((ProgressBar) main.findViewById(R.id.progress_calorie)).getProgress());
		// Twelve ten-minute records asleep give 2 h 0 min.
		assertEquals("2 h 0 min", text(R.id.text_sleep));
		// Two taps of Next from yesterday still stop at today.
		click(R.id.btn_stats_date_next);
		click(R.id.btn_stats_date_next);
		assertEquals(TODAY, text(R.id.text_stats_date));
		assertEquals("0% of goal", text(R.id.text_steps_target_rate));
	}

	@Test
	public void goalSettingSavesTheGoal() throws Exception {
		startWithBand();
		click(R.id.radio1);
		click(R.id.textSubTitle);
		EditText steps = (EditText) main.findViewById(R.id.stepEdit);
		steps.setText("10000");
		// The derived distance and calories update while the steps are set.
		assertEquals("4500", text(R.id.distanceText));
		assertEquals("196", text(R.id.calorisText));
		// 100001 is over the 100000 limit, so a warning shows.
		type(steps, "100001");
		assertEquals("Enter a value from 0 to 100000", ShadowToast.getTextOfLatestToast());
		// Ten digits leave only the first six, so the field holds at most six characters.
		type(steps, "9999999999");
		assertEquals("999999", steps.getText().toString());
		((EditText) main.findViewById(R.id.sleepEdit)).setText("24");
		// 24 is outside the sleep range of 0 to 23.
		assertEquals("Enter a value from 0 to 23", ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.sleepEdit)).setText("7");
		// With the steps empty, Save fails.
		steps.setText("");
		click(R.id.saveBtn);
		assertEquals("Could not save", ShadowToast.getTextOfLatestToast());
		steps.setText("10000");
		click(R.id.saveBtn);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// The goal is kept in the row with id 1.
		assertEquals(10000, OpenHelperManager.getHelper(main, DataHelper.class).getGoalDao().queryForId(1).getSteps());
		click(R.id.radio0);
		// The Band screen shows the saved goal.
		assertEquals("Goal: 10000 steps", text(R.id.steps_value));
	}

	@Test
	public void recordScreenShowsADay() throws Exception {
		startWithBand();
		store(YESTERDAY);
		click(R.id.radio2);
		// a tap on the chart flips no page, so Previous still refreshes the steps page
		drag(200, 200);
		// A drag of no distance leaves page 0, so Previous refreshes the steps page.
		assertFalse(dotOn(1));
		click(R.id.btn_stats_date_prev);
		assertEquals(YESTERDAY, text(R.id.text_stats_date));
		View steps = main.findViewById(R.id.stats_steps_page);
		assertEquals("4000 steps", text(steps, R.id.text_steps_sum));
		assertEquals("1.80 km", text(steps, R.id.text_steps_distance));
		assertEquals("84 kcal", text(steps, R.id.text_steps_calorie));
		assertEquals("50%", text(steps, R.id.text_step_mete));
		// At six ten-minute slots an hour, slot 60 is 10:00, holding that slot's 2000 steps.
		assertEquals(2000, bar(steps, 60), 0);
		ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.view_flipper_chart);
		assertEquals(0, flipper.getDisplayedChild());
		// A 200 px drag to the left flips to the sleep page and moves the filled dot.
		drag(300, 100);
		assertEquals(1, flipper.getDisplayedChild());
		assertTrue(dotOn(1));
		assertFalse(dotOn(0));
		View sleep = main.findViewById(R.id.stats_sleep_page);
		assertEquals("Deep sleep 2 h 0 min", text(sleep, R.id.text_steps_sum));
		assertEquals("Light sleep 0 h 0 min", text(sleep, R.id.text_steps_distance));
		assertEquals("25%", text(sleep, R.id.text_step_mete));
		// Slot 6 is 01:00, the first record asleep.
		assertEquals(100, bar(sleep, 6), 0);
		// Another left drag returns to page 0.
		drag(300, 100);
		assertEquals(0, flipper.getDisplayedChild());
		assertTrue(dotOn(0));
		// the view made again from the kept one has one dot a page
		Fragment record = null;
		// The RecordFragment in the manager, kept across detach and attach.
		for (Fragment fragment : main.getFragmentManager().getFragments())
			record = fragment instanceof RecordFragment ? fragment : record;
		// commitNow applies each step at once; detaching destroys the view and attaching builds it
		// again.
		main.getFragmentManager().beginTransaction().detach(record).commitNow();
		main.getFragmentManager().beginTransaction().attach(record).commitNow();
		// Two pages give two dots, so building again does not add dots to ones already there.
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.layout_indicator)).getChildCount());
	}

	@Test
	public void settingScreenSavesSwitchesAndClearsData() throws Exception {
		startWithBand();
		store(TODAY);
		// The value is stored to the minute and shown with a two-digit year and seconds.
		new LastSyncDao(main).saveLastSync(ADDRESS, "2024-05-06 07:08");
		click(R.id.radio3);
		assertEquals("24/05/06 07:08:00", text(R.id.text_last_sync));
		// The broadcast makes the screen show the sync as complete and refresh the morning sleep
		// data.
		BandService.broadcastSyncState(main.bandService, 771, 0);
		idle();
		// Today's twelve sleep records give 2 h 0 min.
		assertEquals("Deep sleep\n2 h 0 min", text(R.id.textviewmorningdata));
		assertEquals("Sync complete", text(R.id.textviewcommstate));
		// Cleared so the queue holds only what the following taps send.
		BandService.commandQueue.clear();
		click(R.id.anti_lose_row);
		SharedPreferences prefs = main.prefs;
		assertTrue(prefs.getBoolean("antilose", false));
		click(R.id.anti_lose_row);
		assertFalse(prefs.getBoolean("antilose", true));
		click(R.id.phone_sms_row);
		click(R.id.weather_row);
		click(R.id.sync_row);
		assertFalse(prefs.getBoolean("phone_sms", true));
		assertTrue(prefs.getBoolean("weather", false) && prefs.getBoolean("sync", false));
		click(R.id.item_about);
		click(R.id.item_sync);
		ShadowDialog.getLatestDialog().findViewById(R.id.clear_cancel).performClick();
		idle();
		// After the taps and the dialog, the queue holds exactly these four commands in this
		// order.
		assertEquals("[F4 01 01, F4 01 00, F3 01 01 00 00 00 00 00 00, 88 00 00]", BandService.commandQueue.toString());
		// The dialog's clear_cancel button empties the band's records, and the morning data drops
		// to 0 h 0 min.
		assertEquals(0, RecordDao.getInstance(main, ADDRESS).getRecords(null, null).size());
		assertEquals("Deep sleep\n0 h 0 min", text(R.id.textviewmorningdata));
		// Each row id is paired with the title its screen shows, whether or not the names look
		// alike.
		int[][] rows = {{R.id.item_device, R.string.fragment_title_my_device},
				{R.id.item_user_info, R.string.fragment_title_user},
				{R.id.item_help, R.string.fragment_title_target_setting2},
				{R.id.item_feedback, R.string.fragment_title_sleep},
				{R.id.item_goal, R.string.fragment_title_about}};
		for (int[] row : rows) {
			click(row[0]);
			assertEquals(main.getString(row[1]), text(R.id.textTitle));
		}
	}
}
