/*
 * Converts between epoch milliseconds and text. It handles ISO-8601 UTC strings in both
 * directions, local-time display strings with a Chinese weekday label, and whole-day counts. Every
 * method builds its own SimpleDateFormat or Calendar per call, so no formatter state is shared
 * between callers or threads.
 */
package com.elvevia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateParser {
	/**
	 * Requires the exact pattern, including the three-digit milliseconds and a literal Z. Any
	 * input that fails to parse prints the stack trace and returns 0, which cannot be told apart
	 * from the epoch itself.
	 */
	public static long iso8601StringToMilliseconds(String input) {
		long milliseconds = 0;
		
		try {
			SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = format.parse(input);
			milliseconds = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return milliseconds;
	}
	
	/**
	 * Uses the same pattern and UTC zone as the parser, so the output parses back to the same
	 * milliseconds.
	 */
	public static String longToIso8601String(long milliseconds) {
		Date date = new Date(milliseconds);
		SimpleDateFormat formatD = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		formatD.setTimeZone(TimeZone.getTimeZone("UTC"));
	
		return formatD.format(date);
	}
	
	/**
	 * Unlike the ISO methods, this uses the device's default time zone, so the same instant can
	 * print a different day on another device.
	 */
	public static String longToYMDString(long milliseconds) {
		Date date = new Date(milliseconds);
		SimpleDateFormat formatD = new SimpleDateFormat("yyyy-MM-dd");
	
		return formatD.format(date);
	}
	
	public static String longToYMDHMSString(long milliseconds) {
		Date date = new Date(milliseconds);
		SimpleDateFormat formatD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
		return formatD.format(date);
	}

	/**
	 * Returns an empty string if the weekday value matches none of the seven cases.
	 */
	public static String getDayOfWeek(Calendar calendar) {
		String dayOfWeek = "";
		
		switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			dayOfWeek = "周日";
			break;

		case Calendar.MONDAY:
			dayOfWeek = "周一";
			break;

		case Calendar.TUESDAY:
			dayOfWeek = "周二";
			break;

		case Calendar.WEDNESDAY:
			dayOfWeek = "周三";
			break;

		case Calendar.THURSDAY:
			dayOfWeek = "周四";
			break;

		case Calendar.FRIDAY:
			dayOfWeek = "周五";
			break;

		case Calendar.SATURDAY:
			dayOfWeek = "周六";
			break;

		default:
			// NOP
		}
		
		return dayOfWeek;
	}

	public static String getDayOfMonthWithWeek(long milliseconds) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliseconds);

		// Calendar.MONTH is zero-based, hence the +1: index 0 prints as "01". Time fields come
		// from the device's default zone.
		return String.format("%d.%02d.%02d %s %02d:%02d",
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH),
				getDayOfWeek(calendar),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE));
	}

    /**
     * Rounds partial days up. For example, 1 ms gives 1, 86,400,000 gives 1 and 86,400,001 gives
     * 2. Zero or negative input gives 0.
     */
    public static int getDays(long milliseconds) {
        int days = 0;
        if (milliseconds > 0) {
            float oneDayUnit = 86400000f; // 1天的millisecond
            days = (int)Math.ceil(milliseconds / oneDayUnit);
        }

        return days;
    }

}
