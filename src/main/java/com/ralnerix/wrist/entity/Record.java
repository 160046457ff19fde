package com.ralnerix.wrist.entity;

/**
 * Ten minutes of the band's history: the start "yyyy-MM-dd HH:mm", mode (1: sleep) and steps.
 * RecordDao keeps them in one table per band.
 */
public class Record {
	private int id;
	private String date;
	private int mode;
	private int steps;
	private int version;

	/**
	 * id stays 0 in this form. date is in "yyyy-MM-dd HH:mm", without seconds.
	 */
	public Record(String date, int mode, int steps, int version) {
		this.date = date;
		this.mode = mode;
		this.steps = steps;
		this.version = version;
	}

	public Record(int id, String date, int mode, int steps, int version) {
		this(date, mode, steps, version);
		this.id = id;
	}

	public String getDate() {
		return date;
	}

	public int getMode() {
		return mode;
	}

	public int getSteps() {
		return steps;
	}
}
