/*
 * A stand-in for the MPAndroidChart library, written for this app: only what RecordFragment,
 * BarChartAdapter and BarChartHolder call. No registry here serves the library.
 */
package com.github.mikephil.charting.animation;

public class Easing {
	public enum EasingOption {
		/**
		 * MPAndroidChart has many more options.
		 */
		EaseInCubic
	}
}
