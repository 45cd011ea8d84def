/*
 * Builds date and time strings from the current Calendar, keeping intermediate values in static
 * fields that every call overwrites with its own.
 */
package com.braravel.ambameter.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Get the current date & time
 * 
 *
 */
public class DateUtils {
	private static Calendar c;
	private static int day, month, year;
	private static String compactDate, timeText, monthText, dayText;
	private static Date currentDate;
	
	public static String getDate() {
		c = Calendar.getInstance();
		day = c.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH starts at 0, hence the +1. No zero padding is done here: month 3 and day
		// 5 give the year followed by -3-5.
		month = c.get(Calendar.MONTH) + 1;
		year = c.get(Calendar.YEAR);
		return year + "-" + month + "-" + day;
	}

	public static String getTime() {

		c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

		currentDate = c.getTime();
		timeText = df.format(currentDate);
		return timeText;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getCompactDate() {

		c = Calendar.getInstance();
		day = c.get(Calendar.DAY_OF_MONTH);
        month = c.get(Calendar.MONTH) + 1;
        year = c.get(Calendar.YEAR);
		
		// Zero padding keeps the result at eight digits: month 3 and day 5 give the year followed
		// by 0305.
		if(month<10){
			monthText= "0"+month;
		}else{
			monthText= String.valueOf(month);
		}
		
		if(day<10){
			dayText= "0"+day;
		}else{
			dayText= String.valueOf(day);
		}

		compactDate = year + monthText + dayText;
		return compactDate;
	}

}
