/*
 * Edits the daily step and sleep goals and shows distance and calorie estimates for the step goal.
 * onCreateView fills the fields from the current goal and attaches a GoalTextWatcher per field:
 * 100000 for steps, 23 for sleep. Save stores the goal as row 1, sets it as current and broadcasts
 * it.
 */
package com.ralnerix.wrist;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.ralnerix.wrist.entity.Goal;
import com.bramevia.uuttools.UOpLangUtil;

import java.sql.SQLException;

public class TargetSettingFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private EditText stepsEdit;
    private TextView distanceText;
    private TextView caloriesText;
    private EditText sleepEdit;
    private Button saveButton;
    private Dao<Goal, Integer> goalDao;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root is kept across view recreations, so the layout is inflated only once
        // per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_target_setting, container, false);
        }
        goalDao = getDataHelper().getGoalDao();
        stepsEdit = (EditText) rootView.findViewById(R.id.stepEdit);
        distanceText = (TextView) rootView.findViewById(R.id.distanceText);
        caloriesText = (TextView) rootView.findViewById(R.id.calorisText);
        sleepEdit = (EditText) rootView.findViewById(R.id.sleepEdit);
        saveButton = (Button) rootView.findViewById(R.id.saveBtn);
        saveButton.setOnClickListener(this);
        stepsEdit.setText(getGoal().getSteps() + "");
        // The estimates are computed once for the stored goal; after that the steps watcher
        // updates them as the user types.
        refreshEstimates(getGoal().getSteps());
        sleepEdit.setText(getGoal().getSleepTime() + "");
        addLimitWatcher(stepsEdit, 100000);
        addLimitWatcher(sleepEdit, 23);
        return rootView;
    }

    private void addLimitWatcher(EditText target, int max) {
        GoalTextWatcher goalTextWatcher = new GoalTextWatcher(this, max, target);
        target.addTextChangedListener(goalTextWatcher);
    }

    /**
     * Refresh the distance and calories estimates.
     *
     * @param steps number of steps
     */
    final void refreshEstimates(int steps) {
        // For example, a stride of 45, 8000 steps and weight 60 give a distance of 360000 / 100 =
        // 3600 and calories of 360000 × 60 × 6.53 / 100000 / 9 ≈ 156.7, shown rounded to 0 places.
        float stepDistanceCm = getUser().getStride() * steps;
        String distance = UOpLangUtil.round(getUser().getStride() * steps / 100, 0);
        String calories = UOpLangUtil.round(
                stepDistanceCm * getUser().getWeight() * 6.53 / 100000 / 9, 0);
        distanceText.setText(distance);
        caloriesText.setText(calories);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveBtn:
                try {
                    // An empty or non-numeric field throws NumberFormatException here, before
                    // anything is stored.
                    final int steps = Integer.valueOf(stepsEdit.getText() + "");
                    final int sleeps = Integer.valueOf(sleepEdit.getText() + "");
                    // The fixed id 1 makes createOrUpdate overwrite the single goal row, the same
                    // row the user screen reads for its step goal.
                    final Goal goal = new Goal(1, steps, sleeps);
                    goalDao.createOrUpdate(goal);
                    setGoal(goal);
                    // The band screen's receiver takes this broadcast and updates its steps text.
                    Intent intent = new Intent("com.weband.android.UI.GOAL");
                    intent.putExtra("value", goal);
                    getActivity().sendBroadcast(intent);
                    Toast.makeText(getActivity(), getString(R.string.msg_goal_setting_save_ok),
                            Toast.LENGTH_SHORT).show();
                } catch (SQLException | NumberFormatException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getString(R.string.msg_goal_setting_save_failed),
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
