/*
 * Caps a numeric text field at 230: after each edit the text is parsed and, if it exceeds 230,
 * replaced with "230". Both the change and after-change callbacks apply the same cap.
 */
package com.ralnerix.wrist;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class AmountTextWatcher implements TextWatcher {
    private final EditText amountView;
    final UserFragment fragment;

    AmountTextWatcher(UserFragment userFragment, EditText editText) {
        this.fragment = userFragment;
        this.amountView = editText;
    }

    public final void afterTextChanged(Editable editable) {
        if (editable != null && !editable.equals("")) {
            int value = 0;
            // Text that does not parse as an int leaves value at 0, so it is not clamped.
            try {
            	value = Integer.parseInt(editable.toString());
			} catch (NumberFormatException e) {
			}
            // Typing "250" becomes "230"; the setText fires this watcher again, and 230 does not
            // exceed the cap, so the recursion stops there.
            if (value > 230) {
                this.amountView.setText(String.valueOf(230));
            }
        }
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs only when the edit starts at the third character or later.
        if (start > 1) {
            int value = Integer.parseInt(s.toString());
            if (value > 230) {
                this.amountView.setText(String.valueOf(230));
            }
        }
    }

}
