/*
 * Serializable holder for a device's address, name, numeric type and version, set once in the
 * constructor; only name, type and version have getters.
 */
package com.ralnerix.utils;

import java.io.Serializable;

public final class DeviceInfo implements Serializable {
	private String address;
	private String name;
	private int type;
	private String version;
	
	public DeviceInfo(String address, String name, int type, String version) {
		this.address = address;
		this.name = name;
		this.type = type;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}
}
