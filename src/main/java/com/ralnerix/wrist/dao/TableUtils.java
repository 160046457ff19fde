/*
 * Creates a step-record table with a given name when sqlite_master does not already list it,
 * borrowing the database helper from ORMLite's OpenHelperManager. createTable checks for the
 * table, issues the CREATE TABLE if needed, and then releases the borrowed helper.
 */
package com.ralnerix.wrist.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class TableUtils
{
	private Context context;
	private DataHelper dataHelper;

	public TableUtils(Context ctx)
	{
		this.context = ctx;
	}

	/**
	 * Borrows the helper lazily. createTable releases it and clears the field, so each createTable
	 * call borrows it again.
	 */
	private DataHelper getHelper()
	{
		if (dataHelper == null)
		{
			dataHelper = OpenHelperManager.getHelper(this.context,
					DataHelper.class);
		}
		return dataHelper;
	}

	private boolean isTableExist(String tableName)
	{
		Cursor cursor = null;
		boolean result = false;
		if (tableName == null)
		{
			return false;
		}
		SQLiteDatabase db = null;
		try
		{
			db = this.getHelper().getReadableDatabase();
			String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =? ";
			// The name is trimmed before the lookup; an exception or an empty cursor leaves the
			// result false.
			cursor = db.rawQuery(sql, new String[] { tableName.trim() });

			if (cursor.moveToNext())
			{
				int count = cursor.getInt(0);
				if (count > 0)
				{
					result = true;
				}
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
			{// 判断是否为空
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * create table by name
	 * @param name table name
	 */
	public final void createTable(String name)
	{
		if (!this.isTableExist(name))
		{
			StringBuilder sb = new StringBuilder();
			// The columns match what RecordDao reads and writes: an autoincrement id, mode and
			// steps defaulting to 0, and a required date string.
			sb.append("CREATE TABLE `").append(name)
					.append("` (`id` INTEGER PRIMARY KEY AUTOINCREMENT ")
					.append(", `mode` INTEGER DEFAULT 0 ")
					.append(", `steps` INTEGER DEFAULT 0 ")
					.append(",").append("`date` VARCHAR NOT NULL")
					.append(")");

			String sql = sb.toString();
			SQLiteDatabase db = this.getHelper().getWritableDatabase();
			db.execSQL(sql);
			Log.d("TableUtils", "isTableExist(tableName):"
					+ isTableExist(name));
		}
		// The helper is released even when the table already existed, because isTableExist
		// borrowed it as well.
		if (dataHelper != null)
		{
			OpenHelperManager.releaseHelper();
			dataHelper = null;
		}
	}
}
