package com.ralnerix.wrist.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A band address found in the authorization list.
 */
@DatabaseTable
public class AuthBle {
	@DatabaseField(generatedId = true)
	private int id;
	/**
	 * LinkStateReceiver queries by this "mac" column name.
	 */
	@DatabaseField(columnName = "mac")
	private String mac;

	public AuthBle() {
	}

	public AuthBle(String mac) {
		this.mac = mac;
	}
}
