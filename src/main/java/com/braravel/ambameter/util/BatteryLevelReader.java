/*
 * Reads the battery level on demand from the sticky battery-changed broadcast, without keeping a
 * receiver registered.
 */
package com.braravel.ambameter.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BatteryLevelReader {
	Context context;
	int level;
	   public BatteryLevelReader(Context context) {
		   this.context = context;  
	}

	   public int getLevel(){
		    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		    // A null receiver just returns the last sticky intent; if none comes back, the
		    // previously stored level (0 at first) is returned.
		    Intent batteryStatus = context.registerReceiver(null, ifilter); 
		    if (batteryStatus != null) {   
		    	level = batteryStatus.getIntExtra("level", 0);
		    }	 	    
		    return level;
		   }
	   }
