/*
 * Opens the SQLite file "bracelet2.db" at schema version 3 through ORMLite and acts as the shared
 * helper for the DAO classes. Callers get one instance from getInstance. Typed DAOs are created on
 * first request and cached in fields. onCreate builds the User, Goal, LastSync and AuthBle tables,
 * and onUpgrade drops all four and rebuilds them, so any version change leaves them empty.
 */
package com.ralnerix.wrist.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.ralnerix.wrist.entity.AuthBle;
import com.ralnerix.wrist.entity.Goal;
import com.ralnerix.wrist.entity.LastSync;
import com.ralnerix.wrist.entity.User;

import java.sql.SQLException;

public class DataHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Instance shared by every getInstance caller; the public constructor can still build separate
	 * helpers.
	 */
	private static DataHelper instance;

	public static synchronized DataHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (DataHelper.class) {
				if (instance == null) {
					instance = new DataHelper(context);
				}
			}
		}
		return instance;
	}

	public DataHelper(Context ctx) {
		// Raising this version from 3 makes existing installs run onUpgrade, which deletes the
		// stored rows of all four tables.
		super(ctx, "bracelet2.db", null, 3);
	}

	private Dao<User, Integer> userDao = null;
	private Dao<Goal, Integer> goalDao = null;
	private Dao<LastSync, Integer> lastSyncDao = null;
	private Dao<AuthBle, Integer> authBleDao = null;

	/**
	 * If getDao throws, the error is printed and null is returned. The field stays null, so the
	 * next call tries getDao again.
	 */
	public final Dao<User, Integer> getUserDao() {
		if (this.userDao == null) {
			try {
				this.userDao = getDao(User.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return this.userDao;
	}

	public final Dao<Goal, Integer> getGoalDao() {
		if (this.goalDao == null) {
			try {
				this.goalDao = getDao(Goal.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return this.goalDao;
	}

	public final Dao<AuthBle, Integer> getAuthBleDao() {
		if (this.authBleDao == null) {
			try {
				this.authBleDao = getDao(AuthBle.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return this.authBleDao;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			com.j256.ormlite.table.TableUtils.createTable(connectionSource, User.class);
			com.j256.ormlite.table.TableUtils.createTable(connectionSource, Goal.class);
			com.j256.ormlite.table.TableUtils.createTable(connectionSource, LastSync.class);
			com.j256.ormlite.table.TableUtils.createTable(connectionSource, AuthBle.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true flag ignores errors for missing tables. The drops must come before onCreate
			// because its createTable calls fail when a table already exists.
			com.j256.ormlite.table.TableUtils.dropTable(connectionSource, User.class, true);
			com.j256.ormlite.table.TableUtils.dropTable(connectionSource, Goal.class, true);
			com.j256.ormlite.table.TableUtils.dropTable(connectionSource, LastSync.class, true);
			com.j256.ormlite.table.TableUtils.dropTable(connectionSource, AuthBle.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(DataHelper.class.getName(), "更新数据库失败", e);
			e.printStackTrace();
		}
	}

}
