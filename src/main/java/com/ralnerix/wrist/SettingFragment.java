/*
 * Settings screen that opens other screens through MainActivity, saves four switch options to
 * preferences and shows when the stored band last synced. onCreateView binds the items, shows the
 * last sync time, attaches the listeners, restores the switches from preferences and registers a
 * sync receiver, which onDestroyView removes. Tapping a row flips its check box. Every check
 * change goes through onCheckedChanged, which commits the preference and, for anti-lose only,
 * queues a command to the band through BandService.
 */
package com.ralnerix.wrist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ble.core.BleManager;
import com.valvotia.widget.ClearDataDialog;
import com.ralnerix.wrist.dao.LastSyncDao;
import com.bramevia.uuttools.UDateFormat;

public class SettingFragment extends BaseFragment implements OnClickListener, OnCheckedChangeListener {
	
	/**
	 * Set in onAttach; the cast means this fragment can only be attached to a MainActivity.
	 */
	MainActivity activity;
	private View rootView;
	private TextView userInfoItem;
	private TextView deviceItem;
	private TextView aboutItem;
	private TextView helpItem;
	private TextView feedbackItem;
	private TextView goalItem;
	private TextView findBandItem;
	TextView lastSyncText;
	private TextView clearDataItem;
	private LinearLayout syncItem;
	private Button exitButton;
	private LinearLayout antiLoseRow;
	private LinearLayout phoneSmsRow;
	private LinearLayout weatherRow;
	private LinearLayout syncRow;
	private CheckBox antiLoseCheck;
	private CheckBox phoneSmsCheck;
	private CheckBox weatherCheck;
	private CheckBox syncCheck;
	
	int syncTotal = 0;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each case commits straight away, so the value is saved before any band command is
		// queued.
		Editor editor = getPrefs().edit();
		switch(buttonView.getId()) {
		case R.id.antilose_checkbox:
			editor.putBoolean("antilose", isChecked).commit();
			if(isChecked) {
				BandService.enqueueCommand("F4 01 01");
			} else {
				BandService.enqueueCommand("F4 01 00");
			}
			break;
		case R.id.phone_sms_checkbox:
			editor.putBoolean("phone_sms", isChecked).commit();
			break;
		case R.id.weather_checkbox:
			editor.putBoolean("weather", isChecked).commit();
			break;
		case R.id.sync_checkbox:
			editor.putBoolean("sync", isChecked).commit();
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.item_device:
			activity.showFragment(5);
			break;
		case R.id.item_about:
			BandService.enqueueCommand("F3 01 01 00 00 00 00 00 00");
			break;
		case R.id.mysync:
			activity.toggleBand();
			break;
		case R.id.item_sync:
			// While a sync is running, the clear-data dialog is refused and a short toast is shown
			// instead.
			if(activity.bandService.isSyncing()) {
				Toast.makeText(getActivity(), getString(R.string.syncing_tip), Toast.LENGTH_SHORT)
					.show();
				return;
			}
			ClearDataDialog clearDataDialog = new ClearDataDialog(getActivity());
			// The dialog is shown only when the host activity is not finishing.
			if(!getActivity().isFinishing() && !clearDataDialog.isShowing()) {
				clearDataDialog.show();
			}
			break;
		case R.id.item_user_info:
			activity.showFragment(1);
			break;
		case R.id.item_help:
			activity.showFragment(8);
			break;
		case R.id.item_feedback:
			activity.showFragment(9);
			break;
		case R.id.anti_lose_row:
			// The rows only flip their check box; the flip triggers onCheckedChanged, which does
			// the saving.
			antiLoseCheck.setChecked(!antiLoseCheck.isChecked());
			break;
		case R.id.phone_sms_row:
			phoneSmsCheck.setChecked(!phoneSmsCheck.isChecked());
			break;
		case R.id.weather_row:
			weatherCheck.setChecked(!weatherCheck.isChecked());
			break;
		case R.id.sync_row:
			syncCheck.setChecked(!syncCheck.isChecked());
			break;
		case R.id.item_goal:
			activity.showFragment(7);
			break;
		case R.id.btn_exit:
			// Exit disconnects and closes the shared BLE manager and clears its static instance,
			// sends the user to the home screen and then ends the process.
			if(BleManager.instance != null) {
				BleManager.instance.disconnect();
				BleManager.instance.close();
				BleManager.instance = null;
			}
			Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
			break;
		}
	}
	
	private BroadcastReceiver syncReceiver = new SettingSyncReceiver(this);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		}
		
		deviceItem = (TextView) rootView.findViewById(R.id.item_device);
		aboutItem = (TextView) rootView.findViewById(R.id.item_about);
		lastSyncText = (TextView) rootView.findViewById(R.id.text_last_sync);
		clearDataItem = (TextView) rootView.findViewById(R.id.item_sync);
		syncItem = (LinearLayout) rootView.findViewById(R.id.mysync);
		userInfoItem = (TextView) rootView.findViewById(R.id.item_user_info);
		helpItem = (TextView) rootView.findViewById(R.id.item_help);
		feedbackItem = (TextView) rootView.findViewById(R.id.item_feedback);
		findBandItem  = (TextView) rootView.findViewById(R.id.item_find_band);
		goalItem  = (TextView) rootView.findViewById(R.id.item_goal);
		
		antiLoseRow = (LinearLayout) rootView.findViewById(R.id.anti_lose_row);
		phoneSmsRow = (LinearLayout) rootView.findViewById(R.id.phone_sms_row);
		weatherRow = (LinearLayout) rootView.findViewById(R.id.weather_row);
		syncRow = (LinearLayout) rootView.findViewById(R.id.sync_row);
		antiLoseCheck = (CheckBox) rootView.findViewById(R.id.antilose_checkbox);
		phoneSmsCheck = (CheckBox) rootView.findViewById(R.id.phone_sms_checkbox);
		weatherCheck = (CheckBox) rootView.findViewById(R.id.weather_checkbox);
		syncCheck = (CheckBox) rootView.findViewById(R.id.sync_checkbox);
		
		exitButton = (Button) rootView.findViewById(R.id.btn_exit);
		exitButton.setOnClickListener(this);
		
		// The address may be absent, giving null. The last sync date is formatted as yy/MM/dd
		// HH:mm:ss, and a null or empty result shows the unknown text instead.
		String device_addr = getPrefs().getString("address", null);
		LastSyncDao lastSyncDao = new LastSyncDao(activity);
		String lastSyncTime = lastSyncDao.getLastSyncDateByAddress(device_addr);
		String time = UDateFormat.format(lastSyncTime, "yy/MM/dd HH:mm:ss");
		if(time==null||"".equals(time)) {
			time = getString(R.string.last_sync_unknow);
		}
		lastSyncText.setText(time);
		
		deviceItem.setOnClickListener(this);
		aboutItem.setOnClickListener(this);
		clearDataItem.setOnClickListener(this);
		syncItem.setOnClickListener(this);
		userInfoItem.setOnClickListener(this);
		helpItem.setOnClickListener(this);
		feedbackItem.setOnClickListener(this);
		findBandItem.setOnClickListener(this);
		goalItem.setOnClickListener(this);
		antiLoseRow.setOnClickListener(this);
		phoneSmsRow.setOnClickListener(this);
		weatherRow.setOnClickListener(this);
		syncRow.setOnClickListener(this);
		// The listeners are attached before the saved values are applied. So when a saved value
		// differs from a box's current state, onCheckedChanged fires, commits the value again and,
		// for anti-lose, queues its command.
		antiLoseCheck.setOnCheckedChangeListener(this);
		phoneSmsCheck.setOnCheckedChangeListener(this);
		weatherCheck.setOnCheckedChangeListener(this);
		syncCheck.setOnCheckedChangeListener(this);
		// When unset, phone and SMS default to on and the other three to off.
		antiLoseCheck.setChecked(getPrefs().getBoolean("antilose", false));
		phoneSmsCheck.setChecked(getPrefs().getBoolean("phone_sms", true));
		weatherCheck.setChecked(getPrefs().getBoolean("weather", false));
		syncCheck.setChecked(getPrefs().getBoolean("sync", false));
		
		// Only the sync action is registered for this screen.
		IntentFilter updateGoalAndRecordFilter = new IntentFilter("com.weband.android.ble.SYNC");
		getActivity().registerReceiver(syncReceiver, updateGoalAndRecordFilter);
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		// Removes the receiver before the view is torn down, pairing it with the registration made
		// in each onCreateView.
		getActivity().unregisterReceiver(syncReceiver);
		super.onDestroyView();
	}
}
