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
            int parseInt = 0;
            try {
            	// Parsing failures are swallowed so that non-numeric input never throws out of the
            	// watcher.
            	parseInt = Integer.parseInt(editable.toString());
			} catch (NumberFormatException e) {
			}
            // Values above 230 are clamped back to 230; text that does not parse as an int falls
            // through as 0 and is left untouched.
            if (parseInt > 230) {
                this.amountView.setText(String.valueOf(230));
            }
        }
    }

    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Only checks once the change starts past index 1; this parse is not guarded and throws on
        // non-numeric text.
        if (i > 1) {
            int parseInt = Integer.parseInt(charSequence.toString());
            if (parseInt > 230) {
                this.amountView.setText(String.valueOf(230));
            }
        }
    }

}
