package com.em.mobile.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic and the time and date texts of the call and conference logs.
 */
public class DateUtils {

	private static final String DAY_PATTERN = "yyyy-MM-dd";

	/**
	 * Midnight at the start of the given day.
	 */
	public static Date getMorning(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Midnight at the start of today.
	 */
	public static Date getMorning() {
		return getMorning(new Date());
	}

	/**
	 * Compares the day of date with the day of today: -1 for the same day, 0 when date is the day
	 * before, 1 for any other day.
	 */
	public static int isYeaterday(Date date, Date today) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(DAY_PATTERN);
		Date day = format.parse(format.format(date));
		Date now = format.parse(format.format(today));
		if (day.equals(now)) {
			return -1;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		if (day.equals(cal.getTime())) {
			return 0;
		}
		return 1;
	}

	/**
	 * The time of day, for example "09:05".
	 */
	public static String formatDateTimeOnlyMS(Date date) {
		return new SimpleDateFormat("HH:mm").format(date);
	}

	/**
	 * The date, for example "2016-03-08".
	 */
	public static String formatDate(Date date) {
		return new SimpleDateFormat(DAY_PATTERN).format(date);
	}

	/**
	 * The date of an epoch-millisecond time in the device's date format.
	 */
	public static String formatDate(Context context, long millis) {
		return android.text.format.DateFormat.getDateFormat(context).format(new Date(millis));
	}
}
