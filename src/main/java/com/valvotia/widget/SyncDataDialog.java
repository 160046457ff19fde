/*
 * Dialog with the default theme that inflates the sync prompt layout in onCreate and fills its
 * title and button text from string resources; the button closes it through
 * SyncDataDismissListener.
 */
package com.valvotia.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SyncDataDialog extends Dialog
{
    private Button actionButton;
    private TextView messageView;
    private TextView titleView;
    private View.OnClickListener actionListener = new SyncDataDismissListener(
            this);

    public SyncDataDialog(Context context)
    {
        super(context);
        Log.e("SyncDataDialog", "SyncDataDialog.1");
    }



    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e("SyncDataDialog", "SyncDataDialog.onCreate");
        setContentView(R.layout.syncdata_prompt);
        // These views exist only after setContentView, so they are looked up here rather than in
        // the constructor.
        this.titleView = ((TextView) findViewById(R.id.prompt_title));
        this.messageView = ((TextView) findViewById(R.id.prompt_message));
        this.actionButton = ((Button) findViewById(R.id.prompt_dismiss));
        this.actionButton.setOnClickListener(this.actionListener);
        this.actionButton.setText(R.string.syncdata_prompt_ok);
        this.titleView.setText(R.string.syncdata_prompt_sync);
    }
}
