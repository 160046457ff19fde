/*
 * Looks up and saves User rows through the shared DataHelper; SQL errors are printed and not
 * passed on.
 */
package com.ralnerix.wrist.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.ralnerix.wrist.entity.User;

import java.sql.SQLException;
import java.util.List;

public class UserDao {

	private DataHelper dataHelper;
	private Dao<User, Integer> dao;
	
	public UserDao(Context ctx){
		try {
			this.dataHelper = DataHelper.getInstance(ctx);
			this.dao = this.dataHelper.getDao(User.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public final User getUserByAddress(String address){
		if(address == null){
			return null;
		}
		
		User user = null;
		try {
			// When several rows share the address, only the first is returned. A null address, no
			// match or a query error gives null.
			List<User> list = this.dao.queryForEq("address", address);
			if(list != null && list.size() > 0) {
				user = list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return user;
	}
	
	public final void saveUser(User user){
		try {
			// createOrUpdate matches on the entity's id, not on its address.
			this.dao.createOrUpdate(user);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
