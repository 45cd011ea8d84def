package com.braravel.ambameter.support;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeFormatter {

	/**
	 * Frame markers for server packets; outgoing messages end with PACKET_END, e.g.
	 * "##06,5,true,@@".
	 */
	public static final CharSequence PACKET_START = "##";
	public static final CharSequence PACKET_END = "@@";
	
	public static final Double TOTAL_FARE=0.0;
	public static final Double TOTAL_WAIT=0.0;
	public static final Double TOTAL_DISTANCE=0.0;

	public static final Double LOW_RATE=0.0150;
	public static final Double BASE_MULTIPLIER=1.00;
	public static final Double STEP_RATE=0.010;
	
	/**
	 * formats the current time to hh:mm a format
	 * @return formatted time
	 */
	public static String currentTime(){
		Calendar calendar  = Calendar.getInstance();
		// 12-hour clock with English AM/PM whatever the device locale: 14:05 gives "02:05 PM".
		SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a",	Locale.ENGLISH);
		calendar.add(Calendar.HOUR, 0);
		return dateFormat.format(calendar.getTime());
	}
	
	/**
	 * formats the current date to dd MMM yyyy format, moving on to the next day from 23:00
	 * @return formatted date
	 */
	public static String currentDate(){
		Calendar calendar = Calendar.getInstance();
		final int LAST_HOUR = 23;
		if(calendar.get(Calendar.HOUR_OF_DAY) == LAST_HOUR){
			// compares the field constants, not the current day and month
			if(calendar.DATE == calendar.getActualMaximum(Calendar.DATE)){
				calendar.add(Calendar.MONTH,1); // add month
				
				if(calendar.MONTH == calendar.getActualMaximum(Calendar.MONTH)){
					calendar.add(Calendar.YEAR,1); // add year
				}
			}
			// Adding one day rolls month and year on its own: 31 Dec at 23:10 gives "01 Jan" of
			// the next year.
			calendar.add(Calendar.DATE,1); // add date
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy",	Locale.ENGLISH);
	
		return dateFormat.format(calendar.getTime()); // current dateTime in specified format

	}
	
}
