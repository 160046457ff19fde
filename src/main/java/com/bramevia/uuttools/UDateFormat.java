package com.bramevia.uuttools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers on text dates in SimpleDateFormat patterns.
 */
public class UDateFormat {
	public static final String DATE = "yyyy-MM-dd";
	public static final String DATETIME = "yyyy-MM-dd HH:mm:ss";

	public static String systemTimeMillis2Date(String pattern) {
		// Each call makes its own SimpleDateFormat, as that class is not thread-safe. It formats
		// in the default time zone.
		return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis()));
	}

	public static String getSpecifiedDay(int days, String pattern) {
		Calendar calendar = Calendar.getInstance();
		// days may be negative: -1 gives yesterday.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat(pattern).format(calendar.getTime());
	}

	public static String getSpecifiedDayBefore(String date) {
		return addDays(date, -1, DATE);
	}

	public static String getSpecifiedDayAfter(String date, String pattern) {
		return addDays(date, 1, pattern);
	}

	/**
	 * The day after datetime, at 00:00:00.
	 */
	public static String secondDay(String datetime) {
		// datetime is read as DATE, and parse ignores the text after the date, so the time is
		// dropped.
		return addDays(datetime, 1, DATETIME);
	}

	public static String beforeNHour(String datetime, int n, String pattern) {
		Calendar calendar = Calendar.getInstance();
		// datetime must parse as DATETIME; otherwise setTime gets null and throws
		// NullPointerException.
		calendar.setTime(string2Date(datetime, DATETIME));
		calendar.add(Calendar.HOUR_OF_DAY, -n);
		return new SimpleDateFormat(pattern).format(calendar.getTime());
	}

	public static boolean compareDate(String a, String b) {
		return isDateBefore(a, b);
	}

	/**
	 * Whether a is before b, both read as DATETIME; false when either is not one.
	 */
	public static boolean isDateBefore(String a, String b) {
		Date dateA = string2Date(a, DATETIME);
		Date dateB = string2Date(b, DATETIME);
		if (dateA == null || dateB == null) {
			return false;
		}
		return dateA.before(dateB);
	}

	public static boolean isSameDay(String date) {
		// date may be DATE or DATETIME; only its day is compared with today's.
		return systemTimeMillis2Date(DATE).equals(addDays(date, 0, DATE));
	}

	public static boolean isSameTime(String a, String b) {
		Date dateA = string2Date(a, DATETIME);
		Date dateB = string2Date(b, DATETIME);
		if (dateA == null || dateB == null) {
			return false;
		}
		return dateA.getTime() == dateB.getTime();
	}

	/**
	 * 0 for Sunday to 6 for Saturday.
	 */
	public static int weekdayFromDate(String date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(string2Date(date, DATE));
		// Calendar numbers Sunday 1, hence the minus 1.
		return calendar.get(Calendar.DAY_OF_WEEK) - 1;
	}

	/**
	 * null when text does not parse.
	 */
	public static Date string2Date(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Days, hours, minutes and seconds from a to b.
	 */
	public static long[] dateBetweenDiff(Date a, Date b) {
		// Each part is a remainder: 90061000 ms gives {1, 1, 1, 1}. b before a gives negative
		// parts.
		long diff = b.getTime() - a.getTime();
		return new long[] { diff / 86400000, diff / 3600000 % 24,
				diff / 60000 % 60, diff / 1000 % 60 };
	}

	/**
	 * Calendar days from the day of a to the day of b.
	 */
	public static int getGapCount(Date a, Date b) {
		// Both are cut to their day first, so 23:59 and 00:01 the next day are 1 apart.
		SimpleDateFormat day = new SimpleDateFormat(DATE);
		Date dayA = string2Date(day.format(a), DATE);
		Date dayB = string2Date(day.format(b), DATE);
		// rounded, so that a day of 23 or 25 hours still counts as one
		return (int) Math.round((dayB.getTime() - dayA.getTime()) / 86400000.0);
	}

	/**
	 * A DATETIME rewritten in pattern; null for null or text that is not one.
	 */
	public static String format(String datetime, String pattern) {
		if (datetime == null) {
			return null;
		}
		Date date = string2Date(datetime, DATETIME);
		if (date == null) {
			return null;
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * The day of date plus days, at 00:00:00, in pattern.
	 */
	private static String addDays(String date, int days, String pattern) {
		Calendar calendar = Calendar.getInstance();
		// Text that does not parse as DATE gives setTime null, which throws NullPointerException.
		calendar.setTime(string2Date(date, DATE));
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat(pattern).format(calendar.getTime());
	}
}
