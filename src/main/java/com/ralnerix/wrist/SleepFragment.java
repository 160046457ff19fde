/*
 * Sleep settings screen with a check box for automatic sleep detection, start and end times picked
 * in 24-hour dialogs, and a help toast. The stored times and mode are read from preferences when
 * the view is created. The changes are handled by the picker and check box listeners, which are
 * separate classes given this fragment.
 */
package com.ralnerix.wrist;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class SleepFragment extends BaseFragment implements OnClickListener {
	
	private View rootView;
	
	private CheckBox sleepModeCheck;
	TextView sleepStartText;
	TextView sleepEndText;
	
	private Button helpButton;
	
	// 格式化为 HH:mm
	static String formatTime(int hour, int minute) {
		DecimalFormat format = new DecimalFormat("00");
		String hourText = format.format(hour);
		String minuteText = format.format(minute);
		return hourText + ":" + minuteText;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.help_button:
			Toast.makeText(getActivity(), getActivity().getString(R.string.sleep_mode_tip), Toast.LENGTH_LONG).show();
			break;
		case R.id.sleep_start:
			// The pickers open at a fixed 22:00 and 07:00, not at the times currently shown.
			TimePickerDialog sleepStartDialog = new TimePickerDialog(getActivity(), new SleepStartTimeListener(SleepFragment.this), 22, 0, true);
			sleepStartDialog.show();
			break;
		case R.id.sleep_end:
			TimePickerDialog sleepEndDialog = new TimePickerDialog(getActivity(), new SleepEndTimeListener(SleepFragment.this), 7, 0, true);
			sleepEndDialog.show();
			break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_sleep, container, false);
		}
		
		sleepModeCheck = (CheckBox) rootView.findViewById(R.id.sleep_mode);
		sleepStartText = (TextView) rootView.findViewById(R.id.sleep_start);
		sleepEndText = (TextView) rootView.findViewById(R.id.sleep_end);
		helpButton = (Button) rootView.findViewById(R.id.help_button);
		
		// Unset times show as 22:00 and 08:00.
		sleepStartText.setText(getPrefs().getString("start_sleep", "22:00"));
		sleepEndText.setText(getPrefs().getString("end_sleep", "08:00"));
		
		sleepStartText.setOnClickListener(this);
		sleepEndText.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		
		boolean auto = getPrefs().getBoolean("sleep_mode", true);
		sleepModeCheck.setChecked(auto);
		// 自动模式下不可手动设置时间
		if(auto) {
			// Only the disabled state is set here; when auto mode is off, the views keep the state
			// they already have.
			sleepStartText.setClickable(false);
			sleepEndText.setClickable(false);
			sleepStartText.setBackgroundResource(R.drawable.col_edit_bg_disable);
			sleepEndText.setBackgroundResource(R.drawable.col_edit_bg_disable);
		}
		// The listener is attached after setChecked, so restoring the saved mode does not fire it.
		sleepModeCheck.setOnCheckedChangeListener(new SleepModeListener(SleepFragment.this));
		
		return rootView;
	}
}
