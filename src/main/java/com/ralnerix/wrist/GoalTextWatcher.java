/*
 * Shows a toast when the number typed into one of TargetSettingFragment's goal fields exceeds the
 * max given at construction. For the steps field it also passes the typed value to
 * refreshEstimates, so the distance and calorie figures follow the typing. min is fixed at 0 and
 * only appears in the message.
 */
package com.ralnerix.wrist;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Text watcher for fragment.
 *
 */
final class GoalTextWatcher implements TextWatcher {
    /**
     * Edit text for fragment
     */
    private final EditText editText;
    /**
     * Minimum value definition.
     */
    private final int min;
    /**
     * Maximum value definition.
     */
    private final int max;
    /**
     * Mainstay fragment
     */
    final TargetSettingFragment fragment;

    /**
     * Initialize target watcher.
     *
     * @param fragment
     */
    GoalTextWatcher(TargetSettingFragment fragment, int max, EditText editText) {
        this.fragment = fragment;
        this.min = 0;
        this.max = max;
        this.editText = editText;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        if (s != null && (!s.equals(""))) {
            int value = 0;
            try {
                // Empty or non-numeric text leaves value at 0, which never goes over max.
                value = Integer.parseInt(s.toString());
            } catch (NumberFormatException e) {
            }
            if (value > max) {
                Toast.makeText(fragment.getActivity(),
                        fragment.getString(R.string.msg_set_valid_value, min, max),
                        Toast.LENGTH_SHORT).show();
            }
            // Only the steps field drives the estimates; other fields, such as sleep with max 23,
            // only get the range check.
            if (editText.getId() == R.id.stepEdit) {
                fragment.refreshEstimates(value);
            }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int length) {
        // The check runs only for changes starting at index 2 or later, so such an edit can show a
        // toast here as well as in afterTextChanged.
        if (start > 1) {
            int value = 0;
            try {
                value = Integer.parseInt(s.toString());
            } catch (NumberFormatException e) {
            }
            if (value > max) {
                Toast.makeText(fragment.getActivity(),
                        fragment.getString(R.string.msg_set_valid_value, min, max),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
