/*
 * Base fragment that gives subclasses the shared preferences, a lazily fetched ORMLite helper, and
 * the user and goal rows with id 1 loaded in onCreate, with built-in defaults when a row is
 * missing or the query fails. It also listens for the user-sync broadcast through UserSyncReceiver
 * from onCreate to onDestroy.
 */
package com.ralnerix.wrist;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralnerix.wrist.dao.DataHelper;
import com.ralnerix.wrist.entity.Goal;
import com.ralnerix.wrist.entity.User;

import java.sql.SQLException;

public class BaseFragment extends Fragment {
	protected final static String TAG = BaseFragment.class.getName();

	private DataHelper dataHelper;
	private SharedPreferences prefs;
	private Goal goal;

	User user;

	public final void setGoal(Goal goal) {
		this.goal = goal;
	}

	public final SharedPreferences getPrefs() {
		return prefs;
	}

	public final DataHelper getDataHelper() {
		if (dataHelper == null) {
			dataHelper = OpenHelperManager.getHelper(getActivity(), DataHelper.class);
		}
		return dataHelper;
	}

	public final Goal getGoal() {
		return goal;
	}

	public final User getUser() {
		return user;
	} 

	/**
	 * Each unit is ten minutes: 9 units give 90 minutes, so hours 1 and minutes 30.
	 */
	public final String formatDuration(int units) {
		int hours = 10 * units / 60;
		int minutes = 10 * units % 60;
		return getString(R.string.time_format, hours, minutes);
	}


	private BroadcastReceiver userReceiver = new UserSyncReceiver(BaseFragment.this);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getActivity().getSharedPreferences(
				"com.weband.android_preferences.xml", Context.MODE_PRIVATE);

		try {
				// If either query throws, the matching field stays null and gets the default
				// object below.
				goal = getDataHelper().getGoalDao().queryForId(1);
				user = getDataHelper().getUserDao().queryForId(1);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if (user == null) {
			// Default object created in memory when no stored user was found.
			user = new User(1, 172, 60, 45, 60, "1990-01-01", 0, null);
		}
		
		if (goal == null) {
			goal = new Goal(1, 8000, 8);
		}


		IntentFilter syncIntentFilter = new IntentFilter();
		syncIntentFilter.addAction("com.weband.android.ble.SYNC_USER");

		getActivity().registerReceiver(userReceiver, syncIntentFilter);

	}

	@Override
	public void onDestroy() {
		// Unregisters before the helper is released, so the helper acquired through getDataHelper
		// is released here, once.
		getActivity().unregisterReceiver(userReceiver);
		if (dataHelper != null) {
			OpenHelperManager.releaseHelper();
			dataHelper = null;
		}
		super.onDestroy();
	}
}
