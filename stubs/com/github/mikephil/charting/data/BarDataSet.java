/*
 * A stand-in for the MPAndroidChart library, written for this app: only what RecordFragment,
 * BarChartAdapter and BarChartHolder call. No registry here serves the library.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet {
	private final List<BarEntry> entries;
	private int color;
	private float barSpacePercent;

	/**
	 * label ignored; MPAndroidChart shows it in the legend.
	 */
	public BarDataSet(List<BarEntry> entries, String label) {
		this.entries = entries;
	}

	public List<BarEntry> getEntries() {
		return entries;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * The gap beside each bar, in percent of its slot.
	 */
	public float getBarSpacePercent() {
		return barSpacePercent;
	}

	public void setBarSpacePercent(float percent) {
		barSpacePercent = percent;
	}

	public void setBarShadowColor(int color) {
	}
}
