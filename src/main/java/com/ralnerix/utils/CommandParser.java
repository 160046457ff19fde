/*
 * Turns text commands from the band, written as space-separated two-digit hex fields, into phone
 * actions and stored records, and builds the record-sync requests sent back to it. handleCommand
 * hands each command to parseCommand, which dispatches on its first two characters. F codes open
 * the camera, forward function bits or press media keys. Hex codes above 0x0F raise a user-sync
 * broadcast, decode hourly records into the shared records list, broadcast the step count or
 * compare the band clock with the phone and queue a time-set command on BandService.
 * buildSyncCommands turns the time since the last sync into c4 03 requests.
 */
package com.ralnerix.utils;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.ralnerix.wrist.BandService;
import com.ralnerix.wrist.CameraActivity;
import com.ralnerix.wrist.MainActivity;
import com.ralnerix.wrist.dao.LastSyncDao;
import com.ralnerix.wrist.entity.Record;
import com.bramevia.uuttools.UDateFormat;
import com.bramevia.uuttools.UKeyAction;
import com.bramevia.uuttools.UOpLangUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * One instance keeps the decoded records and the 0x17 counter across calls, so every command of a
 * session must go through the same parser; musicServiceStarted is static and shared by all
 * instances in the process.
 */
public final class CommandParser {
	private MainActivity activity;
	/**
	 * Grows by six entries per decoded hour in parseRecordData and is not cleared anywhere in this
	 * class.
	 */
	private List<Record> records = new ArrayList<Record>();
	private KeyguardManager keyguardManager;
	private static boolean musicServiceStarted = false;
	/**
	 * Counts received 0x17 commands; the third one resets it to 0 and sends SYNC_USER, so only one
	 * in three has an effect.
	 */
	private int syncCount = 0;
	
	public CommandParser(MainActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Returns the list itself, so the caller sees records added later and its own changes affect
	 * this parser.
	 */
	public List<Record> getRecords() {
		return records;
	}
	
	/**
	 * A hex or decimal field that does not parse (NumberFormatException) or a command shorter than
	 * the positions read (IndexOutOfBoundsException) is logged with the raw text and dropped, so
	 * one bad packet does not stop later ones.
	 */
	public void handleCommand(String command) {
		try {
			parseCommand(command);
		} catch (NumberFormatException e) {	// 指令中的数值字段格式有误
			Log.w("CommandParser", "无法解析的指令：" + command, e);
		} catch (IndexOutOfBoundsException e) {	// 指令长度与字段不符
			Log.w("CommandParser", "无法解析的指令：" + command, e);
		}
	}
	
	private void parseCommand(String command) {
		int cmdLen = command.length();
		if (cmdLen < 2) // 如果指令长度小于2，无法识别
			return;
		// The first two characters choose the branch: F followed by a digit is a remote-control
		// code, anything else is read as a hex command byte.
		String code = command.substring(0, 2);
		
		if (code.matches("F\\d+")) {	// 当用户在手环上进行操作时手环会发送遥控命令
			code = command.substring(0, 2);
			if ("F5".equals(code)) {	// 发送“拍照”按钮命令
				// The keyguard service is fetched on first use and kept for later F5 commands.
				if (keyguardManager == null) {
					keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
				}
				
				// While the screen is locked the camera is neither opened nor signalled; the press
				// is only logged.
				if(keyguardManager.inKeyguardRestrictedInputMode()) {	// 如果当前处于键盘锁状态
					Log.e("AnalyzeUtil", "当前正处於锁屏状态，不打开摄像头");
				} else {
					// If the camera screen is not shown it is started in a new task; otherwise
					// only the CAMERA broadcast is sent, so a second camera screen is not started.
					if (!MainActivity.cameraShown) {
						Intent cameraIntent = new Intent(activity, CameraActivity.class);
						cameraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                activity.startActivity(cameraIntent);
					} else {
						Intent intent = new Intent("com.bond.android.CAMERA");
						activity.sendBroadcast(intent);
					}
				}
			} else if ("F3".equals(code)) {
				// Characters 3-4 must be 01; characters 6-7 are one hex byte sent as a binary
				// string without leading zeros, e.g. "F3 01 05" gives 5 and the FUNS extra "101".
				if (command.substring(3, 5).equals("01")) {
					String value = Integer.toBinaryString(Integer.parseInt(
							command.substring(6, 8), 16));
					Intent intent = new Intent("com.weband.android.ble.FUNS");

					intent.putExtra("value", value);
					activity.sendBroadcast(intent);
				}
			} else if ("F6".equals(code)) {
				// Characters 6-7 are read as a decimal index from 1 to 6 that picks the media
				// action; any other index only starts the music service.
				int index = Integer.valueOf(command.substring(6, 8).trim());
				// The static flag means the music playback service is started at most once per
				// process.
				if (!musicServiceStarted) {
					ComponentName name = new ComponentName("com.android.music",
							"com.android.music.MediaPlaybackService");
					Intent intent = new Intent();
					intent.setComponent(name);
					activity.startService(intent);
					musicServiceStarted = true;
				}
				
				// Each press is an ordered ACTION_MEDIA_BUTTON pair, key down then key up with the
				// same event time, so receivers see one complete press.
				if (index == 1) {		// 播放/暂停
					long eventtime = SystemClock.uptimeMillis();
					Intent downIntent = new Intent(
							Intent.ACTION_MEDIA_BUTTON, null);
					KeyEvent downEvent = new KeyEvent(eventtime, eventtime,
							KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
					downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
					activity.sendOrderedBroadcast(downIntent, null);
					
					Intent upIntent = new Intent(
							Intent.ACTION_MEDIA_BUTTON, null);
					KeyEvent upEvent = new KeyEvent(eventtime, eventtime,
							KeyEvent.ACTION_UP,
							KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
					upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
					activity.sendOrderedBroadcast(upIntent, null);
				} else if (index == 2) {	// 上一首
					long eventtime = SystemClock.uptimeMillis();
					Intent downIntent = new Intent(
							Intent.ACTION_MEDIA_BUTTON, null);
					KeyEvent downEvent = new KeyEvent(eventtime, eventtime,
							KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
					downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
					activity.sendOrderedBroadcast(downIntent, null);
					
					Intent upIntent = new Intent(
							Intent.ACTION_MEDIA_BUTTON, null);
					KeyEvent upEvent = new KeyEvent(eventtime, eventtime,
							KeyEvent.ACTION_UP,
							KeyEvent.KEYCODE_MEDIA_PREVIOUS, 0);
					upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
					activity.sendOrderedBroadcast(upIntent, null);
					
				} else if (index == 3) {	// 下一首
					long eventtime = SystemClock.uptimeMillis();
					Intent downIntent = new Intent(
							Intent.ACTION_MEDIA_BUTTON, null);
					KeyEvent downEvent = new KeyEvent(eventtime, eventtime,
							KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_MEDIA_NEXT, 0);
					downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
					activity.sendOrderedBroadcast(downIntent, null);
					
					Intent upIntent = new Intent(
							Intent.ACTION_MEDIA_BUTTON, null);
					KeyEvent upEvent = new KeyEvent(eventtime, eventtime,
							KeyEvent.ACTION_UP,
							KeyEvent.KEYCODE_MEDIA_NEXT, 0);
					upIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
					activity.sendOrderedBroadcast(upIntent, null);
				} else if (index == 4) {	// 停止
					// Stop and the volume keys go through UKeyAction instead of media-button
					// broadcasts.
					UKeyAction.actionKey(KeyEvent.KEYCODE_MEDIA_STOP);
				} else if (index == 5) {	// 上调音量
					UKeyAction.actionKey(KeyEvent.KEYCODE_VOLUME_UP);
				} else if (index == 6) {	// 下调音量
					UKeyAction.actionKey(KeyEvent.KEYCODE_VOLUME_DOWN);
				}
			}
		} else {
			// The first field is a hex byte, e.g. "24" gives 0x24; values up to 0x0F return
			// without action.
			int cmd = Integer.valueOf(command.substring(0, 2).trim(), 16);
			
			if (cmd <= 0x0F)
				return;

			if (cmd == 0x17) {
				++syncCount;
				if (syncCount == 3) {
					syncCount = 0;
					sendBroadcast("com.weband.android.ble.SYNC_USER", null);
				}
			} else if (cmd == 0x24) {		// 判断返回的指令是否是记录同步
				parseRecordData(command);
			} else if (cmd == 0x26) {		// 获得当前手环中步数信息
				// The fields UOpLangUtil.subString takes from 2 to 5 are joined without spaces and
				// read as one hex number, which is sent as the int extra "value" of CUR_STEPS.
				String value = UOpLangUtil.subString(command, 2, 5).replace(" ",
						"").trim();
				int curSteps = Integer.valueOf(value, 16);
				Bundle bundle = new Bundle();
				bundle.putInt("value", curSteps);

				sendBroadcast("com.weband.android.ble.CUR_STEPS", bundle);
			} else if (cmd == 0x29) {	// 判断应答命令是否为手环时间
				// A time reply must split into exactly ten fields: fields 2-6 are year, month,
				// day, hour and minute and field 8 the weekday, all hex.
				String[] resCmdInfo = command.split(" ");
				int len = resCmdInfo.length;

				// 如果命令返回长度不等于10，返回有误
				if (len != 10) {
					return;
				}

				String resYear = resCmdInfo[2];
				String resMonth = resCmdInfo[3];
				String resDay = resCmdInfo[4];
				String resHour = resCmdInfo[5];
				String resMinute = resCmdInfo[6];
				String resWeekday = resCmdInfo[8];

				Calendar curCalendar = Calendar.getInstance();
				Date curDate = new Date();
				curCalendar.setTime(curDate);

				// The phone time is built in the band's shape: last two digits of the year, month
				// 1-12 and weekday 0-6 with Sunday as 0; a band year field "18" is read as 24 and
				// matches a phone year ending in 24.
				String year = String.valueOf(
						curCalendar.get(Calendar.YEAR)).substring(2);
				int month = curCalendar.get(Calendar.MONTH) + 1;
				int day = curCalendar.get(Calendar.DATE);
				int hour = curCalendar.get(Calendar.HOUR_OF_DAY);
				int minute = curCalendar.get(Calendar.MINUTE);
				int second = curCalendar.get(Calendar.SECOND);
				int weekday = curCalendar.get(Calendar.DAY_OF_WEEK)- 1;

				StringBuffer resSBuffer = new StringBuffer();	// 返回参数
				StringBuffer curSBuffer = new StringBuffer();	// 当前时间参数
				// 加入返回命令中的参数
				resSBuffer.append(Integer.valueOf(resYear, 16)).append("-");
				resSBuffer.append(Integer.valueOf(resMonth, 16)).append("-");
				resSBuffer.append(Integer.valueOf(resDay, 16)).append(" ");
				resSBuffer.append(Integer.valueOf(resHour, 16)).append(":");
				resSBuffer.append(Integer.valueOf(resMinute, 16)).append(",");
				resSBuffer.append(Integer.valueOf(resWeekday, 16));

				// 加入当前系统时间
				curSBuffer.append(year).append("-");
				curSBuffer.append(month).append("-");
				curSBuffer.append(day).append(" ");
				curSBuffer.append(hour).append(":");
				curSBuffer.append(minute).append(",");

				// 判断返回的命令是否与系统时间相等
				if (!curSBuffer.append(weekday).toString().equals(resSBuffer.toString())) {
					// The seven time values, seconds included, go through oct2Hex and are joined
					// with trailing spaces; the XOR checksum covers only this time part, and "c2
					// 07", the time part and the checksum are passed to
					// BandService.enqueueCommand.
					String[] timeArray = { UOpLangUtil.oct2Hex(Integer.valueOf(year)),
							UOpLangUtil.oct2Hex(month), UOpLangUtil.oct2Hex(day),
							UOpLangUtil.oct2Hex(hour), UOpLangUtil.oct2Hex(minute),
							UOpLangUtil.oct2Hex(second), UOpLangUtil.oct2Hex(weekday) };

					StringBuffer sBuffer = new StringBuffer();	// 指令中的时间部分
					

					sBuffer.append(timeArray[0]).append(" ");
					sBuffer.append(timeArray[1]).append(" ");
					sBuffer.append(timeArray[2]).append(" ");
					sBuffer.append(timeArray[3]).append(" ");
					sBuffer.append(timeArray[4]).append(" ");
					sBuffer.append(timeArray[5]).append(" ");
					sBuffer.append(timeArray[6]).append(" ");
					String xOr = CommandBuilder.xorChecksum(sBuffer.toString());

					command = new StringBuffer().append("c2 07").append(" ")
							.append(sBuffer).append(xOr).toString();
					
					BandService.enqueueCommand(command);
				}
			}
		}
	}
	
	/**
	 * The queue holds at most 7 * 24 = 168 commands, and ArrayBlockingQueue.add throws
	 * IllegalStateException once it is full.
	 */
	public Queue<String> buildSyncCommands() {	// 生成手环记录同步命令队列
		Queue<String> mQueue = new ArrayBlockingQueue<String>(7 * 24);
		
		LastSyncDao lastSyncDao = new LastSyncDao(activity);
		String Lastdate = lastSyncDao.getLastSyncDate();	// 手环最后一次同步日期
		Date curDate = new Date();	// 当前系统时间
		long[] diff = UDateFormat.dateBetweenDiff(
				UDateFormat.string2Date(Lastdate, UDateFormat.DATETIME), curDate);
		String upDate;

		// When diff[0] is 7 or more the start is set 144 hours (six days) before now; otherwise
		// syncing starts at the stored last-sync date.
		if (diff[0] >= 7) { // 当最后一次同步时间距离一周以上，则仅同步最近144小时的数据
			upDate = UDateFormat.beforeNHour(UDateFormat.systemTimeMillis2Date(UDateFormat.DATETIME), 144, UDateFormat.DATETIME);	// 距离当前144小时
		} else {
			upDate = Lastdate;
		}
		
		// time is the current hour with minutes and seconds set to zero; characters 11-12 give the
		// hour, e.g. a value ending in " 14:00:00" gives 14.
		String time = UDateFormat.systemTimeMillis2Date("yyyy-MM-dd HH") + ":00:00";	// 当前系统时间格式
		int hour = Integer.valueOf(time.substring(11, 13));	// 当前系统小时
		int startH = 0;
		int endH = 24;
		// Each pass of this loop covers one day, moving upDate forward a day at a time while
		// UDateFormat.compareDate(upDate, time) holds; for the current day endH is cut to the
		// current hour.
		while (UDateFormat.compareDate(upDate, time)) {

			int week = UDateFormat.weekdayFromDate(upDate); // 当前日期中星期名称

			// 比较要同步的日期与当前日期是否为同一天，如果为同一天，则取当前时间戳小时。
			if (UDateFormat.isSameDay(upDate)) {
				String minTime = UDateFormat.beforeNHour(time, 0, UDateFormat.DATETIME);
				endH = hour;
			}

			// Splits the day's hours into blocks of 3 while they fit, otherwise 2, otherwise 1;
			// when startH reaches endH, upDate moves to the next day and the range resets to 0-24.
			// With endH 14 the blocks start at 0, 3, 6 and 9 with length 3, then at 12 with length
			// 2.
			while (startH <= endH) {
				
				if (startH == endH) {
					upDate = UDateFormat.secondDay(upDate);	// 获取要同步时间的后一天
					startH = 0;
					endH = 24;
					break;
				}
				
				// 命令T1~T2的解析规则为，当前同步数据的开始时间T1到结束时间T2
				int step = 3;
				if (startH + step <= endH) {
					startH += step;
				} else if (startH + (--step) <= endH) {
					startH += step;
				} else {
					step = 1;
					startH += step;
				}
				
				// startH has already been moved past the block, so subtracting step gives the
				// block's first hour.
				int s = startH - step;	// 本次同步的起始小时
				if (step == 0) {
					++step;
				}
				
				StringBuffer command = new StringBuffer();
				
				// 拼成同步命令
				command.append(" ").append(UOpLangUtil.oct2Hex(week)); 
				command.append(" ").append(UOpLangUtil.oct2Hex(s)); 
				command.append(" ").append(UOpLangUtil.oct2Hex(step)); 
				String strXor = CommandBuilder.xorChecksum(command.toString());
				
				StringBuffer fullCommand = new StringBuffer();
				fullCommand.append("c4 03").append(command).append(" ").append(strXor);
				Log.w("CommandUtils", fullCommand.toString());
				mQueue.add(fullCommand.toString());
			}
		}
		
		return mQueue;
	}
	
	/**
	 * Copies the bundle's extras only when one is given, then broadcasts through the activity.
	 */
	private void sendBroadcast(String intentName, Bundle bundle) {
		Intent intent = new Intent(intentName);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		activity.sendBroadcast(intent);
	}
	
	/** 
	 * 解析手环中一小时内运动的记录 
	 * @param command 接收到的命令
	 */
	private void parseRecordData(String command) {
		
		// Characters 3-4 give the hex payload length; the fields from 2 to that length plus 2 form
		// the payload, and bInfo and voteBInfo are taken with the same arguments, one for the
		// field count and one for the checksum.
		String bInfo = UOpLangUtil
				.subString(
						command,
						2,
						Integer.valueOf(command.substring(3, 5).trim(), 16) + 2);
		String voteBInfo = UOpLangUtil
				.subString(
						command,
						2,
						Integer.valueOf(command.substring(3, 5).trim(), 16) + 2);
		String verifyCheck = CommandBuilder.xorChecksum(voteBInfo);
		// Removing the payload and its trailing space leaves the received checksum as the third
		// field; records are added only when it equals the recomputed XOR, ignoring case.
		String orgCheck = command.replace(voteBInfo + " ", "").split(" ")[2].trim();

		if (verifyCheck.equalsIgnoreCase(orgCheck)) {

			// 返回数据中的“年-月-日”这部分字符串
			String date = command.substring(6, 15).trim();
			date = formatDate(date);	// 格式化日期，小于10的数值用0补位

			// 将命令中的时间转换为小时
			int hour = Integer.valueOf(command.substring(15, 17), 16);
			 
			int len = bInfo.split(" ").length;

			// 每36个参数为一个小时的数据
			int unitCount = len / 36;
			// Each hour is 36 fields, six 10-minute slots of 18 characters, so 108 characters from
			// position 18; a 72-field payload gives two hours and 216 characters.
			String data = command.substring(18, 18 + unitCount * 18 * 6);
			Log.e("AnalyzeUtil", "1,时间为：" + hour + ";" + "需要解析的数据段为：" + data);
			for (int i = 0; i < unitCount; i++) {
				// 从命令数据段中获得当前小时所有数据
				int h = hour + i;
				String hData = data.substring(i * 18 * 6, i * 18 * 6 + 18 * 6);
				Log.e("AnalyzeUtil", "2,取得其中" + h + "时的数据:" + hData);
				// 将节点数据转换为10分钟级数据记录

				for (int j = 0; j < 6; j++) {

					// 小时中每10分钟数据
					String dataPair = hData.substring(j * 18, j * 18 + 18);
					Log.e("AnalyzeUtil", "3,解析10分钟的数据:" + dataPair);

					// 第一列的高2位为配置信息
					String type = UOpLangUtil.subString(dataPair, 0, 2);
					// The first byte's top 2 bits, read as a decimal number: 0, 1, 10 or 11.
					int config = decodeType(UOpLangUtil.subString(type, 0, 1));
					// 实际的数值
					int value = decodeValue(type);
					// Slot j is stamped at minute j * 10, e.g. j = 3 gives ":30", with hours below
					// 10 zero-padded; each slot becomes one Record with version 0, so every hour
					// adds six records.
					int tenMinute = j * 10;
					String minute = tenMinute == 0 ? "00" : String
							.valueOf(tenMinute);
					String forHour = h < 10 ? "0" + h : String.valueOf(h);
					String timestamp = date + " " + forHour + ":" + minute;
					int version = 0;
					Record record = new Record(timestamp, config, value, version);
					records.add(record);
				}
			}
		}
	}
	
	/**
	 * 将得到的十六进制参数（如：13 06 02）转换为 “2019-06-02”<br />
	 * 各段数值小于10时，在前面补加“0”
	 * @param date 日期参数如：13 06 02，对应的参数由空格分割开
	 * @return 格式为“yyyy-MM-dd”的日期
	 */
	private static String formatDate(String date) {
		
		String[] segments = date.split(" ");
		String[] resultSeg = new String[segments.length];
		for (int i = 0; i < segments.length; i++) {
			int val = Integer.valueOf(segments[i], 16);
			// Each hex field becomes a decimal padded to two digits, e.g. "0c" gives "12"; fewer
			// than three fields throws ArrayIndexOutOfBoundsException, which handleCommand catches
			// as IndexOutOfBoundsException.
			resultSeg[i] = val < 10 ? ("0" + val) : String.valueOf(val);
		}
		
		return "20" + resultSeg[0] + "-" + resultSeg[1] + "-" + resultSeg[2];
	}
	
	/**
	 * 解码参数中的数值，去掉高2位的配置信息
	 * @param param 完整的配置参数
	 * @return 整型的更改后参数
	 */
	private static int decodeValue(String param) {
		// 高2位为配置信息
		String binStr = Integer.toBinaryString(Integer.valueOf(param.substring(0, 2), 16));
		
		StringBuffer bBuffer = new StringBuffer();
		
		// 得到的二进制数，如果不足8位，前面补0。
		int len = binStr.length();
		// The first byte's binary form is padded to eight digits, e.g. 0x45 gives "1000101" and
		// then "01000101".
		if (len != 8) {
			for (int i = 0; i < 8 - len; i++) {
				bBuffer.append("0");
			}
		}
		bBuffer.append(binStr);
		
		// 再将二进制形式的值转换为十六进制
		bBuffer.replace(0, 2, "00");
		String tmpStr = UOpLangUtil.bin2Hex(bBuffer.toString());
		// 原参数去掉高位的2位05=00000101,替换前两位为0,然后与原参数合成
		bBuffer = new StringBuffer(param);
		bBuffer.replace(0, 2, tmpStr);
		return Integer.valueOf(bBuffer.toString().replace(" ", ""), 16);
	}
	
	/**
	 * 解码参数中的配置信息
	 * 
	 * @param param
	 *            :完整的配置参数,无空格
	 * @return:配置信息，即二进制形式的高2位
	 */
	private static int decodeType(String param) {
		String binStr = Integer.toBinaryString(Integer.valueOf(param, 16));
		StringBuffer bBuffer = new StringBuffer();

		// 得到的二进制数，如果不足8位，前面补0。
		int len = binStr.length();
		if (len != 8) {
			for (int i = 0; i < 8 - len; i++) {
				bBuffer.append("0");
			}
		}
		
		bBuffer.append(binStr);
		// The top two binary digits are read as a decimal int, so 0x85 (10000101) gives 10 and
		// 0x45 (01000101) gives 1.
		return Integer.valueOf(bBuffer.substring(0, 2));
	}
}
