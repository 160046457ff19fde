/*
 * A stand-in for the MPAndroidChart library, written for this app: only what RecordFragment,
 * BarChartAdapter and BarChartHolder call. No registry here serves the library.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
	public static final int[] VORDIPLOM_COLORS = {
			Color.rgb(250, 200, 150), Color.rgb(150, 200, 250), Color.rgb(250, 240, 150),
			Color.rgb(150, 220, 150), Color.rgb(250, 160, 160)
	};
}
