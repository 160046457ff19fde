/*
 * A stand-in for the MPAndroidChart library, written for this app: only what RecordFragment,
 * BarChartAdapter and BarChartHolder call. No registry here serves the library.
 */
package com.github.mikephil.charting.components;

/**
 * Kept for the callers' settings; the stand-in chart draws no axes.
 */
public class XAxis {
	public enum XAxisPosition {
		BOTTOM
	}

	public void setPosition(XAxisPosition position) {
	}

	public void setDrawGridLines(boolean enabled) {
	}
}
