package com.ralnerix.wrist;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.bramevia.uuttools.UVersionUtil;

import java.util.Timer;

/**
 * The welcome page, showing the version name for a short while before a timer task runs.
 */
public class WelcomeActivity extends Activity {

    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        versionText = (TextView) findViewById(R.id.versionText);
        UVersionUtil uvu = new UVersionUtil(this);
        // The version name is shown with a leading "v".
        versionText.setText("v" + uvu.getVersionName());
        // After 1500 ms, WelcomeTimerTask runs on the Timer's own thread. A new Timer is created
        // on every onCreate.
        new Timer().schedule(new WelcomeTimerTask(this), 1500);
    }
}
