/*
 * Reads and writes the last synchronization time per device address in the LastSync table through
 * the shared DataHelper. Lookups use the first row that matches the address. Saving updates that
 * row or creates a new one.
 */
package com.ralnerix.wrist.dao;

import android.content.Context;

import com.ble.core.BleManager;
import com.j256.ormlite.dao.Dao;
import com.ralnerix.wrist.entity.LastSync;
import com.bramevia.uuttools.UDateFormat;

import java.sql.SQLException;
import java.util.List;

public class LastSyncDao {

	private DataHelper dataHelper;
	private Dao<LastSync, Integer> dao;
	
	public LastSyncDao(Context ctx){
		try {
			this.dataHelper = DataHelper.getInstance(ctx);
			this.dao = this.dataHelper.getDao(LastSync.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Falls back to the value of UDateFormat.getSpecifiedDay(-6, DATETIME) when there is no
	 * BleManager instance, its address is null, no row matches or the query fails.
	 */
	public final String getLastSyncDate(){
		String date = UDateFormat.getSpecifiedDay(-6, UDateFormat.DATETIME);
		
		String address = null;
		if(BleManager.instance != null){
			address = BleManager.instance.getAddress();
		}
		if(address != null) {
			LastSync lastSync = null;
			try {
				List<LastSync> list = this.dao.queryForEq("address", address);
				if(list != null && list.size() != 0) {
					lastSync = list.get(0);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if(lastSync != null) {
				date = lastSync.getDate();
			}
		}
 		return date;
	}
	
	/**
	 * Unlike getLastSyncDate, this returns null rather than a default when the address is null or
	 * has no row.
	 */
	public final String getLastSyncDateByAddress(String address) {
		String date = null;
		if(address == null) {
			return date;
		}
		try {
			List<LastSync> list = this.dao.queryForEq("address", address);
			if(list != null && list.size() != 0) {
				date = list.get(0).getDate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	public final void saveLastSync(String address, String date){
		// The stored value is the argument plus ":00", so a minute-precision time such as "HH:mm"
		// is saved as "HH:mm:00".
		date += ":00";
		try {
			List<LastSync> list = this.dao.queryForEq("address", address);
			if(list != null && list.size() > 0){
				LastSync lastSync = list.get(0);
				lastSync.setDate(date);
				this.dao.update(lastSync);
			} else {
				LastSync lastSync = new LastSync(date, address);
				this.dao.create(lastSync);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
