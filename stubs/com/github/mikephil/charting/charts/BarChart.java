/*
 * A stand-in for the MPAndroidChart library, written for this app: only what RecordFragment,
 * BarChartAdapter and BarChartHolder call. No registry here serves the library.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.animation.Easing.EasingOption;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Draws one plain bar per entry, scaled to the largest value, in its data set's colour; the no
 * data text when it has no entries. No axes, labels, animation or zoom.
 */
public class BarChart extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	/**
	 * Empty by default here, whereas MPAndroidChart shows its own no data message.
	 */
	private String noDataText = "";
	private BarData data;

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setNoDataText(String text) {
		noDataText = text;
	}

	/**
	 * Ignored here; MPAndroidChart draws the description text on the chart.
	 */
	public void setDescription(String description) {
	}

	public void setDrawGridBackground(boolean enabled) {
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public void setData(BarData data) {
		this.data = data;
		invalidate();
	}

	public void animateY(int durationMillis, EasingOption option) {
	}

	public void setScaleEnabled(boolean enabled) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = 0;
		// The smallest positive float, so that all-zero data draws flat bars.
		float max = Float.MIN_VALUE;
		if (data != null) {
			for (BarDataSet set : data.getDataSets()) {
				for (BarEntry entry : set.getEntries()) {
					count++;
					max = Math.max(max, entry.getVal());
				}
			}
		}
		if (count == 0) {
			paint.setColor(Color.BLACK);
			canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
			return;
		}
		float slot = (float) getWidth() / count;
		int i = 0;
		for (BarDataSet set : data.getDataSets()) {
			paint.setColor(set.getColor());
			float space = slot * set.getBarSpacePercent() / 200;
			for (BarEntry entry : set.getEntries()) {
				canvas.drawRect(i * slot + space, getHeight() * (1 - entry.getVal() / max),
						(i + 1) * slot - space, getHeight(), paint);
				i++;
			}
		}
	}
}
