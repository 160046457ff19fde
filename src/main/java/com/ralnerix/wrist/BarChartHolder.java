package com.ralnerix.wrist;

import com.github.mikephil.charting.charts.BarChart;

/**
 * View holder for a bar chart row.
 */
final class BarChartHolder {

    /**
     * Parent bar chart adapter
     */
    final BarChartAdapter barChartAdapter;

    /**
     * Chart view of the row
     */
    BarChart chart;

    /**
     * Initialize bar chart holder.
     *
     * @param barChartAdapter parent adapter
     */
    BarChartHolder(BarChartAdapter barChartAdapter) {
        // The chart is assigned after inflation in getView.
        this.barChartAdapter = barChartAdapter;
    }
}
