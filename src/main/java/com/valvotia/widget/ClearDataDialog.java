/*
 * Styled confirmation dialog that inflates its layout in onCreate and wires two buttons:
 * prompt_dismiss only closes it, while the other runs ClearDataClickListener, which erases records
 * and then dismisses.
 */
package com.valvotia.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public final class ClearDataDialog extends Dialog {
    private Button dismissButton;
    private Button clearButton;
    private View.OnClickListener dismissListener = new ClearDataDismissListener(
            this);
    /**
     * Both listeners are created during field initialization, before the constructor sets context;
     * this works because they read dialog.context only when clicked.
     */
    private View.OnClickListener clearListener = new ClearDataClickListener(
            this);
    /**
     * Package-private so the click listener can reach it.
     */
    Context context;
    private int layoutId;

    public ClearDataDialog(Context context) {
        super(context, R.style.WeBandDialog);
        this.context = context;
        this.layoutId = R.layout.cleardata_prompt;
    }

    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(this.layoutId);
        // Despite its id, clear_cancel runs the data clearing.
        this.dismissButton = ((Button) findViewById(R.id.prompt_dismiss));
        this.dismissButton.setOnClickListener(this.dismissListener);
        this.clearButton = ((Button) findViewById(R.id.clear_cancel));
        this.clearButton.setOnClickListener(this.clearListener);
    }
}
