/*
 * Stores step records (mode, steps, date) for one wristband in a table of its own and derives step
 * totals and sleep statistics from them. getInstance resets the static table name on every call,
 * but the single instance and its writable database are created only once, so all methods use the
 * table of the most recent address passed. Sleep figures come from counting the records in a time
 * window by mode and step count.
 */
package com.ralnerix.wrist.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ralnerix.wrist.entity.Record;
import com.bramevia.uuttools.UDateFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * 表名： tb_record_加去掉冒号的设备地址
 */
public class RecordDao {

	public static String tableName = null;
	private static SharedPreferences preference;
	private static RecordDao instance;
	private DataHelper dataHelper;
	private TableUtils tu;

	private RecordDao(Context ctx) {
		this.dataHelper = DataHelper.getInstance(ctx);
		this.database = this.dataHelper.getWritableDatabase();
		this.tu = new TableUtils(ctx);
		this.tu.createTable(tableName);
	}

	public static synchronized RecordDao getInstance(Context context, String address) {
		// Example: address "AA:BB" gives the table name "tb_record_AABB".
		tableName = "tb_record_" + address.replace(":", "");// 去掉“：”
		preference = context.getSharedPreferences("com.weband." + "android_preferences.xml", Context.MODE_PRIVATE);
		if (instance == null) {
			synchronized (RecordDao.class) {
				if (instance == null) {
					instance = new RecordDao(context);
				}
			}
		}
		return instance;
	}

	private SQLiteDatabase database;

	private Cursor fetch(String sql, String[] args) {
		return this.database.rawQuery(sql, args);
	}

	public static void reset(Context context, String address) {
		// Clearing the instance makes the constructor, and with it the create-if-missing check,
		// run again for the table name that the following getInstance sets.
		instance = null;
		RecordDao.getInstance(context, address);
	}

	public final long insertMulti(List<Record> records) {

		long count = 0;

		for (Record re : records) {
			
			// Before each insert, every row whose date begins with this record's date is deleted,
			// so sending the same time again replaces that row. Records in one list that share a
			// date keep only the last one.
			String[] whereArgs = {(new StringBuilder()).append(re.getDate()).append("%").toString()};
			this.database.delete(RecordDao.tableName, "date like ?", whereArgs);
			ContentValues contentValues = new ContentValues();
			contentValues.put("mode", re.getMode());
			contentValues.put("steps", re.getSteps());
			contentValues.put("date", re.getDate());
			// The total adds each insert's return value, which SQLiteDatabase gives as the new row
			// ID or -1 on failure.
			count += this.database.insert(RecordDao.tableName, null, contentValues);
		}
		return count;
	}

	/**
	 * The selection uses ? placeholders bound from selectionArgs. No ORDER BY is given, and each
	 * Record gets 0 as its last constructor argument.
	 */
	public final List<Record> getRecords(String selection, String[] selectionArgs) {
		String[] columns = {"id,mode,steps,date"};
		Cursor cursor = this.database.query(tableName, columns, selection, selectionArgs, null, null, null, null);
		List<Record> list = new ArrayList<Record>();
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			int mode = cursor.getInt(cursor.getColumnIndex("mode"));
			int steps = cursor.getInt(cursor.getColumnIndex("steps"));
			String date = cursor.getString(cursor.getColumnIndex("date"));
			Record recordDetail = new Record(id, date, mode, steps, 0);
			list.add(recordDetail);
		}
		cursor.close();
		return list;
	}

	public final void execSql(String sql) {
		this.database.execSQL(sql);
	}

	/**
	 * 按天汇总 某一天的总的步数。
	 * 
	 * @param date
	 *            如果是yyyy-MM-dd或者UDateFormat.DATE则按照天去汇总；如果是yyyy-MM-dd
	 *            HH:mm或者UDateFormat.DATETIME_MINUTE则按照分钟去汇总；
	 * @return 步数总和
	 */
	public final int sumSteps(String date) {
		int sum = 0;
		Cursor cur = this.database.rawQuery("select sum(steps) as steps from " + tableName + " as r where r.date like ?",
				new String[] { date + "%" });// 加上%通配符，只要包含该字符串的记录都查出来
		if (cur.moveToFirst())
			sum = cur.getInt(cur.getColumnIndex("steps"));
		cur.close();
		return sum;
	}

	/**
	 * 全自动睡眠判定：记录计数大于等于10，否则视为无效数据
	 */
	public final int[] getAutoSleepStats(String date) {

		int[] result = new int[4];// sleep数组里面保存的分别是概括的总的睡眠记录数，深睡记录数，浅睡记录数，清醒记录数。
		// 获取睡眠的起始时间
		String startTime = null;
		String endTime = null;

		int lastId = 0;

		String yesterday = UDateFormat.getSpecifiedDayBefore(date);
		// Sleep start is the latest record of the previous day with mode 0 whose ids +1 and +2
		// also have mode 0, which is the last run of three mode-0 records. Neighbours are judged
		// by id, not by date.
		String queryStartTimeSql = "select * from " + tableName
				+ " as a where mode=0 and a.date like ? and 0=(select mode from " + tableName
				+ " where id = a.id+1)" + " and 0=(select mode from "
				+ tableName
				+ " where id = a.id+2) order by id DESC limit 0,1;";

		Cursor queryStartTimeCursor = this.fetch(queryStartTimeSql, new String[] { yesterday + "%" });
		// Default start when yesterday has no such run; lastId then stays 0, so the end search
		// covers every id on the given day.
		startTime = yesterday + " 23:00:00";
		while (queryStartTimeCursor.moveToNext()) {
			startTime = queryStartTimeCursor.getString(queryStartTimeCursor
					.getColumnIndex("date"));

			lastId = queryStartTimeCursor.getInt(queryStartTimeCursor
					.getColumnIndex("id"));
		}
		queryStartTimeCursor.close();

		// When the start found equals 23:50:00 of the previous day, it is replaced by the first
		// record on the given day that begins a run of three mode-1 records, and lastId moves with
		// it.
		if (UDateFormat.isSameTime(startTime, yesterday + " 23:50:00")) {// 两个时间是同一时间吗？
			String queryStartTimeSqlMinute = "select * from "
					+ tableName
					+ " as a where mode=1 and a.date like ? and 1=(select mode from "
					+ tableName
					+ " where id = a.id+1)"
					+ " and 1=(select mode from "
					+ tableName
					+ " where id = a.id+2) limit 0,1;";

			Cursor queryStartTimeCursorMinute = this.fetch(
					queryStartTimeSqlMinute, new String[] { date + "%" });

			while (queryStartTimeCursorMinute.moveToNext()) {
				startTime = queryStartTimeCursorMinute
						.getString(queryStartTimeCursorMinute
								.getColumnIndex("date"));
				// 保证精确度为秒。比较时间方便。
				startTime += ":00";
				lastId = queryStartTimeCursorMinute
						.getInt(queryStartTimeCursorMinute
								.getColumnIndex("id"));
			}
			queryStartTimeCursorMinute.close();
		}

		if (startTime == null || "".equals(startTime)) {
			// Fallback for a null or empty date column value; it is built from getSpecifiedDay(-1,
			// DATE) rather than from the date argument.
			String startDate = UDateFormat.getSpecifiedDay(-1,
					UDateFormat.DATE);
			startTime = startDate + " 22:00:00";
		}

		// 获取睡眠的结束时间
		String queryEndTimeSql = "select * from " + tableName
				+ " as a where mode=0 and steps>0 and id>? and a.date like ? and 0=(select mode from " + tableName
				+ " where id = a.id+1)" + " and 0=(select mode from "
				+ tableName
				+ " where id = a.id+2) limit 0,1;";

		Cursor queryEndTimeCursor = this.fetch(queryEndTimeSql,
				new String[] { lastId + "", date + "%" });
		endTime = "";
		while (queryEndTimeCursor.moveToNext()) {
			endTime = queryEndTimeCursor.getString(queryEndTimeCursor
					.getColumnIndex("date"));
		}
		queryEndTimeCursor.close();

		if (endTime == null || "".equals(endTime)) {
			endTime = date + " 08:00:00";
		}

		// between compares the date strings as text, so the bounds and the stored dates must share
		// one format to order correctly.
		List<Record> recordList = this.getRecords("date between ? and ?", new String[] { startTime, endTime });
		int recordNum = recordList.size();// 记录包含的所有睡眠和清醒记录的总数
		int deepSleepTime = 0;
		int lightSleepTime = 0;
		int awakeTime = 0;
		for (int i = 0; i < recordNum; i++) {
			Record recordEntity = recordList.get(i);
			if (recordEntity == null) {// 跳过空记录
				continue;
			}
			int steps = recordEntity.getSteps();
			// Worked cases: mode 0 with 15 steps is awake, mode 1 with 15 steps is light, either
			// mode with 2 or fewer steps is deep, and mode 1 with 16 steps is awake through the
			// last branch.
			if (recordEntity.getMode() == 0 && steps >= 15) {// mode为0且步数不小于15时记为清醒
				awakeTime++;
			} else if (steps <= 2) {
				deepSleepTime++;
			} else if (steps > 2 && steps <= 15) {
				lightSleepTime++;
			} else if (steps > 15) {// 说明这一时刻用户清醒，则记录清醒的时间
				awakeTime++;
			}
		}
		Log.i("RecordDao",
				"queryAutoSleep:startTime:" + startTime + ";endTime:" + endTime
						+ ",deep：" + deepSleepTime + ";light:" + lightSleepTime
						+ ";wakeup:" + awakeTime);
		if (recordNum < 10) {// 如果睡眠记录小于10，则视为无效监测
			result[0] = 0;
			result[1] = 0;
			result[2] = 0;
			result[3] = 0;
		} else {
			result[0] = recordNum;
			result[1] = deepSleepTime;
			result[2] = lightSleepTime;
			result[3] = awakeTime;
		}
		return result;
	}

	/**
	 * 获取手动设置睡眠的时间段的参数.只判断是否有深睡
	 */
	public final int[] getManualSleepStats(String date) {
		int[] result = new int[4];
		// The window bounds come from preferences as "HH:mm", defaulting to 22:00 and 08:00. Only
		// the first two characters are parsed as the hour.
		String startSleepTime = preference.getString("start_sleep", "22:00");
		String endSleepTime = preference.getString("end_sleep", "08:00");

		Log.i("RecordDao", "手动设置睡眠时间，直接查询设置的时间段.");

		String startTime = null;
		String endTime = null;

		// Example: 22:00 to 08:00 gives 22 - 8 = 14, which is not below 0, so sleep starts at
		// 22:00:00 on the day before date. 01:00 to 07:00 gives -6, so sleep starts on date
		// itself. Equal hours also start on the day before.
		if (Integer.valueOf(startSleepTime.substring(0, 2))
				- Integer.valueOf(endSleepTime.substring(0, 2)) < 0) {
			// 说明某天开始睡觉的时间和结束睡觉的时间在同一天。
			startTime = date + " " + startSleepTime + ":00";
		} else {
			// 说明开始睡觉的时间在前一天。
			startTime = UDateFormat.getSpecifiedDayBefore(date) + " "
					+ startSleepTime + ":00";
		}
		// 结束时间为当天。
		endTime = date + " " + endSleepTime + ":00";

		String currentTime = UDateFormat
				.systemTimeMillis2Date(UDateFormat.DATETIME);// 当前时间，精确到秒。

		if (UDateFormat.isDateBefore(endTime, currentTime)) {// an end time already past ends the window, else now does
			currentTime = endTime;
		}

		Log.e("RecordDao", "开始睡眠的时间为：" + startTime + ";结束睡眠的时间为："
				+ currentTime);

		List<Record> recordList = this.getRecords("date between ? and ?",
				new String[] { startTime, currentTime });
		int recordNum = recordList.size();// 记录包含的所有睡眠和清醒记录的总数
		int deepSleepTime = 0;
		int lightSleepTime = 0;
		int awakeTime = 0;
		for (int i = 0; i < recordNum; i++) {
			Record recordEntity = recordList.get(i);
			int mode = recordEntity.getMode();
			if (recordEntity == null) {// 跳过空记录
				continue;
			}
			int steps = recordEntity.getSteps();
			// This differs from the automatic count only in the last branch: more than 15 steps
			// counts as awake here just for mode 1, so other mode values with that many steps add
			// to no category.
			if (mode == 0 && steps >= 15) {// mode为0且步数不小于15时记为清醒
				awakeTime++;
			} else if (steps <= 2) {// 如果步数小于等于2，则说明在深睡。
				deepSleepTime++;
			} else if (steps > 2 && steps <= 15) {// 如果步数大于2，小于等于15，则代表浅睡。
				lightSleepTime++;
			} else if (mode == 1 && steps > 15) {// 说明这一时刻用户清醒，则记录清醒的时间
				awakeTime++;
			}
		}
		Log.i("RecordDao",
				"queryManualSleep:startTime:" + startSleepTime + ";endTime:"
						+ endSleepTime + ",deep：" + deepSleepTime + ";light:"
						+ lightSleepTime + ";wakeup:" + awakeTime);
		if (recordNum < 10) {// 如果睡眠记录小于10，则视为无效监测
			result[0] = 0;
			result[1] = 0;
			result[2] = 0;
			result[3] = 0;
		} else {
			result[0] = recordNum;
			result[1] = deepSleepTime;
			result[2] = lightSleepTime;
			result[3] = awakeTime;
		}
		return result;
	}
}
