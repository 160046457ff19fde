/*
 * Stores the wearer's body data and settings as an ORMLite table row. The id is a key the caller
 * sets, and the address column links the row to a band. The constructors only fill fields, and the
 * getters only read them.
 */
package com.ralnerix.wrist.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The wearer's profile, one row per band address; age holds the birthday as "yyyy-MM-dd".
 */
@DatabaseTable
public class User {
	/**
	 * Not generated, so each row's id must be given by the caller.
	 */
	@DatabaseField(id = true)
	private int id;
	@DatabaseField
	private int gender;
	@DatabaseField
	private int height;
	@DatabaseField
	private int weight;
	@DatabaseField
	private int stride;
	@DatabaseField
	private int runStride;
	@DatabaseField
	private String age;
	@DatabaseField
	private int unint;
	@DatabaseField(columnName = "address")
	private String address;

	/**
	 * Needed by ORMLite to build objects from table rows.
	 */
	public User() {
	}

	/**
	 * Leaves id at 0, so every row built with this constructor carries the same primary key unless
	 * one is set later.
	 */
	public User(int gender, int height, int weight, int stride, int runStride, String age, int unint, String address) {
		this.gender = gender;
		this.height = height;
		this.weight = weight;
		this.stride = stride;
		this.runStride = runStride;
		this.age = age;
		this.unint = unint;
		this.address = address;
	}

	/**
	 * Used when the row's key is known, for example to overwrite an existing profile row.
	 */
	public User(int id, int gender, int height, int weight, int stride, int runStride, String age, int unint, String address) {
		this(gender, height, weight, stride, runStride, age, unint, address);
		this.id = id;
	}

	public int getGender() {
		return gender;
	}

	public int getHeight() {
		return height;
	}

	public int getWeight() {
		return weight;
	}

	public int getStride() {
		return stride;
	}

	public int getRunStride() {
		return runStride;
	}

	public String getAge() {
		return age;
	}

	public int getUnint() {
		return unint;
	}
}
