/*
 * Band status page showing connection state, signal, battery, steps and today's sleep.
 * onCreateView registers a BandStateReceiver for BLE and app broadcasts, and onDestroyView
 * unregisters it. The package-visible TextView fields and the static show helpers, which take the
 * fragment as an argument, let code outside this class update the views. Those helpers work only
 * after onCreateView has filled the fields. Tapping the connect button or the battery icon toggles
 * the BLE connection.
 */
package com.ralnerix.wrist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ble.core.BleManager;
import com.ralnerix.wrist.dao.RecordDao;
import com.bramevia.uuttools.UDateFormat;

/**
 * 手环信息页
 */
public class BandFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    TextView connectionStatus;
    private TextView connectButton;
    MainActivity activity;
    TextView batteryIcon;
    TextView percentText;
    TextView calorieText;
    TextView stepsText;
    TextView distanceText;
    TextView sleepText;
    TextView deepSleepText;
    TextView lightSleepText;
    TextView morningText;
    TextView afternoonText;
    TextView eveningText;
    TextView statusText;
    int steps;

    int syncTotal = 0;

    /**
     * Created once per fragment, so the same instance is registered in onCreateView and
     * unregistered in onDestroyView.
     */
    private BroadcastReceiver mBroadcastReceiver = new BandStateReceiver(this);

    /**
     * Shows the signal strength derived from the RSSI value.
     */
    static void showSignal(BandFragment fragment, int rssi) {
        // Icon bands are -65 and above, -75 and above, -95 and above, and below that; zero,
        // positive values and -123 get the empty icon.
        int icon = rssi < 0 && rssi != -123
                ? rssi >= -65 ? R.drawable.ic_signal_4
                : rssi >= -75 ? R.drawable.ic_signal_3 : rssi >= -95 ? R.drawable.ic_signal_2 : rssi < -95 ? R.drawable.ic_signal_1 : R.drawable.ic_signal_0 : R.drawable.ic_signal_0;
        // Zero is treated as no reading: the text resets to 0% and the battery icon drops to its
        // lowest image.
        if (rssi == 0) {
            fragment.percentText.setText("0%");
            fragment.percentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_signal_0, 0, 0, 0);
            fragment.batteryIcon.setBackgroundResource(R.drawable.bat6);
        } else {
            // Maps -110 to 0% and -40 to 100%, clamped at both ends. For example, -75 gives 35 /
            // 70 = 0.5, shown as 50% with the third signal icon.
            float ratio = (rssi + 110) / 70.0F;
            float percent = ratio >= 1.0 ? 1.0F : ratio < 0 ? 0 : ratio;
            fragment.percentText.setText(String.valueOf((int) (percent * 100.0F)) + "%");
            fragment.percentText.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        }
    }

    /**
     * Shows the battery level given as a hex string.
     */
    static void showBattery(BandFragment fragment, String level) {
        if (level != null) {
            // The level is hex, so 5A is 90 and picks bat1; 0 or below picks bat6, and a non-hex
            // string throws NumberFormatException.
            int battery = Integer.parseInt(level, 16);
            if (battery >= 90) {
                fragment.batteryIcon.setBackgroundResource(R.drawable.bat1);
            } else if (battery < 90 && battery > 70) {
                fragment.batteryIcon.setBackgroundResource(R.drawable.bat2);
            } else if (battery <= 70 && battery > 50) {
                fragment.batteryIcon.setBackgroundResource(R.drawable.bat3);
            } else if (battery <= 50 && battery > 40) {
                fragment.batteryIcon.setBackgroundResource(R.drawable.bat4);
            } else if (battery <= 40 && battery > 0) {
                fragment.batteryIcon.setBackgroundResource(R.drawable.bat5);
            } else {
                fragment.batteryIcon.setBackgroundResource(R.drawable.bat6);
            }
        }
    }

    /**
     * Shows today's sleep data of the bound device.
     */
    static void showSleepData(BandFragment fragment) {
        // An empty address means no bound device, so nothing is updated.
        String address = fragment.getPrefs().getString("address", "");
        if (!"".equals(address)) {
            RecordDao dao = RecordDao.getInstance(fragment.getActivity(), address);
            String date = UDateFormat.systemTimeMillis2Date(UDateFormat.DATE);
            int[] sleepData;
            // The sleep_mode preference, true by default, selects automatic rather than manual
            // sleep statistics for today's date.
            if (fragment.getPrefs().getBoolean("sleep_mode", true)) {
                sleepData = dao.getAutoSleepStats(date);
            } else {
                sleepData = dao.getManualSleepStats(UDateFormat.systemTimeMillis2Date(UDateFormat.DATE));
            }
            // The total is counted in 10-minute units
            int total = sleepData[0];
            // Example: a total of 45 is 450 minutes and shows as 7.30; minutes are not
            // zero-padded, so a total of 6 shows as 1.0.
            int hours = total * 10 / 60;
            int minutes = total * 10 % 60;
            String morningValue = fragment.formatDuration(sleepData[1]);
            String afternoonValue = fragment.formatDuration(sleepData[2]);
            String eveningValue = fragment.formatDuration(sleepData[3]);
            // The hours.minutes value goes into distanceText, and elements 1 to 3 fill the
            // morning, afternoon and evening labels.
            fragment.distanceText.setText(hours + "." + minutes);
            fragment.morningText.setText(fragment.getString(R.string.text_morning_data) + "\n" + morningValue);
            fragment.afternoonText.setText(fragment.getString(R.string.text_afternoon_data) + "\n" + afternoonValue);
            fragment.eveningText.setText(fragment.getString(R.string.text_evening_data) + "\n" + eveningValue);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be a MainActivity, or the cast throws ClassCastException.
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connection_btn:
            case R.id.texttobattery:
                // If there is no BleManager instance, the tap does nothing.
                if (BleManager.instance != null) {
                    BleManager.instance.toggleConnection();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and then reused, but the receiver is registered on every call,
        // so each call relies on onDestroyView to unregister it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_band, container, false);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.uutlib.ble.REMOTE_RSSI");
        intentFilter.addAction("com.uutlib.ble.BAT");
        intentFilter.addAction("com.uutlib.ble.DEVICE_CONNECTED");
        intentFilter.addAction("com.uutlib.ble.DEVICE_DISCONNECTED");
        intentFilter.addAction("com.weband.android.ble.CUR_STEPS");
        intentFilter.addAction("com.weband.android.UI.GOAL");
        intentFilter.addAction("com.weband.android.ble.RESTARTBT");
        intentFilter.addAction("com.weband.android.CLEAR_ALL_DATA");
        intentFilter.addAction("com.weband.android.ble.SYNC");
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);

        percentText = (TextView) rootView.findViewById(R.id.textviewpercent);
        batteryIcon = (TextView) rootView.findViewById(R.id.texttobattery);
        batteryIcon.setOnClickListener(this);
        connectButton = (TextView) rootView.findViewById(R.id.connection_btn);
        connectButton.setOnClickListener(this);

        connectionStatus = (TextView) rootView.findViewById(R.id.connection_status_text);
        // The initial text reflects the connection state at the moment the view is created.
        if (BleManager.instance != null && BleManager.instance.isConnected()) {
            connectionStatus.setText(R.string.connected_linkstate);
        } else {
            connectionStatus.setText(R.string.disconnected_linkstate);
        }
        statusText = (TextView) rootView.findViewById(R.id.textviewcommstate);
        distanceText = (TextView) rootView.findViewById(R.id.textviewmileage);
        distanceText.setText("0.0");
        calorieText = (TextView) rootView.findViewById(R.id.textviewcaloriesvalue);
        calorieText.setText("0");
        stepsText = (TextView) rootView.findViewById(R.id.steps_value);
        // The steps label starts from the stored goal.
        stepsText.setText(getString(R.string.text_steps_value, getGoal().getSteps()));
        sleepText = (TextView) rootView.findViewById(R.id.texttotalsleep);
        sleepText.setText(String.format(getString(R.string.text_total_sleep), 0));
        deepSleepText = (TextView) rootView.findViewById(R.id.textdeepsleep);
        deepSleepText.setText(String.format(getString(R.string.text_deep_sleep), 0));
        lightSleepText = (TextView) rootView.findViewById(R.id.textlightsleep);
        lightSleepText.setText(String.format(getString(R.string.text_light_sleep), 0));

        morningText = (TextView) rootView.findViewById(R.id.textviewmorningdata);
        afternoonText = (TextView) rootView.findViewById(R.id.textviewafternoondata);
        eveningText = (TextView) rootView.findViewById(R.id.textviewnightdata);
        // A single zero-duration string is shared by all three period labels.
        String sleepValue = getString(R.string.text_sleep_value, 0, 0);
        // This local String shadows the sleepText field, so from here on the name means the label
        // text, not the total-sleep TextView.
        String sleepText = getString(R.string.text_morning_data);
        morningText.setText(sleepText + "\n" + sleepValue);
        sleepText = getString(R.string.text_afternoon_data);
        afternoonText.setText(sleepText + "\n" + sleepValue);
        sleepText = getString(R.string.text_evening_data);

        eveningText.setText(sleepText + "\n" + sleepValue);
        eveningText.setOnClickListener(new DialNumberListener(this));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Balances the registration made in onCreateView; without it the receiver would stay
        // registered with the activity.
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

}
