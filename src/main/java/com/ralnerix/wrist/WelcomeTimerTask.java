/*
 * Starts MainActivity when the timer fires, then finishes the welcome screen so it leaves the back
 * stack.
 */
package com.ralnerix.wrist;

import android.content.Intent;

import java.util.TimerTask;

final class WelcomeTimerTask extends TimerTask {
    final WelcomeActivity activity;

    WelcomeTimerTask(WelcomeActivity welcomeActivity) {
        this.activity = welcomeActivity;
    }

    public final void run() {
        Intent intent = new Intent(this.activity, MainActivity.class);
        this.activity.startActivity(intent);
        this.activity.finish();
    }

}
