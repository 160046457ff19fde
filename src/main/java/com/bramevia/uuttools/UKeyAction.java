package com.bramevia.uuttools;

import android.app.Instrumentation;

public class UKeyAction {

	/**
	 * One press (down, then up) of keyCode. Instrumentation must not send from the main
	 * thread, so it goes from a thread of its own.
	 */
	public static void actionKey(final int keyCode) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The call blocks until the event is delivered; only this thread waits for it.
				new Instrumentation().sendKeyDownUpSync(keyCode);
			}
		}).start();
	}
}
