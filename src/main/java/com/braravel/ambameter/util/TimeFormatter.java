/*
 * Formats an elapsed count as hh:mm, keeping intermediate values in instance fields that each call
 * resets.
 */
package com.braravel.ambameter.util;

public class TimeFormatter {
	long seconds,minutes=0,hours=0;
	String secondsText,minutesText,hoursText, formatted,formattedAlt;
	public String formatDuration(Long elapsedTime) {
	   	 // The input is first reduced modulo 60000 and the remainder is then split into seconds,
	   	 // minutes and hours. Example: 3725 gives 62 minutes and 5 seconds, then 1 hour and 2
	   	 // minutes, so "01:02"; 60000 reduces to 0 and gives "00:00".
	   	 seconds = elapsedTime % 60000;
			minutes = 0;
			hours = 0;
			if(seconds>=60){	
				
				minutes = seconds / 60;
				seconds = seconds % 60;
				
				if(minutes>=60){
					hours= minutes/60;
					minutes=minutes%60;
				}
			}

			
			if(seconds<10){
				secondsText= "0"+seconds;
			}else{
				secondsText=String.valueOf(seconds);
			}	
			if(minutes<10){
				minutesText = "0"+minutes;
			}else{
				minutesText=String.valueOf(minutes);
			}			
			if(hours<10){
				hoursText= "0"+hours;
			}else{
				hoursText=String.valueOf(hours);
			}
			    
            formatted= hoursText+":"+minutesText;
   	 
   	 return formatted;
   }
   
   /**
    * Takes the same steps as formatDuration but keeps its result in formattedAlt.
    */
   public String formatDurationAlt(Long elapsedTime) {
	   	 seconds = elapsedTime % 60000;
			minutes = 0;
			hours = 0;
			if(seconds>=60){	
				
				minutes = seconds / 60;
				seconds = seconds % 60;
				
				if(minutes>=60){
					hours= minutes/60;
					minutes=minutes%60;
				}
			}

			
			if(seconds<10){
				secondsText= "0"+seconds;
			}else{
				secondsText=String.valueOf(seconds);
			}	
			if(minutes<10){
				minutesText = "0"+minutes;
			}else{
				minutesText=String.valueOf(minutes);
			}			
			if(hours<10){
				hoursText= "0"+hours;
			}else{
				hoursText=String.valueOf(hours);
			}
			    
           formattedAlt= hoursText+":"+minutesText;
	   
	   return formattedAlt;
}
}
