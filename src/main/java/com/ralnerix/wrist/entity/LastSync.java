package com.ralnerix.wrist.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The time of a band's last sync, "yyyy-MM-dd HH:mm:ss", by band address.
 */
@DatabaseTable
public class LastSync {
	@DatabaseField(generatedId = true)
	private int id;
	/**
	 * The date is in "yyyy-MM-dd HH:mm:ss", as UDateFormat.DATETIME.
	 */
	@DatabaseField
	private String date;
	/**
	 * The id is generated on insert, and rows are looked up by this column.
	 */
	@DatabaseField(columnName = "address")
	private String address;

	public LastSync() {
	}

	public LastSync(String date, String address) {
		this.date = date;
		this.address = address;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
