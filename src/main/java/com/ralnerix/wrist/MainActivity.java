/*
 * Main screen of the wristband app, with a custom title bar and a radio tab bar that swaps
 * fragments inside R.id.content. showFragment resets the title bar, then applies the settings for
 * the chosen index, then reuses a cached fragment or creates and caches a new one. onCreate checks
 * the Android version and then Bluetooth and BLE support, and binds BandService only when every
 * check passes; a disabled adapter defers binding to onActivityResult. Steps are persisted in
 * shared preferences, and a sync receiver lives from onCreate to onDestroy.
 */
package com.ralnerix.wrist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import com.ble.core.BleManager;

public class MainActivity extends Activity implements RadioGroup.OnCheckedChangeListener {
	private FragmentManager fragmentManager;
	/**
	 * Holds fragments keyed by showFragment's index; onCreate seeds index 0 with the first
	 * BandFragment, so returning to tab 0 reuses it instead of adding a second one.
	 */
	private SparseArray<Fragment> fragmentCache = new SparseArray<Fragment>();
	private Fragment currentFragment = null;
	private TextView titleView;
	private TextView iconView;
	private TextView subtitleView;
	/**
	 * Read by bindBandService so a bound service is not bound again, and cleared by onDestroy
	 * after unbinding.
	 */
	boolean bound = false;

	private RadioButton bandRadio, targetRadio, recordRadio, settingRadio;	

	private ServiceConnection bandConnection = new MainServiceConnection(this);
	
	/**
	 * Static so other classes can read these flags without a reference to the activity;
	 * activityVisible turns true in onResume and false in onStop.
	 */
	public static boolean cameraShown = false;
	public static boolean activityVisible = true;
		
	public BandService bandService;
	
	private SharedPreferences.Editor prefsEditor;
	SharedPreferences prefs;	
	private int steps;

	int pendingCount = 0;
	
	private void bindBandService() {
		if (!bound) {
			Intent bandIntent = new Intent(MainActivity.this,BandService.class);
			bindService(bandIntent, bandConnection, BIND_AUTO_CREATE);
		}
	}

	public final int getSteps() {
		return steps;
	}

	/**
	 * Writes the value under the key "steps" with a synchronous commit; prefsEditor is created in
	 * onCreate, so this needs onCreate to have run.
	 */
	public final void setSteps(int steps) {
		this.steps = steps;
		
		prefsEditor.putInt("steps", steps);
		prefsEditor.commit();
	}

	/**
	 * The syncing flag is set before startSync, so a second tap while a sync runs gets the
	 * "syncing" toast rather than starting another sync.
	 */
	public final void toggleBand() {
		if (BleManager.instance == null || !BleManager.instance.isConnected()) {
			Toast.makeText(MainActivity.this, getString(R.string.toast_no_device),
					Toast.LENGTH_SHORT).show();
		} else if (!bandService.isSyncing()) {
			bandService.setSyncing(true);
			bandService.startSync();
		} else {
			Toast.makeText(MainActivity.this, getString(R.string.toast_syncing),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	int currentTab;

	/**
	 * The title bar is first reset to defaults (icon hidden, share drawable, empty subtitle), then
	 * the switch overrides it per index; for example, index 4 drops the drawable and shows the
	 * setting title as the subtitle.
	 */
	public final void showFragment(int index) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		currentTab = index;
		
		// Hiding rather than removing keeps the previous fragment and its state in the manager, so
		// a cached fragment can simply be shown again.
		if (currentFragment != null)
			transaction.hide(currentFragment);
		
		iconView.setVisibility(View.GONE);
		subtitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.share, 0);
		
		subtitleView.setText("");
		
		switch (index) {
		case 0:
			titleView.setText(R.string.fragment_title_band);
			break;

		case 1:
			iconView.setVisibility(View.VISIBLE);
			titleView.setText(R.string.fragment_title_user);
			break;
		
		case 3:
			titleView.setText(R.string.fragment_title_setting);
			break;
		
		case 4:
			subtitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			subtitleView.setText(R.string.fragment_title_setting);
			
			titleView.setText(R.string.fragment_title_target_setting);
			break;
		
		case 5:
			iconView.setVisibility(View.VISIBLE);
			titleView.setText(R.string.fragment_title_my_device);
			break;
			
		case 6:
			titleView.setText(R.string.fragment_title_record);
			subtitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.share_small, 0);			
			break;
		
		case 7:
			iconView.setVisibility(View.VISIBLE);
			titleView.setText(R.string.fragment_title_about);
			break;
		case 8:
			iconView.setVisibility(View.VISIBLE);
			titleView.setText(R.string.fragment_title_target_setting2);
			break;
		case 9:
			iconView.setVisibility(View.VISIBLE);
			titleView.setText(R.string.fragment_title_sleep);
			break;
		}
		// On a cache miss the fragment is created, added to the container and stored under
		// currentTab, which equals index here.
		currentFragment = fragmentCache.get(index);
		if (currentFragment == null) {
			switch (index) {
			case 0:
				currentFragment = new BandFragment();
				break;

			case 1:
				currentFragment = new UserFragment();
				break;
			
			case 3:
				currentFragment = new SettingFragment();
				break;
			
			case 4:
				currentFragment = new TargetFragment();
				break;

			case 5:
				currentFragment = new BleDeviceFragment();
				break;
				
			case 6:
				currentFragment = new RecordFragment();
				break;
			
			case 7:
				currentFragment = new AboutFragment();
				break;
			case 8:
				currentFragment = new TargetSettingFragment();
				break;
			case 9:
				currentFragment = new SleepFragment();
				break;	
			}
			transaction.add(R.id.content, currentFragment);
			
			if (index != 4 || index != 6)
				fragmentCache.put(currentTab, currentFragment);
		}
		transaction.show(currentFragment);
		// Allows a tab switch even after the activity state has been saved; the change may then be
		// lost if the activity is restored.
		transaction.commitAllowingStateLoss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the enable-Bluetooth request in onCreate; any other request code
		// is ignored.
		super.onActivityResult(requestCode, resultCode, data);

		// 1 is the request code used for enabling Bluetooth
		if (requestCode == 1) {
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				bindBandService();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radio0:
			this.showFragment(0);
			break;

		case R.id.radio1:
			this.showFragment(4);
			
			Intent upgradeRecord = new Intent("com.weband.android.ble.UPDATE_GOAL_RECORD");
    		sendBroadcast(upgradeRecord);
			
			break;

		case R.id.radio2:
			this.showFragment(6);
			
			Intent upgradeRecord2 = new Intent("com.weband.android.ble.UPDATE_RECORD");
			sendBroadcast(upgradeRecord2);
			
			break;

		case R.id.radio3:
			this.showFragment(3);
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature has to be requested before setContentView, and its title_bar
		// layout can be set only after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_main);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);

		bandRadio = (RadioButton) findViewById(R.id.radio0);
		targetRadio = (RadioButton) findViewById(R.id.radio1);
		recordRadio = (RadioButton) findViewById(R.id.radio2);
		settingRadio = (RadioButton) findViewById(R.id.radio3);
		
		// check Android 4.3
		boolean androidCheckDone = true;
		
		// BLE APIs first appear in Android 4.3 (API 18); on older versions the dialog's OK button
		// goes to ExitDialogListener, and all Bluetooth checks and binding are skipped, while the
		// tabs below are still set up.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.dialog_warning_title).setMessage(
					R.string.dialog_android_version_is_old);
			
			builder.setPositiveButton(android.R.string.ok,
					new ExitDialogListener(this));

			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			
			dialog.show();
			
			androidCheckDone = false;
		}
		
		if (androidCheckDone) {
			
			boolean ready = true;
			
			// check ble
			final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
	        final BluetoothAdapter adapter = manager.getAdapter();
	        
			// The checks run in order (no adapter, no BLE feature, adapter disabled), and the
			// first one that fails stops binding; for a disabled adapter, binding happens later in
			// onActivityResult if the user enables Bluetooth.
			if (adapter == null) {
				Toast.makeText(this,
						"Bluetooth not supported.",
						Toast.LENGTH_SHORT).show();
				ready = false;
			} else if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				Toast.makeText(this,
						"BLE is not supported",
						Toast.LENGTH_SHORT).show();
				ready = false;
			} else if (!adapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 1);
				ready = false;
			}
	
			if (ready)
				bindBandService();
		}
		
		RadioGroup mainTabBar = (RadioGroup) findViewById(R.id.maintabbar);
		mainTabBar.setOnCheckedChangeListener(this);

		iconView = (TextView) findViewById(R.id.buttonLeft);
		iconView.setOnClickListener(new MenuClickListener(this));

		titleView = (TextView) findViewById(R.id.textTitle);

		fragmentManager = getFragmentManager();

		titleView.setText(R.string.fragment_title_band);
		
		currentTab = 0;
		
		// The first fragment is added directly, not through showFragment, so currentFragment,
		// currentTab and the cache are set here by hand to match.
		BandFragment firstFragment = new BandFragment();
		currentFragment = firstFragment;
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.content, firstFragment);
		transaction.commit();
		fragmentCache.append(0, firstFragment);
		
		subtitleView = (TextView) findViewById(R.id.textSubTitle);
		subtitleView.setOnClickListener(new ShareClickListener(this));
		
		// preferences
		prefs = getSharedPreferences("com.weband.android_preferences.xml", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		// listen for sync broadcasts
		IntentFilter paging_filter = new IntentFilter("com.weband.android.ble.SYNC");
	    
		// Paired with unregisterReceiver in onDestroy, so the receiver is registered exactly once
		// per activity instance.
		registerReceiver(this.syncReceiver, paging_filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unbind from the service
		if (bound) {
			this.unbindService(bandConnection);
			bound = false;
		}
		bound = false;
		
		unregisterReceiver(this.syncReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back launches the home screen and consumes the key, so the activity goes to the
		// background instead of finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			this.startActivity(home);

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		activityVisible = true;

		// Tab labels are set again on each resume, picking up the current string resources.
		bandRadio.setText(R.string.tab_band);
		targetRadio.setText(R.string.fragment_title_target_setting);
		recordRadio.setText(R.string.fragment_title_record);
		settingRadio.setText(R.string.fragment_title_setting);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		activityVisible = false;
	}
	
	// local handlers
	private BroadcastReceiver syncReceiver = new SyncProgressReceiver(this);
}
