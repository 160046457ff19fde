/*
 * Feeds a list of BarData to a list view, drawing one bar chart per row for a RecordFragment.
 * getView recycles row views through a BarChartHolder stored as the view tag. A new row inflates
 * item_chart, caches its BarChart and sets the no-data text once. Every bound row with data then
 * gets axis styling, its data and a Y animation.
 */
package com.ralnerix.wrist;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.github.mikephil.charting.animation.Easing.EasingOption;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;

import java.util.List;

/**
 * The adapter for bar chart in record fragment.
 */
final class BarChartAdapter extends ArrayAdapter<BarData> {

    /**
     * Parent fragment.
     */
    final RecordFragment fragment;

    /**
     * Initialize bar chart adapter with init barchart data.
     *
     * @param fragment
     * @param context
     * @param objects
     */
    public BarChartAdapter(RecordFragment fragment, Context context, List<BarData> objects) {
        // Resource id 0 is passed because getView does its own inflation and never uses
        // ArrayAdapter's default row view.
        super(context, 0, objects);
        this.fragment = fragment;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        BarData rowItem = getItem(position);
        BarChartHolder viewHolder;
        if (convertView == null) {
            viewHolder = new BarChartHolder(this);
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_chart, null);
            viewHolder.chart = (BarChart) convertView.findViewById(R.id.chart);
            viewHolder.chart.setNoDataText(fragment.getString(R.string.no_data));
            // Storing the holder in the tag lets recycled rows skip the findViewById lookup.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (BarChartHolder) convertView.getTag();
        }
        // With a null item the recycled chart keeps whatever it last displayed.
        if (rowItem != null) {
            rowItem.setValueTextColor(Color.BLACK);
            rowItem.setDrawValues(false);
            BarChart chart = viewHolder.chart;
            // An empty description hides the chart's description label.
            chart.setDescription("");
            chart.setDrawGridBackground(false);
            XAxis xAxis = chart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            YAxis leftAxis = chart.getAxisLeft(); // 左端Y轴
            // Both Y axes get 5 labels and 15% headroom above the tallest bar, so the two sides
            // line up.
            leftAxis.setLabelCount(5);
            leftAxis.setSpaceTop(15f);
            YAxis rightAxis = chart.getAxisRight(); // 右端Y轴
            rightAxis.setLabelCount(5);
            rightAxis.setSpaceTop(15f);
            // Set data for chart.
            chart.setData(rowItem);
            // This animation replays every time a row is bound, including when it scrolls back
            // into view.
            chart.animateY(700, EasingOption.EaseInCubic);
            chart.setScaleEnabled(true);
        }
        return convertView;
    }

}
