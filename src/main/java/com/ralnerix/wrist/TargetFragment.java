/*
 * Shows progress toward the daily goals for steps, distance, calories and sleep on a chosen day,
 * as percentages and progress bars. onCreateView picks the RecordDao for the stored band address,
 * sets the day to today, binds the views, sets each bar's maximum from the goal and the user
 * profile, draws the day with updateDisplay and registers an update receiver. The day buttons move
 * the date and call updateDisplay again. Distance and calories are derived from steps using the
 * user's stride and weight.
 */
package com.ralnerix.wrist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnerix.wrist.dao.RecordDao;
import com.bramevia.uuttools.UDateFormat;
import com.bramevia.uuttools.UOpLangUtil;

import java.util.Date;

/**
 * 目标
 */
public class TargetFragment extends BaseFragment implements OnClickListener {
	
	private MainActivity activity;
	private View rootView;
	private TextView prevDayButton;
	private TextView nextDayButton;
	private TextView dateText;
	private TextView stepsTargetText;
	private TextView stepsTargetRateText;
	private TextView distanceText;
	private TextView calorieText;
	private TextView sleepTargetText;
	private TextView sleepText;
	private ProgressBar stepsProgress;
	private ProgressBar distanceProgress;
	private ProgressBar calorieProgress;
	private ProgressBar sleepProgress;
	private RecordDao recordDao;
	
	String date;
	
	/**
	 * For today, steps come from the saved steps preference, falling back to the activity's live
	 * count; past days are summed from the DAO. Sleep is the total from the automatic or the
	 * manual statistics, as chosen by sleep_mode.
	 */
	void updateDisplay(String date) {
		int steps = 0;
		int sleep = 0;
		int hours = 0;
		String sleepText = getString(R.string.record_sleep_text, 0, 0);
		
		// Without a DAO, steps and sleep stay zero and the sleep text shows zero hours and zero
		// minutes.
		if(recordDao != null) {
			if(UDateFormat.isSameDay(date)) {
				steps = getPrefs().getInt("steps", activity.getSteps());
			} else {
				steps = recordDao.sumSteps(date);
			}
			
			boolean auto = getPrefs().getBoolean("sleep_mode", true);
			if(auto) {
				int[] sleepStats = recordDao.getAutoSleepStats(date);
				sleep = sleepStats[0];
			} else {
				int[] sleepStats = recordDao.getManualSleepStats(date);
				sleep = sleepStats[0];
			}
			
			// Sleep is counted in ten-minute slots: 45 slots give 45 / 6 = 7 hours and 45 % 6 = 3,
			// shown as 30 minutes.
			hours = sleep / 6;
			int minute = sleep % 6;
			sleepText = getString(R.string.record_sleep_text, hours, minute*10);
		}
		
		// Integer arithmetic. With stride 70 and a goal of 8000 steps, the distance target is
		// 560000 and its bar maximum 5600. With weight 60, the calorie target is 60 × 560000 ×
		// 0.78 / 100000 = 262.08, cut to 262.
		int distance = getUser().getStride() * steps;
		int distanceTarget = getGoal().getSteps() * getUser().getStride();
		int calorie = (int)(getUser().getWeight() * distance * 0.78 / 100000);
		int calorieTarget = (int)(getUser().getWeight() * distanceTarget * 0.78 / 100000);
		
		String stepTargetRate = UOpLangUtil.formatPercent(steps, getGoal().getSteps());
		// Distance is compared in hundredths, the same scale as the distance bar set in
		// onCreateView.
		String distanceRate = UOpLangUtil.formatPercent(distance/100, distanceTarget/100);
		String calorieRate = UOpLangUtil.formatPercent(calorie, calorieTarget);
		
		stepsTargetRateText.setText(getString(R.string.record_current_target, stepTargetRate));
		distanceText.setText(getString(R.string.record_current_target, distanceRate));
		calorieText.setText(getString(R.string.record_current_target, calorieRate));
		this.sleepText.setText(sleepText);
		// The bars take raw values against the maximums set in onCreateView, so a value over its
		// goal just shows a full bar.
		stepsProgress.setProgress(steps);
		distanceProgress.setProgress(distance/100);
		calorieProgress.setProgress(calorie);
		sleepProgress.setProgress(sleep);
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
			updateDisplay(date);
			break;
		case R.id.btn_stats_date_next:
			// A day gap of zero from now means the shown day is today, so the click is ignored.
			if(UDateFormat.getGapCount(UDateFormat.string2Date(date, UDateFormat.DATE), new Date()) == 0)
				return;
			date = UDateFormat.getSpecifiedDayAfter(date, UDateFormat.DATE);
			dateText.setText(date);
			updateDisplay(date);
			break;
		}
	}
	
	private BroadcastReceiver updateReceiver = new TargetSyncReceiver(this);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(rootView == null)
			rootView = inflater.inflate(R.layout.fragment_target, container, false);
		
		// init db
		String address = getPrefs().getString("address", "");
		// The DAO is looked up only here; with no stored address no new one is made, and if none
		// was made before, updateDisplay shows zeros.
		if(!"".equals(address)) {
			recordDao = RecordDao.getInstance(activity, address);
		}
		
		// 现在
		date = UDateFormat.systemTimeMillis2Date(UDateFormat.DATE);
		
		// 日期栏
		prevDayButton = (TextView) rootView.findViewById(R.id.btn_stats_date_prev);
		nextDayButton = (TextView) rootView.findViewById(R.id.btn_stats_date_next);
		dateText = (TextView) rootView.findViewById(R.id.text_stats_date);
		dateText.setText(date);
		prevDayButton.setOnClickListener(this);
		nextDayButton.setOnClickListener(this);
		
		// 步数
		stepsTargetText = (TextView) rootView.findViewById(R.id.text_steps_target);
		stepsTargetRateText = (TextView) rootView.findViewById(R.id.text_steps_target_rate);
		stepsProgress = (ProgressBar) rootView.findViewById(R.id.progress_steps);
		
		// 距离
		distanceText = (TextView) rootView.findViewById(R.id.sports_distance_text);
		distanceProgress = (ProgressBar) rootView.findViewById(R.id.progress_distance);
		
		// 热量
		calorieText = (TextView) rootView.findViewById(R.id.calorie_expenditure_text);
		calorieProgress = (ProgressBar) rootView.findViewById(R.id.progress_calorie);
		
		// 睡眠
		sleepTargetText = (TextView) rootView.findViewById(R.id.sleep_target_text);
		sleepText = (TextView) rootView.findViewById(R.id.text_sleep);
		sleepProgress = (ProgressBar) rootView.findViewById(R.id.progress_sleep);
		
		stepsTargetText.setText(getString(R.string.steps_target, getGoal().getSteps()));
		sleepTargetText.setText(getString(R.string.sleep_target, getGoal().getSleepTime()));
		int distanceTarget = getGoal().getSteps() * getUser().getStride();
		int calorieTarget = (int)(getUser().getWeight() * distanceTarget * 0.78 / 100000);
		stepsProgress.setMax(getGoal().getSteps());
		distanceProgress.setMax(distanceTarget/100);
		calorieProgress.setMax(calorieTarget);
		// The sleep bar's maximum is the goal in hours times six, counted in the same ten-minute
		// slots the DAO returns.
		sleepProgress.setMax(getGoal().getSleepTime()*6);
		
		updateDisplay(date);
		
		// Registered on each view creation and removed in onDestroy.
		getActivity().registerReceiver(updateReceiver, new IntentFilter("com.weband.android.ble.UPDATE_GOAL_RECORD"));
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(updateReceiver);
	}
	
}
