/*
 * Keeps the band link in the background: it owns the BleManager, a bounded static command queue
 * and several java.util.Timer schedules that run helper task classes on their own threads.
 * onCreate has to run first, because it sets the static context and listener that getBleManager
 * uses to rebuild the manager after onDestroy nulls it. startSync stops the other periodic timers,
 * builds the sync command list from CommandParser and hands it to a CommandQueueTask every 100 ms.
 * saveSyncedRecords filters the records CommandParser has gathered and writes them to the band's
 * table. The package-level static helpers take the service as an argument so the separate task and
 * receiver classes can reach its fields.
 */
package com.ralnerix.wrist;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ble.core.BleManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralnerix.utils.CommandParser;
import com.ralnerix.wrist.dao.DataHelper;
import com.ralnerix.wrist.dao.LastSyncDao;
import com.ralnerix.wrist.dao.RecordDao;
import com.ralnerix.wrist.entity.Record;
import com.bramevia.uuttools.UDateFormat;
import com.bramevia.uuttools.UMusicPlayer;
import com.bramevia.uuttools.USoundUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;

 // Service running in background to exchange data with band

public class BandService extends Service {
    private final static String TAG = "BandService";
    /**
     * Handed to every client through onBind.
     */
    private BandBinder binder = new BandBinder(this);
    /**
     * startSync sets this to true; it is static so it can be read without a service instance.
     */
    public static boolean running = false;
    /**
     * Static so getBleManager can pass the same listener when it rebuilds the manager after
     * onDestroy.
     */
    private static BandHandler bleListener; 
    /**
     * Set in onCreate; until then getBleManager would pass null as the context.
     */
    static Context appContext;
    public static BleManager bleManager; 
	CommandParser commandParser;
    boolean syncStarted = false;
    boolean alarmPlayed;
	NotificationManager notificationManager; // notify to status bar
	NotificationCompat.Builder notificationBuilder;
	UMusicPlayer musicPlayer;
	SharedPreferences prefs;
	USoundUtil soundUtil;
	MainActivity mainActivity;
	
	private Timer pollTimer; 
	Timer syncTimer;
	Timer realtimeTimer; 
	private Timer stepTimer;
	private Timer recordTimer;
	Timer heartbeatTimer; 
	/**
	 * Shared by all code in the process and bounded to 10 entries; enqueueCommand checks the size
	 * first, because add on a full ArrayBlockingQueue throws IllegalStateException.
	 */
	static Queue<String> commandQueue = new ArrayBlockingQueue<String>(10);

	/**
	 * Sync commands still to send; startSync builds a new list only when this is null or empty, so
	 * an interrupted sync carries on with what is left.
	 */
	Queue<String> pendingQueue;
	/**
	 * Size of pendingQueue when it was built, broadcast as the progress total.
	 */
	int totalRecords;
	boolean recordSynced = false;
	boolean syncing = false; 
	private DataHelper dataHelper;

	private BroadcastReceiver smsCallReceiver = new PhoneStateReceiver(this); // receiver for incoming calls and messages 
	private BroadcastReceiver syncReceiver = new LinkStateReceiver(this);
	
	private void sendSyncBroadcast(int state, int progress) {
		Intent intent = new Intent("com.weband.android.ble.SYNC");
		intent.putExtra("state", state);
		intent.putExtra("progress", progress);
		this.sendBroadcast(intent);
	}

	static void broadcastSyncState(BandService service, int state, int progress) {
		service.sendSyncBroadcast(state, progress);
	}

	/**
	 * Uses notification id 1, so each call replaces the previous one; does nothing while no device
	 * is current.
	 */
	static void showDeviceNotification(BandService service, String ticker) {
		if (BleManager.currentDevice != null) {
			service.notificationBuilder.setContentTitle(BleManager.currentDevice.getName());
			service.notificationBuilder.setContentText(BleManager.currentDevice.getAddress());
			service.notificationBuilder.setTicker(ticker);
			service.notificationBuilder.setOngoing(false);
			Notification notification = service.notificationBuilder.build();
			service.notificationManager.notify(1, notification);
		}
	}

	// Filters the records read from the band and stores them in the band's record table
	static void saveSyncedRecords(BandService service, String address, String data) {
		// Records are buffered in pending and only move to accepted when a record dated not before
		// now closes the run.
		List<Record> records = service.commandParser.getRecords();
		if (records != null && records.size() != 0) {
			Date now = new Date();
			List<Record> pending = new ArrayList<Record>();
			List<Record> accepted = new ArrayList<Record>();
			for (Record record : records) {
				if (record.getMode() == 1 && record.getSteps() == 0) {
					pending.add(record);
					continue;
				}
				// Once six or more idle records are buffered, both the buffer and the current
				// record are dropped. For example, seven zero-step mode 1 records followed by an
				// active one store nothing, while two idle records and then an active one dated
				// not before now put all three into accepted.
				if (pending.size() >= 6) {
					pending.clear();
					continue;
				}
				if (!UDateFormat.isDateBefore(record.getDate(), now.toString())) {
					pending.add(record);
					accepted.addAll(pending);
					pending.clear();
				}
			}
			// Second pass over the accepted records: a run of up to five zero-step mode 0 records
			// is inserted with the record that closes it, and pending is cleared after every
			// non-idle record either way. The first pass's leftovers are not part of it.
			pending.clear();
			for (Record record : accepted) {
				if (record.getMode() == 0 && record.getSteps() == 0) {
					pending.add(record);
					continue;
				}
				if (pending.size() < 6) {
					if (UDateFormat.isDateBefore(record.getDate(), now.toString())) {
						continue;
					}
					pending.add(record);
					// Inserts go to the address saved in prefs through the activity context, while
					// the clean-up below uses the address argument.
					String savedAddress = service.prefs.getString("address", "");
					if (!"".equals(savedAddress)) {
						RecordDao.getInstance(service.mainActivity, savedAddress).insertMulti(pending);
					}
				}
				pending.clear();
			}
			// Last-sync time is saved before the table is rewritten.
			service.saveLastSync(address, data);
			if (!"".equals(address)) {
				RecordDao recordDao = RecordDao.getInstance(service, address);
				// Mode 11 rows become mode 1 first, so the following step cap of 80 applies to
				// them too.
				recordDao.execSql("update " + RecordDao.tableName + " set mode = 1 where mode =11");
				recordDao.execSql("update " + RecordDao.tableName + " set steps = 0 where mode=1 and steps>80");
			}
			// Empties the parser's list so the same records are not inserted again by a later
			// call.
			service.commandParser.getRecords().clear();
			return;
		}
		// With no records only the sync time is stored and syncing is cleared; the branch above
		// leaves syncing unchanged.
		service.saveLastSync(address, data);
		service.syncing = false;
	}

	public static void enqueueCommand(String command) {
		// Commands past the tenth are dropped without notice.
		if (commandQueue.size() != 10)
			commandQueue.add(command);
	}
	
	/**
	 * With no data the current date and time is stored. Otherwise the hour comes from characters
	 * 9–11 read as hex and the device weekday from characters 6–8 read as decimal, and the date is
	 * moved back by delta days. Example: device day 3 and phone weekday 5 give (7-3+5)%7 = 2, so
	 * "0E" at two days back becomes that date plus " 14:00:00". Equal days give 0, which becomes
	 * 7: a full week back.
	 */
	private void saveLastSync(String address, String string) {
        String time = UDateFormat.systemTimeMillis2Date(UDateFormat.DATETIME);
        if (string != null) {
            int hour = Integer.parseInt(string.substring(9, 11), 16);
            int deviceday = Integer.parseInt(string.substring(6, 8));
            int weekday = UDateFormat.weekdayFromDate(UDateFormat.systemTimeMillis2Date(UDateFormat.DATE));
            int delta = (7 - deviceday + weekday) % 7;
            if (delta == 0) {
                delta = 7;
            }
            DecimalFormat formatter = new DecimalFormat("00");
            String lastDate = UDateFormat.getSpecifiedDay(-delta, UDateFormat.DATE);
            time = (lastDate + " " + formatter.format(hour) + ":00:00");
        }
        LastSyncDao dao = new LastSyncDao(this);
        dao.saveLastSync(address, time);
    }

	/**
	 * One-shot task 5 s later; each call cancels the previous one, so only the latest timeout
	 * fires.
	 */
	static void startSyncTimeout(BandService service) {
		if (service.syncTimer != null) {
			service.syncTimer.cancel();
			service.syncTimer = null;
		}
		service.syncTimer = new Timer();
		service.syncTimer.schedule(new AlarmRingTask(service), 5000L);
	}
	
	public static BleManager getBleManager() {
        if (bleManager == null) {
            bleManager = BleManager.getInstance(appContext, bleListener, "bracelet");
        }

        return bleManager;
    }

	static void markSyncStarted(BandService service) {
		service.syncStarted = true;
	}

	/**
	 * First run after 200 ms, then once a second; any earlier realtime timer is stopped first.
	 */
	static void startRealtimeTimer(BandService service) {
		service.stopRealtimeTimer();
		service.realtimeTimer = new Timer();
		service.realtimeTimer.schedule(new ConnectionCheckTask(service), 200L, 1000L);
	}
	
	final void stopRealtimeTimer() {
		if (realtimeTimer != null) {
			realtimeTimer.cancel();
			realtimeTimer = null;
		}
	}

	static void startHeartbeatTimer(BandService service) {
		service.stopHeartbeatTimer();
		service.heartbeatTimer = new Timer();
		// First run after 5 s, then every 2 minutes.
		service.heartbeatTimer.schedule(new WatchdogTask(service), 5000L, 120000L);
	}

	final void stopStepTimer() {
		if (stepTimer != null) {
			stepTimer.cancel();
			stepTimer = null;
		}
	}

	final void stopRecordTimer() {
		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer = null;
		}
	}

	private void stopPollTimer() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
	}
	final void stopHeartbeatTimer() {
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
	}

	/**
	 * ORMLite counts each getHelper, so the single helper fetched here is released once in
	 * onDestroy.
	 */
	public final DataHelper getDataHelper() {
		if (dataHelper == null) {
			dataHelper = OpenHelperManager.getHelper(this, DataHelper.class);
		}

		return dataHelper;
	}

	public final void setSyncing(boolean syncing) {
		this.syncing = syncing;
	}

    public final void startStepReading() {
		Log.e(TAG, "启动读取当前步数定时器");
		stopStepTimer();
		stepTimer = new Timer();
		// Runs HeartbeatTask after 3 s, then every 5 s.
		stepTimer.schedule(new HeartbeatTask(this), 3000L, 5000L);
	}
	
	/**
	 * The heartbeat and sync-timeout timers are not stopped here; onDestroy stops the heartbeat
	 * separately.
	 */
	public final void stopAllTimers() {
		stopRealtimeTimer();
		stopStepTimer();
		stopPollTimer();
		stopRecordTimer();
	}
	
    public final void startPolling() {
		stopPollTimer();
		pollTimer = new Timer();
		// Checks every 50 ms, starting after 800 ms.
		pollTimer.schedule(new PendingCommandTask(this), 800L, 50L);
	}
	
	public final void startSync() {
		RecordDao recordDao = null;
		running = true;
		String address = prefs.getString("address", "");
		// With no saved address there is no DAO, so the method only logs, but running has already
		// been set to true.
		if (!"".equals(address)) {
			recordDao = RecordDao.getInstance(mainActivity, address);
		}

		if (recordDao == null) {
			Log.e(TAG, "recordDao is NULL!!!");
		} else {
			// Stops the heartbeat, poll, step and record timers so that none of them runs
			// alongside the sync task.
			stopHeartbeatTimer();
			stopPollTimer();
			stopStepTimer();
			stopRecordTimer();
			if (pendingQueue == null || pendingQueue.size() == 0) {
				this.pendingQueue = commandParser.buildSyncCommands();
				this.totalRecords = pendingQueue.size();
				sendSyncBroadcast(769, totalRecords);
			}
			if (recordTimer != null) {
				recordTimer.cancel();
				recordTimer = null;
			}
			recordTimer = new Timer();
			// Starts at once and repeats every 100 ms with the saved address.
			recordTimer.schedule(new CommandQueueTask(this, address), 0L, 100L);
		}
	}

	public final boolean isSyncing() {
		return syncing;
	}

	public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onCreate() {
    	super.onCreate();
        
    	// Set before the manager is built so that later rebuilds in getBleManager have a context.
    	appContext = this;
        this.notificationManager = (NotificationManager)this
				.getSystemService(Context.NOTIFICATION_SERVICE);
        this.soundUtil = new USoundUtil(this);
        this.musicPlayer = new UMusicPlayer(this, Uri.parse("android.resource://com.weband.android/" + R.raw.mic));
        bleListener = new BandHandler(this);
        bleManager = BleManager.getInstance(this, bleListener, "bracelet");
        
        IntentFilter syncIntentFilter = new IntentFilter();
        syncIntentFilter.addAction("com.weband.android.ble.FUNS");
        syncIntentFilter.addAction("com.uutlib.ble.DEVICE_CONNECTED");
		syncIntentFilter.addAction("com.uutlib.ble.ACTION_DISCOVERED");
		syncIntentFilter.addAction("com.uutlib.ble.DEVICE_DISCONNECTED");
		syncIntentFilter.addAction("com.uutlib.ble.ACTION_DESCRIPTORWRITE_COMPLETE");
		
		registerReceiver(syncReceiver, syncIntentFilter);
		
		this.notificationBuilder = new NotificationCompat.Builder(this);
		Drawable icon = getResources().getDrawable(R.drawable.ic_launcher);
		Bitmap largeIcon = ((BitmapDrawable) icon).getBitmap();
		this.notificationBuilder.setLargeIcon(largeIcon);
		this.notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		Intent launchIntent = new Intent();
		launchIntent.setClassName("com.weband.android", "com.ralnerix.wrist.MainActivity");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(contentIntent);
		// The same preferences file is read by the fragments and the camera screen.
		prefs = getSharedPreferences("com.weband.android_preferences.xml", MODE_PRIVATE);
		if(!prefs.getBoolean("antilose", false)) enqueueCommand("F4 01 00");
        // phone_sms defaults to true; when it is false the receiver is never registered, which is
        // why onDestroy catches the unregister failure.
        if (prefs.getBoolean("phone_sms", true)) {
			IntentFilter callIntentFilter = new IntentFilter();
			callIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
			callIntentFilter.addAction("android.intent.action.PHONE_STATE");
			registerReceiver(smsCallReceiver, callIntentFilter);
		}
		
		
    }
    public void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(syncReceiver);
    	try {
    		unregisterReceiver(smsCallReceiver);
    	} catch (IllegalArgumentException e) {
    		// only registered when phone/SMS alerts are enabled
    	}
		// Clears the shared static device state and nulls the manager, so the next getBleManager
		// call builds a fresh one.
		BleManager.currentDevice = null;
		if (BleManager.devices != null) {
			BleManager.devices.clear();
		}
		bleManager = null;
		stopAllTimers();
		// Needed because stopAllTimers leaves the heartbeat timer running.
		stopHeartbeatTimer();
		if (dataHelper != null) {
			OpenHelperManager.releaseHelper();
			dataHelper = null;
		}
    }
}
