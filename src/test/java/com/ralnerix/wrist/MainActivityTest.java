/*
 * Checks the app's start: WelcomeActivity's version text, MainActivity binding BandService, each
 * tab's title and visible screen, and the request to turn Bluetooth on. assertScreen clicks a tab,
 * drains the main looper so the fragment change is committed, then compares the title with the one
 * fragment left unhidden. The Bluetooth test builds MainActivity twice to follow both answers to
 * the enable request.
 */
package com.ralnerix.wrist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The first fragment that is not hidden, or null when all are hidden, in which case
	 * assertScreen fails on getClass.
	 */
	private static Fragment shown(Activity activity) {
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (!fragment.isHidden())
				return fragment;
		}
		return null;
	}

	private static void assertScreen(MainActivity main, int tab, String title, Class<?> screen) {
		main.findViewById(tab).performClick();
		// The click's fragment change is posted, so it only takes effect once the looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(title, ((TextView) main.findViewById(R.id.textTitle)).getText().toString());
		assertEquals(screen, shown(main).getClass());
	}

	@Test
	public void welcomeOpensMainAndEachTabShowsItsScreen() throws Exception {
		StartTest.phoneWithBle();
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals("v1.0", ((TextView) welcome.findViewById(R.id.versionText)).getText().toString());

		MainActivity main = StartTest.start().get();
		assertTrue(main.bound);
		assertNotNull(main.bandService);
		assertScreen(main, R.id.radio1, "Target", TargetFragment.class);
		assertScreen(main, R.id.radio2, "Record", RecordFragment.class);
		assertScreen(main, R.id.radio3, "Setting", SettingFragment.class);
		assertScreen(main, R.id.radio0, "Band", BandFragment.class);

		// the left title button of a sub-screen goes back to Setting
		main.showFragment(7);
		assertScreen(main, R.id.buttonLeft, "Setting", SettingFragment.class);
	}

	@Test
	public void bluetoothOffAsksToTurnItOnAndRefusingCloses() {
		StartTest.phoneWithBle();
		// Bluetooth is off before onCreate, so the activity asks to enable it instead of binding.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowActivity shadow = shadowOf(controller.get());
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertTrue(!controller.get().bound);

		// Answering OK, then draining the looper, lets the activity bind the service.
		shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().bound);

		controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadow = shadowOf(controller.get());
		// Refusing the request finishes the activity.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(controller.get().isFinishing());
	}
}
