/*
 * Reads the device location from the GPS and network providers and keeps the newer of their last
 * known fixes as bestLocation. requestLocation is the entry point: it registers this object for
 * updates from each enabled provider, prompts while IsPopUpShow in GPSPref is false when both are
 * off, and sets hasLocation. The getters then read the fields it filled. The update callbacks are
 * empty, so values change only when requestLocation or isLocationFound runs again, and stopUpdates
 * unregisters the listener.
 */
package com.braravel.ambameter.support;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.braravel.selfbooking.SelfBooking;

public class LocationService extends Service implements LocationListener{

	/**
	 * Kept across calls: a provider that is disabled on a later call keeps its earlier fix, which
	 * still competes for bestLocation.
	 */
	Location gpsLocation,networkLocation,bestLocation;

	SharedPreferences prefs;
	/**
	 * Fix times in milliseconds since the epoch, from Location.getTime, compared to choose
	 * bestLocation.
	 */
	long gpsTime,networkTime;
	boolean gpsEnabled=false;
	boolean networkEnabled=false;


	public boolean hasLocation=false;
	protected LocationManager locationManager;
	double latitude,longitude;
	final Context context;


	SharedPreferences.Editor prefsEditor;

	public LocationService(Context context){
		this.context=context;
		prefs=this.context.getSharedPreferences("GPSPref", Context.MODE_PRIVATE);
		prefsEditor=prefs.edit();
	}


	public LocationService(SelfBooking selfBooking){
		this.context=selfBooking;
		prefs=this.context.getSharedPreferences("GPSPref", Context.MODE_PRIVATE);
		prefsEditor=prefs.edit();
	}

	public Location requestLocation(){

		try{
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			// Reset on each call; true later means a provider is enabled, not that a fix was
			// obtained.
			hasLocation=false;
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);  
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);  


			if(gpsEnabled==false&&networkEnabled==false){
				if(!prefs.getBoolean("IsPopUpShow", false))
					showLocationDialog("Location settings not enabled. Do you want to enable to get accurate location?");
			}
			if(gpsEnabled==true){
				hasLocation=true;

				if(gpsEnabled){

					// Updates come every 3000 ms or 100 m; without location permission this throws
					// SecurityException, which the catch below prints.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 100, this);

					if(locationManager != null){
						gpsLocation=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if(gpsLocation != null){
							latitude = gpsLocation.getLatitude();
							longitude = gpsLocation.getLongitude();

							gpsTime=gpsLocation.getTime();
						}
					}

				}
			}

			// Runs after the GPS block, so when both give a fix, latitude and longitude hold the
			// network values until a getter reads bestLocation.
			if(networkEnabled==true){
				hasLocation=true;
				//network location
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 100, this);
				if(locationManager != null){	
					networkLocation=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if(networkLocation != null){
						latitude = networkLocation.getLatitude();
						longitude = networkLocation.getLongitude();

						networkTime=networkLocation.getTime();
					}
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Picks the newer fix: GPS at 1000 ms against network at 900 ms gives GPS. Equal times
		// give network, since the test is strict.
		if((gpsLocation!=null)&&(networkLocation !=null)){
			if(gpsTime>networkTime)
				bestLocation=gpsLocation;
			else
				bestLocation=networkLocation;
		}
		else if((gpsLocation!=null)&&(networkLocation ==null)){
			bestLocation=gpsLocation;
		}
		else if((gpsLocation==null)&&(networkLocation !=null)){
			bestLocation=networkLocation;
		}
		
		prefsEditor.commit();
		// Stays null until some call finds a fix; if neither provider has one now, the previous
		// choice is returned.
		return bestLocation;

	}

	/**
	 * shows location setting alert dialog when not enabled
	 * 
	 */

	public void showLocationDialog(String message){
		// Stored before showing, so later requestLocation calls skip the prompt.
		prefsEditor.putBoolean("IsPopUpShow", true);
		prefsEditor.commit();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle("Location settings");
		builder.setMessage(message);
		builder.setPositiveButton("Settings", new LocationSettingsClickListener(this));
		builder.setNegativeButton("Cancel", new CancelClickListener(this));

		builder.show();
	}



	/**
	 * removes the gps update
	 */
	public void stopUpdates(){
		// removeUpdates drops this listener from both providers it may have been registered with.
		if(locationManager!=null)
			locationManager.removeUpdates(LocationService.this);

	}

	/**
	 * get the latitude information of the user's location when the GPS is enabled
	 * 
	 * return the user's latitude when the GPS is enabled
	 * 
	 */
	public double getLatitude(){
		// Without a best fix, returns the last value requestLocation set, which starts at 0.0.
		if(bestLocation!=null){
			latitude = bestLocation.getLatitude();
		}
		return latitude;
	}

	/**
	 * get the longtitude information of the user's location when the GPS is enabled
	 * 
	 * return the user's longtitude when the GPS is enabled
	 * 
	 */
	public double getLongitude(){

		if(bestLocation!=null){
			longitude = bestLocation.getLongitude();
		}
		return longitude;
	}

	/**
	 * 0 until a GPS fix has been read.
	 */
	public long getGpsTime(){

		return gpsTime;
	}

	public long getNetworkTime(){

		return networkTime;
	}


	/**
	 * Reflects the last requestLocation call; false before any call.
	 */
	public boolean isGpsEnabled(){
		return gpsEnabled;
	}

	public boolean isNetworkEnabled(){
		return networkEnabled;
	}

	/**
	 * Registered updates arrive here but change no field.
	 */
	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	/** Method to check if location is found, after checking and requesting for location
	 */
	
	public boolean isLocationFound(){

		// Re-reads both providers and registers for updates again on every call.
		requestLocation();

		return hasLocation;
	}




	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
