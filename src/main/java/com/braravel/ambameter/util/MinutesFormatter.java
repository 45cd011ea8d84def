/*
 * Turns a count of minutes into an hh:mm string.
 */
package com.braravel.ambameter.util;

public class MinutesFormatter {
	private static String text;
	private static int hours,minutes;
	private static String hoursText,minutesText;
	
	public static String formatMinutes(int time){
		
		hours = time / 60; //since both are ints, you get an int
		minutes = time % 60;
		
		// Each part is padded to two digits: 125 gives 2 and 5, so "02:05"; hours of 100 or more
		// keep all their digits.
		if(hours<10){
			hoursText= "0"+hours;
		}else{
			hoursText=String.valueOf(hours);
		}
		
		if(minutes<10){
			minutesText= "0"+minutes;
		}else{
			minutesText=String.valueOf(minutes);
		}
		
		text = hoursText+":"+minutesText;
		return text;
	}
}
