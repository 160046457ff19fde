/*
 * Edits the user's profile and sends it to the band. onCreateView loads the user stored for the
 * saved "address" and the step goal of goal row 1, using defaults when they are missing, then
 * fills the fields and registers a SyncCompleteReceiver for SYNC_USER. When the band is connected,
 * the sync button saves the user, enqueues the personal-data command three times and starts an
 * 8-second SyncTimerTask. The receiver sets synced, cancels that timer and updates the dialog.
 * BirthDateListener writes birthYear, birthMonth, birthDay and the birthday text, which the date
 * dialog and the sync read back.
 */
package com.ralnerix.wrist;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ble.core.BleManager;
import com.j256.ormlite.dao.Dao;
import com.valvotia.widget.WeBandDialog;
import com.ralnerix.utils.CommandBuilder;
import com.ralnerix.wrist.dao.UserDao;
import com.ralnerix.wrist.entity.Goal;
import com.ralnerix.wrist.entity.User;

import java.sql.SQLException;
import java.util.Timer;

public class UserFragment extends BaseFragment implements View.OnClickListener {

    /**
     * These bounds are only used in the invalid-value toast.
     */
    private final int maxValue = 230;
    private final int minValue = 10;
    private View rootView;
    WeBandDialog syncDialog;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    TextView birthdayText;
    private EditText heightEdit;
    private EditText weightEdit;
    private EditText strideEdit;
    private EditText runStrideEdit;
    private TextView unitText;
    private Button syncButton;
    private Button secondaryButton;

    /**
     * These defaults fill a new User when none is stored; stepGoal is replaced by goal row 1's
     * steps when that row exists.
     */
    private int stepGoal = 8000;
    private int height = 172;
    private int weight = 60;
    private int stride = 45;
    private int runStride = 60;
    private UserDao userDao;
    /**
     * 1 maps to the male radio and 0 to the female radio, both when loading and when syncing.
     */
    private int gender = 1;
    private int unit = 1;
    private User user;
    private Dao<Goal, Integer> goalDao;
    /**
     * Reset to false at each sync start and set to true by SyncCompleteReceiver.
     */
    boolean synced = false;
    private MainActivity mainActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = (MainActivity) activity;
    }

    private void addFieldWatcher(EditText target) {
        AmountTextWatcher textWatcher = new AmountTextWatcher(this, target);
        target.addTextChangedListener(textWatcher);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is reused, but the lookups, watchers and receiver registration below run
        // on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user, container, false);
        }
        userDao = new UserDao(mainActivity);
        goalDao = getDataHelper().getGoalDao();
        syncButton = (Button) rootView.findViewById(R.id.syncBtn);
        secondaryButton = (Button) rootView.findViewById(R.id.cancelBtn);
        syncButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
        maleRadio = (RadioButton) rootView.findViewById(R.id.maleRadio);
        femaleRadio = (RadioButton) rootView.findViewById(R.id.femaleRadio);
        birthdayText = (TextView) rootView.findViewById(R.id.birthdayText);
        heightEdit = (EditText) rootView.findViewById(R.id.heightEdit);
        weightEdit = (EditText) rootView.findViewById(R.id.weightEdit);
        strideEdit = (EditText) rootView.findViewById(R.id.strideEdit);
        runStrideEdit = (EditText) rootView.findViewById(R.id.runStrideEdit);

        addFieldWatcher(heightEdit);
        addFieldWatcher(runStrideEdit);
        addFieldWatcher(strideEdit);
        addFieldWatcher(weightEdit);
        unitText = (TextView) rootView.findViewById(R.id.unitText);

        birthdayText.setOnClickListener(this);
        unitText.setOnClickListener(this);

        // address is null when no device has been saved, and it is used as it is for the lookup
        // and the new User.
        String address = getPrefs().getString("address", null);
        try {
            user = userDao.getUserByAddress(address);
            // A missing goal row leaves stepGoal at its 8000 default; a SQLException is only
            // printed, and the user stays null.
            Goal goal = goalDao.queryForId(1);
            if (goal != null) {
                stepGoal = goal.getSteps();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (user != null) {
            if (user.getGender() == 1) {
                maleRadio.setChecked(true);
            } else if (user.getGender() == 0) {
                femaleRadio.setChecked(true);
            }
        } else {
            // The birth date field holds a yyyy-MM-dd date, which is split below.
            user = new User(gender, height, weight, stride, runStride, "1980-01-01", unit, address);
        }
        // For example, "1980-01-01" gives birthYear 1980, birthMonth 1 and birthDay 1; the month
        // is kept 1-based.
        String[] birthday = user.getAge().split("-");
        birthYear = Integer.valueOf(birthday[0]);
        birthMonth = Integer.valueOf(birthday[1]);
        birthDay = Integer.valueOf(birthday[2]);
        birthdayText.setText(user.getAge());
        heightEdit.setText(user.getHeight() + "");
        weightEdit.setText(user.getWeight() + "");
        strideEdit.setText(user.getStride() + "");
        runStrideEdit.setText(user.getRunStride() + "");
        unitText.setText(user.getUnint() + "");
        // Paired with the unregister in onDestroyView, so each created view registers once.
        getActivity().registerReceiver(syncReceiver, new IntentFilter("com.weband.android.ble.SYNC_USER"));
        syncDialog = new WeBandDialog(getActivity(), (byte) 0);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.birthdayText:
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, birthYear,
                        birthMonth - 1, birthDay);
                dialog.setTitle(R.string.title_birthday);
                dialog.show();
                break;
            case R.id.syncBtn:
                if (BleManager.instance != null && BleManager.instance.isConnected()) {
                    if (!getActivity().isFinishing() && syncDialog != null && !syncDialog.isShowing()) {
                        syncDialog.show();
                    }
                    syncDialog.resetTitle();
                    syncDialog.setMessageAndButton(R.string.msg_syncing, android.R.string.cancel, this.getResources().getColor(R.color.light_blue));
                    // If neither radio is checked, gender keeps its previous value.
                    if (femaleRadio.isChecked()) {
                        gender = 0;
                    } else if (maleRadio.isChecked()) {
                        gender = 1;
                    }
                    // This is the yyyy-MM-dd text written by BirthDateListener or loaded from the
                    // stored user.
                    final String birthday = birthdayText.getText().toString();
                    try {
                        height = Integer.valueOf(heightEdit.getText() + "");
                        weight = Integer.valueOf(weightEdit.getText() + "");
                        stride = Integer.valueOf(strideEdit.getText() + "");
                        runStride = Integer.valueOf(runStrideEdit.getText() + "");
                    } catch (NumberFormatException e) {
                        // an emptied field: nothing is saved or sent
                        syncDialog.dismiss();
                        Toast.makeText(getActivity(), getString(R.string.msg_set_valid_value, minValue, maxValue), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The new User takes the form values, the current unit and the saved device
                    // address.
                    String deviceAddress = getPrefs().getString("address", null);
                    user = new User(1, gender, height, weight, stride, runStride, birthday, unit, deviceAddress);
                    userDao.saveUser(user);
                    // Send to band
                    final String command = CommandBuilder.buildPersonalDataCommand(user, stepGoal);
                    BandService.enqueueCommand(command);
                    BandService.enqueueCommand(command);
                    BandService.enqueueCommand(command);
                    // Any earlier timer is cancelled before synced is reset, so an older task
                    // cannot fire during this attempt.
                    cancelSyncTimer();
                    synced = false;
                    syncTimer = new Timer();
                    // If no SYNC_USER broadcast cancels it within 8000 ms, SyncTimerTask runs.
                    syncTimer.schedule(new SyncTimerTask(this), 8000);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.msg_bl_not_connected), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Timer.cancel drops the scheduled task, and nulling the field makes later calls do nothing.
     */
    final void cancelSyncTimer() {
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
        }
    }

    /**
     * Set from the stored birth date in onCreateView and updated by BirthDateListener.
     */
    int birthYear;
    int birthMonth;
    int birthDay;
    private Timer syncTimer;

    /**
     * Field initializers run at construction, so the listener and the receiver exist before
     * onCreateView uses them.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new BirthDateListener(this);

    private BroadcastReceiver syncReceiver = new SyncCompleteReceiver(this);

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This undoes the registration made in onCreateView.
        getActivity().unregisterReceiver(syncReceiver);
    }


}
