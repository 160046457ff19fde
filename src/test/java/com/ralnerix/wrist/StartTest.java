package com.ralnerix.wrist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ble.core.BleManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralnerix.wrist.dao.DataHelper;
import com.ralnerix.wrist.dao.RecordDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** The start command (README): the launcher opens the main screen, saved as target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/** Drops what the process keeps from the last test: the Bluetooth manager, the databases, the queue. */
	public static void reset() {
		ReflectionHelpers.setStaticField(BleManager.class, "manager", null);
		ReflectionHelpers.setStaticField(DataHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(RecordDao.class, "instance", null);
		OpenHelperManager.setHelper(null);
		BleManager.instance = null;
		BleManager.currentDevice = null;
		BleManager.devices.clear();
		BandService.commandQueue.clear();
		BandService.running = false;
	}

	/** A phone with Bluetooth LE switched on, which runs BandService when it is bound. */
	static BandService phoneWithBle() {
		reset();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BandService service = Robolectric.setupService(BandService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BandService.class), service.onBind(null));
		return service;
	}

	/** Starts WelcomeActivity and lets its timer open MainActivity. */
	static ActivityController<MainActivity> start() throws InterruptedException {
		phoneWithBle();
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 50 && next == null; i++) {
			Thread.sleep(100);
			next = shadowOf(welcome).getNextStartedActivity();
		}
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next).setup();
	}

	@Test
	public void savesTheMainScreen() throws Exception {
		Activity main = start().get();
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
