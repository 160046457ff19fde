/*
 * Reads the installed package's versionName and turns its digits into a single number.
 */
package com.bramevia.uuttools;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class UVersionUtil {
	private Context context;

	public UVersionUtil(Context context) {
		this.context = context;
	}

	/**
	 * The installed package's versionName.
	 */
	public String getVersionName() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			// Null when the package is not found; getVersionNameToInt() then throws on that null.
			return null;
		}
	}

	public int getVersionNameToInt() {
		return getVersionNameToInt(getVersionName());
	}

	/**
	 * The digits of a version name as one number: "1.2.3" gives 123.
	 */
	public int getVersionNameToInt(String versionName) {
		// Every non-digit is removed first. A name with no digits leaves an empty string, which
		// throws NumberFormatException.
		return Integer.valueOf(versionName.replaceAll("\\D", ""));
	}
}
