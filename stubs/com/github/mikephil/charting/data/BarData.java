/*
 * A stand-in for the MPAndroidChart library, written for this app: only what RecordFragment,
 * BarChartAdapter and BarChartHolder call. No registry here serves the library.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData {
	private final List<BarDataSet> dataSets;

	/**
	 * x labels are dropped here, unlike MPAndroidChart.
	 */
	public BarData(List<String> xVals, List<BarDataSet> dataSets) {
		this.dataSets = dataSets;
	}

	public List<BarDataSet> getDataSets() {
		return dataSets;
	}

	/**
	 * The stand-in draws no values, so their settings are ignored.
	 */
	public void setValueTextColor(int color) {
	}

	public void setDrawValues(boolean enabled) {
	}
}
