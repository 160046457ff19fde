/*
 * Checks the app's data access classes against a Robolectric application context: the shared
 * DataHelper's tables, the per-band RecordDao's upsert, step sums and sleep statistics,
 * LastSyncDao's single row per address, and UserDao's lookup by address. Before each test
 * StartTest.reset nulls the cached helper and DAO instances, so each test opens its own.
 */
package com.ralnerix.wrist.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralnerix.wrist.StartTest;
import com.ralnerix.wrist.entity.LastSync;
import com.ralnerix.wrist.entity.Record;
import com.ralnerix.wrist.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {
	private static final String BAND = "AA:BB:CC:DD:EE:01";
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void freshHelpers() {
		// Without this the static DataHelper and RecordDao instances would carry one test's
		// database objects into the next.
		StartTest.reset();
	}

	/** The band's table, made by TableUtils.createTable as on linking. */
	private RecordDao records() {
		// reset comes before getInstance, in the same order StartTest.connect uses before linking.
		RecordDao.reset(context, BAND);
		return RecordDao.getInstance(context, BAND);
	}

	private static Record rec(String date, int mode, int steps) {
		return new Record(date, mode, steps, 0);
	}

	@Test
	public void dataHelperMakesTheFourTables() throws Exception {
		DataHelper helper = DataHelper.getInstance(context);
		assertTrue(helper.getUserDao().isTableExists());
		assertTrue(helper.getGoalDao().isTableExists());
		assertTrue(helper.getDao(LastSync.class).isTableExists());
		assertTrue(helper.getAuthBleDao().isTableExists());
	}

	@Test
	public void insertMultiReplacesTheSameTimeAndSumStepsAddsTheDay() {
		// The second insertMulti has the same time as an earlier record, so it replaces that
		// record's 5 steps with 9. The day then has two rows and sums to 9 + 7 = 16, and a day
		// with no rows sums to 0.
		RecordDao dao = records();
		dao.insertMulti(Arrays.asList(rec("2024-05-01 10:00", 0, 5), rec("2024-05-01 10:10", 0, 7),
				rec("2024-05-02 10:00", 0, 100)));
		dao.insertMulti(Arrays.asList(rec("2024-05-01 10:00", 0, 9)));
		assertEquals(2, dao.getRecords("date like ?", new String[] { "2024-05-01%" }).size());
		assertEquals(16, dao.sumSteps("2024-05-01"));
		assertEquals(0, dao.sumSteps("2024-05-03"));
	}

	@Test
	public void sleepStatsCountSlotsByStepsFromTenRecords() {
		RecordDao dao = records();
		int[] steps = { 20, 0, 1, 2, 0, 3, 15, 5, 16, 80, 0, 2 };
		List<Record> night = new ArrayList<Record>();
		night.add(rec("2024-05-01 22:30", 0, 20));
		for (int i = 1; i < steps.length; i++)
			night.add(rec(String.format("2024-05-02 %02d:%02d", i / 6, i % 6 * 10), 1, steps[i]));
		dao.insertMulti(night.subList(0, 9));
		// With only the evening record and the slots up to 01:20, both statistics are still all
		// zero.
		assertArrayEquals(new int[4], dao.getAutoSleepStats("2024-05-02"));
		assertArrayEquals(new int[4], dao.getManualSleepStats("2024-05-02"));
		dao.insertMulti(night.subList(9, 12));
		dao.insertMulti(Arrays.asList(rec("2024-05-02 02:00", 0, 15), rec("2024-05-02 12:00", 0, 0)));
		assertArrayEquals(new int[] { 12, 6, 3, 3 }, dao.getAutoSleepStats("2024-05-02"));
		// manual, times never picked: 22:00 to 08:00 as the Sleep screen shows
		assertArrayEquals(new int[] { 13, 6, 3, 4 }, dao.getManualSleepStats("2024-05-02"));
	}

	@Test
	public void lastSyncKeepsOneRowPerAddress() throws Exception {
		LastSyncDao dao = new LastSyncDao(context);
		assertNull(dao.getLastSyncDateByAddress(BAND));
		// Saving twice for one address leaves one row holding the later time, read back with
		// seconds added.
		dao.saveLastSync(BAND, "2024-05-01 10:00");
		dao.saveLastSync(BAND, "2024-05-02 11:00");
		assertEquals("2024-05-02 11:00:00", dao.getLastSyncDateByAddress(BAND));
		assertEquals(1, DataHelper.getInstance(context).getDao(LastSync.class).countOf());
	}

	@Test
	public void userDaoFindsTheSavedUserByAddress() {
		UserDao dao = new UserDao(context);
		dao.saveUser(new User(1, 1, 175, 70, 70, 90, "1990-01-01", 0, BAND));
		assertEquals(175, dao.getUserByAddress(BAND).getHeight());
		// An address with no saved user gives null, not an exception.
		assertNull(dao.getUserByAddress("11:22:33:44:55:66"));
	}
}
