/*
 * General prompt dialog. onCreate inflates the prompt layout and keeps its title, message and
 * button views, which the public setters then rewrite. Those fields are assigned only in onCreate,
 * so the setters must run after the dialog is created, for example after show(). Earlier calls
 * throw NullPointerException.
 */
package com.valvotia.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class WeBandDialog extends Dialog
{
    private Button actionButton;
    private TextView messageView;
    private TextView titleView;
    private View.OnClickListener actionListener = new DismissClickListener(
            this);

    public WeBandDialog(Context context)
    {
        super(context);
    }

    public WeBandDialog(Context context, byte styleFlag)
    {
        // Applies the dialog style resource as the theme instead of the context's default dialog
        // theme.
        super(context, R.style.WeBandDialog);
    }

    public final void resetTitle()
    {
        this.titleView.setText(R.string.weband_prompt_line1);
    }

    public final void setMessageAndButton(int messageRes, int buttonTextRes,
                                          int messageColor)
    {
        this.messageView.setText(messageRes);
        // Zero means keep the current text color, so a fully transparent color cannot be set
        // through this method; any other ARGB value, such as Color.RED, is applied.
        if (messageColor != 0)
            this.messageView.setTextColor(messageColor);
        this.actionButton.setText(buttonTextRes);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weband_prompt);
        this.titleView = ((TextView) findViewById(R.id.prompt_title));
        this.messageView = ((TextView) findViewById(R.id.prompt_message));
        this.actionButton = ((Button) findViewById(R.id.prompt_dismiss));
        this.actionButton.setOnClickListener(this.actionListener);
    }
}
