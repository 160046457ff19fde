/*
 * Stores the daily goals as an ORMLite table row and can also be passed around as a Serializable
 * object.
 */
package com.ralnerix.wrist.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The daily goals: steps, and sleep in hours.
 */
@DatabaseTable
public class Goal implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The caller sets the key rather than the database generating it, so the id passed to the
	 * constructor chooses the row.
	 */
	@DatabaseField(id = true)
	private int id;
	@DatabaseField
	private int steps;
	@DatabaseField
	private int sleepTime;

	public Goal() {
	}

	public Goal(int id, int steps, int sleepTime) {
		this.id = id;
		this.steps = steps;
		this.sleepTime = sleepTime;
	}

	public int getSteps() {
		return steps;
	}

	public int getSleepTime() {
		return sleepTime;
	}
}
