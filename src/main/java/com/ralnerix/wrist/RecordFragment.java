/*
 * Shows one day of band records as ten-minute bars on a steps page and a sleep page, and writes
 * the day's totals beside each chart. onCreateView binds the views, sets the shown date to today,
 * builds one page indicator per flipper child, registers the sync receiver and draws the steps
 * chart. The previous and next day buttons move the date and redraw whichever chart the mode field
 * selects. refreshList hands the work to buildChart, which reads records through RecordDao, fills
 * the summary text views as a side effect and sets pointCount, which buildTimeLabels then reads.
 * The swipe listener and the broadcast receiver are separate classes that are given this fragment.
 */
package com.ralnerix.wrist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.ralnerix.wrist.dao.RecordDao;
import com.ralnerix.wrist.entity.Record;
import com.bramevia.uuttools.UDateFormat;
import com.bramevia.uuttools.UOpLangUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 记录
 */
public class RecordFragment extends BaseFragment implements OnClickListener {
	
	private TextView prevDayButton;
	private TextView nextDayButton;
	private TextView dateText;
	/**
	 * Shown day as text in the UDateFormat.DATE pattern; it is the key for every query, and only
	 * onCreateView and the day buttons change it.
	 */
	private String date;
	private ListView stepsListView;
	private ListView sleepListView;
	
	MainActivity activity;
	TextView titleText;
	ViewFlipper pageFlipper;
	ImageView currentIndicator;
	LinearLayout indicatorLayout;
	float touchDownX;
	float touchUpX;
	/**
	 * Chart type passed to refreshList when the day changes: 0 draws steps and 1 draws sleep.
	 */
	int mode = 0;
	int syncTotal = 0;
	private RecordDao recordDao;
	/**
	 * Number of ten-minute bars to draw, 144 for a whole day; buildChart resets it on every call
	 * and buildTimeLabels reads it, so the labels and the bars have the same length.
	 */
	private int pointCount = 144;
	private View contentView;
	private View stepsPage;
	private View sleepPage;
	private TextView stepsSumText;
	private TextView stepsDistanceText;
	private TextView stepsCalorieText;
	private TextView stepsGoalText;
	private TextView deepSleepText;
	private TextView lightSleepText;
	private TextView morningSleepText;
	private TextView stillSleepText;
	
	private OnTouchListener touchListener = new RecordSwipeListener(this);
	
	/**
	 * Wraps the chart for type in a one-item list and gives it to the list view of the matching
	 * page; any other type still runs buildChart but leaves both lists as they are.
	 */
	final void refreshList(int type) {
		Log.e("RecordNewFragment", "date:" + date + ";type:"+type);
		ArrayList<BarData> barDataList = new ArrayList<BarData>();
		barDataList.add(buildChart(type));
		BarChartAdapter adapter = new BarChartAdapter(this, activity, barDataList);
		
		if(type == 0) {
			stepsListView.setAdapter(adapter);
		} else if(type == 1) {
			sleepListView.setAdapter(adapter);
		}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 构建图表数据
	 * 
	 * @param type 图表类型，0步数，1睡眠
	 */
	private BarData buildChart(int type) {
		Map<String, Record> map = new TreeMap<String, Record>();
		for(int i=0; i<24; ++i) {
			for(int j=0; j<6; ++j) {
				map.put((i<9?("0"+i):i)+":"+j, null);
			}
		}
		
		// The DAO is looked up again for the stored band address on every call. With no stored
		// address an earlier DAO is kept, and if none was ever made the method returns before
		// touching any view.
		String address = getPrefs().getString("address", "");
		if(!"".equals(address)) {
			recordDao = RecordDao.getInstance(activity, address);
		}
		// 查询数据并封装
		if(recordDao == null) {
			return null;
		}
		// Takes every record whose date string starts with the shown day and keys it by characters
		// 11 to 16 of that string, the time of day; a later record with the same time replaces an
		// earlier one.
		List<Record> records = recordDao.getRecords("date like '"+date+"%'", null);
		for(int i=0; i<records.size(); ++i) {
			Record record = records.get(i);
			if(record != null) {
				map.put(record.getDate().substring(11, 16), record);
			}
		}
		
		
		// 构建数值数组
		ArrayList<BarEntry> stepsBarEntries = new ArrayList<BarEntry>();
		ArrayList<BarEntry> sleepBarEntries = new ArrayList<BarEntry>();
		ArrayList<String> timeLabels = new ArrayList<String>();
		// For today only the slots up to now are drawn: at 14:37 that is 6 × 14 + 37 / 10 = 84 + 3
		// = 87 bars, the last one labelled 14:20. Any earlier day gets all 144.
		if(UDateFormat.isSameDay(date)) {
			String[] timeSplit = UDateFormat.systemTimeMillis2Date("HH:mm").split(":");
			String time1 = timeSplit[0];
			String time2 = timeSplit[1];
			int hour = 6 * Integer.valueOf(time1);
			pointCount = hour + Integer.valueOf(time2)/10;
		} else {
			pointCount = 144;
		}
		for(int i=0; i<pointCount; ++i) {
			// Slot i is hour i / 6 and minute (i % 6) × 10, so i = 51 looks up "08:30". A slot
			// with no record gets a zero-height bar in both series.
			Record record = map.get(String.format("%02d:%d0", i/6, i%6));
			if(record == null) {
				stepsBarEntries.add(new BarEntry(0, i));
				sleepBarEntries.add(new BarEntry(0, i));
			} else {
				stepsBarEntries.add(new BarEntry(record.getSteps(), i));
				// A sleep bar is either full or empty: height 100 when the record's mode is 1,
				// otherwise 0.
				sleepBarEntries.add(new BarEntry((record.getMode() == 1)?100:0, i));
			}
		}
		
		// 时间标签
		timeLabels = buildTimeLabels();
		
		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		// Only the series for the requested type goes into the chart, and only that page's summary
		// texts are rewritten.
		if(type == 0) {
			BarDataSet stepsDataSet = new BarDataSet(stepsBarEntries, getString(R.string.stats_type_step));
			stepsDataSet.setBarSpacePercent(20f);
			stepsDataSet.setColor(ColorTemplate.VORDIPLOM_COLORS[3]);
			stepsDataSet.setBarShadowColor(Color.rgb(203, 203, 203));
			dataSets.add(stepsDataSet);
			
			// 计算总步数、距离、卡路里、完成比例
			int sumSteps = 0;
			if(recordDao != null) {
				// The total comes from a separate DAO sum, not from the bars built above.
				sumSteps = recordDao.sumSteps(date);
			}
			// Distance is stride × steps and is shown divided by 100000 to two places: with stride
			// 70 and 10000 steps it is 700000, shown as 7.0. Calories are weight × distance × 0.78
			// / 100000, so a weight of 60 gives 327.6, which the cast cuts to 327.
			double sumDistance = getUser().getStride() * sumSteps;
			int sumCalorie = (int) (getUser().getWeight() * sumDistance * 0.78 / 100000);
			stepsSumText.setText(getString(R.string.steps_daysum, sumSteps));
			stepsDistanceText.setText(getString(R.string.steps_distance, UOpLangUtil.round(sumDistance/100000, 2)));
			stepsCalorieText.setText(getString(R.string.steps_calorie, String.valueOf(sumCalorie)));
			stepsGoalText.setText(UOpLangUtil.formatPercent(sumSteps, getGoal().getSteps()));
		} else if(type == 1) {
			BarDataSet sleepDataSet = new BarDataSet(sleepBarEntries, getString(R.string.stats_type_sleep));
			sleepDataSet.setBarSpacePercent(20f);
			sleepDataSet.setColor(ColorTemplate.VORDIPLOM_COLORS[1]);
			sleepDataSet.setBarShadowColor(Color.rgb(244, 117, 117));
			dataSets.add(sleepDataSet);
			
			
			// light sleep and deep sleep
			String address2 = getPrefs().getString("address", "");
			if(!"".equals(address2)) {
				recordDao = RecordDao.getInstance(activity, address2);
			}
			int deep = -1, shallow = -1, awake = -1;
			// With no DAO this array stays all zeros, so every duration and the percent show zero.
			int[] sleepStats = new int[4];
			if(recordDao != null) {
				// The sleep_mode preference, true when unset, chooses between the automatic and
				// the manual sleep statistics.
				boolean auto = getPrefs().getBoolean("sleep_mode", true);
				if(auto) {
					sleepStats = recordDao.getAutoSleepStats(date);
				} else {
					sleepStats = recordDao.getManualSleepStats(date);
				}
			}
			// The array holds the total, deep, light and wake-up counts in that order. Sleep is
			// counted in ten-minute slots, so total / 6 is whole hours: 45 slots give 7 hours,
			// measured against the sleep goal.
			int total = sleepStats[0];
			deep = sleepStats[1];
			shallow = sleepStats[2];
			awake = sleepStats[3];
			
			String suggest = UOpLangUtil.formatPercent(total/6, getGoal().getSleepTime());
			deepSleepText.setText(getString(R.string.sleep_deep, formatDuration(deep)));
			lightSleepText.setText(getString(R.string.sleep_light, formatDuration(shallow)));
			morningSleepText.setText(getString(R.string.sleep_morning, formatDuration(awake)));
			stillSleepText.setText(suggest);
		}
		
		
		return new BarData(timeLabels, dataSets);
	}

	/**
	 * Each label uses the same "HH:m0" pattern as the slot lookup, one per bar, so pointCount must
	 * already have been set by buildChart.
	 */
	private ArrayList<String> buildTimeLabels() {
		ArrayList<String> labels = new ArrayList<String>();
		for(int i=0; i<pointCount; ++i) {
			labels.add(String.format("%02d:%d0", i/6, i%6));
		}
		return labels;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_stats_date_prev:
			date = UDateFormat.getSpecifiedDayBefore(date);
			dateText.setText(date);
			refreshList(mode);
			break;
		case R.id.btn_stats_date_next:
			// A day gap of zero between the shown date and now means the shown day is today, so
			// the click is ignored and the date never moves past today.
			if(UDateFormat.getGapCount(UDateFormat.string2Date(date, UDateFormat.DATE), new Date()) == 0)
				return;
			date = UDateFormat.getSpecifiedDayAfter(date, UDateFormat.DATE);
			dateText.setText(date);
			refreshList(mode);
			break;

		default:
			break;
		}
	}
	
	private BroadcastReceiver syncReceiver = new RecordSyncReceiver(this);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept when the view is re-created, but all the bindings below and
		// the shown date are redone, so coming back to this fragment resets it to today.
		if(contentView == null) {
			contentView = inflater.inflate(R.layout.fragment_record_new, container, false);
		}
		
		// 日期栏
		prevDayButton = (TextView) contentView.findViewById(R.id.btn_stats_date_prev);
		nextDayButton = (TextView) contentView.findViewById(R.id.btn_stats_date_next);
		dateText = (TextView) contentView.findViewById(R.id.text_stats_date);
		prevDayButton.setOnClickListener(this);
		nextDayButton.setOnClickListener(this);
		date = UDateFormat.systemTimeMillis2Date(UDateFormat.DATE);
		dateText.setText(date);
		
		// 图表标题
		titleText = (TextView) contentView.findViewById(R.id.text_stats_chart_title);
		
		// 图表切页
		indicatorLayout = (LinearLayout) contentView.findViewById(R.id.layout_indicator);
		pageFlipper = (ViewFlipper) contentView.findViewById(R.id.view_flipper_chart);
		stepsPage = contentView.findViewById(R.id.stats_steps_page);
		sleepPage = contentView.findViewById(R.id.stats_sleep_page);
		
		// 统计数值
		stepsSumText = (TextView) stepsPage.findViewById(R.id.text_steps_sum);
		stepsDistanceText = (TextView) stepsPage.findViewById(R.id.text_steps_distance);
		stepsCalorieText = (TextView) stepsPage.findViewById(R.id.text_steps_calorie);
		stepsGoalText = (TextView) stepsPage.findViewById(R.id.text_step_mete);
		// Both pages use the same layout ids, so each lookup is scoped to its own page; the sleep
		// page reuses the steps slots for deep, light and wake-up time and the goal percent.
		deepSleepText = (TextView) sleepPage.findViewById(R.id.text_steps_sum);
		lightSleepText = (TextView) sleepPage.findViewById(R.id.text_steps_distance);
		morningSleepText = (TextView) sleepPage.findViewById(R.id.text_steps_calorie);
		stillSleepText = (TextView) sleepPage.findViewById(R.id.text_step_mete);
		
		// Placeholders until the first chart is built; after that, only buildChart writes these
		// texts.
		deepSleepText.setText(getString(R.string.sleep_deep, 0));
		lightSleepText.setText(getString(R.string.sleep_light, 0));
		morningSleepText.setText(getString(R.string.sleep_morning, 0));
		stillSleepText.setText("0%");
		stepsSumText.setText(getString(R.string.steps_daysum, 0));
		stepsDistanceText.setText(getString(R.string.steps_distance, 0));
		stepsCalorieText.setText(getString(R.string.steps_calorie, 0));
		stepsGoalText.setText("0%");
		
		stepsListView = (ListView) stepsPage.findViewById(R.id.stats_list_view);
		sleepListView = (ListView) sleepPage.findViewById(R.id.stats_list_view);
		
		// Adds one indicator per flipper page. The first one starts filled and is the current
		// indicator. Ids start at 128. A reused contentView drops the dots of its last view first.
		indicatorLayout.removeAllViews();
		for(int i=0; i<pageFlipper.getChildCount(); ++i) {
			ImageView indicatorView = new ImageView(activity);
			indicatorView.setId(i+128);
			indicatorView.setPadding(5, 5, 5, 5);
			
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			indicatorView.setLayoutParams(params);
			if(i == 0) {
				indicatorView.setImageResource(R.drawable.stats_indicator_filled);
				currentIndicator = indicatorView;
			} else {
				indicatorView.setImageResource(R.drawable.stats_indicator);
			}
			indicatorLayout.addView(indicatorView);
		}
		
		pageFlipper.setOnTouchListener(touchListener);
		// The chart lists would take a swipe across them for themselves, so they get it too.
		stepsListView.setOnTouchListener(touchListener);
		sleepListView.setOnTouchListener(touchListener);
		
		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.weband.android.ble.UPDATE_RECORD");
		filter.addAction("com.weband.android.ble.SYNC");
		getActivity().registerReceiver(syncReceiver, filter);
		
		// The first drawing is always the steps chart, whatever mode holds.
		refreshList(0);
		return contentView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(syncReceiver);
	}
}
