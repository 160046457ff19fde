/*
 * A stand-in for the MPAndroidChart library, written for this app: only what RecordFragment,
 * BarChartAdapter and BarChartHolder call. No registry here serves the library.
 */
package com.github.mikephil.charting.data;

public class BarEntry {
	private final float value;

	/**
	 * The bar's value, at position xIndex of the x labels.
	 */
	public BarEntry(float value, int xIndex) {
		// xIndex dropped, unlike MPAndroidChart; bars draw in list order.
		this.value = value;
	}

	public float getVal() {
		return value;
	}
}
