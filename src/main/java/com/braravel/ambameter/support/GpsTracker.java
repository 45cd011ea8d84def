package com.braravel.ambameter.support;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.view.WindowManager;

import com.braravel.ambameter.LocSaveService;

/**
 * Constructed directly with a LocSaveService as context; onBind returns null, so it cannot be
 * bound.
 */
public class GpsTracker extends Service{

	boolean gpsEnabled=false;
	private AlertDialog.Builder dialogBuilder;
	private SharedPreferences gpsAlertPrefs, gpsPrefs;
	SharedPreferences.Editor gpsAlertEditor;
	private SharedPreferences.Editor gpsPrefsEditor;
	private AlertDialog gpsAlertDialog;
	boolean locationAvailable=false;
	final Context context;
	double latitude=0,longitude=0;
	LocationListener locationListener = new GpsLocationListener(this);
	protected LocationManager locationManager;
	private Location lastLocation;
	public GnssStatus.Callback gpsStatusListener = new GpsStatusListener(this);

	// constructor
	public GpsTracker(LocSaveService locSaveService,AlertDialog.Builder dialogBuilder) {
		this.context = locSaveService;
		this.dialogBuilder = dialogBuilder;
		gpsAlertPrefs=this.context.getSharedPreferences("GPSAlert", Context.MODE_PRIVATE);
		gpsAlertEditor=gpsAlertPrefs.edit();
		gpsPrefs = this.context.getSharedPreferences("GPSPref", Context.MODE_PRIVATE);
		gpsPrefsEditor = gpsPrefs.edit();
	}

	/**
	 * Method showing a dialog on location settings is disabled
	 * @param message the message to show on dialog box
	 */
	private void showLocationDialog(String message){
		// Saved before showing so the dialog appears at most once; this class never clears the
		// flag.
		gpsAlertEditor.putBoolean("LocDialogStatus", true);
		gpsAlertEditor.commit();
		dialogBuilder.setTitle("Location settings");
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton("Go to Settings", new GpsSettingsClickListener(this));

		try{
			gpsAlertDialog = dialogBuilder.create();
			// System alert type lets the dialog open from a service context that has no activity
			// window; any failure is only logged.
			gpsAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			if(!gpsAlertDialog.isShowing()){

				gpsAlertDialog.show();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * returns the last known location.
	 * @return last known location
	 */

	public Location getLastLocation(){
		try{
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			if(!gpsEnabled){
				// GPS provider is not enabled
				locationAvailable=false;
				// show a Dialog telling the user to enable GPS
				boolean dialogFlag=gpsAlertPrefs.getBoolean("LocDialogStatus", false);
				gpsPrefsEditor.putBoolean("IsGPSEnabled", false);
				gpsPrefsEditor.commit();
				if(!dialogFlag){
					showLocationDialog("Location settings is not enabled. Do you want to enable location?");
				}
			}
			else{	// GPS is available
				locationAvailable=true;
				gpsPrefsEditor.putBoolean("IsGPSEnabled", true);
				gpsPrefsEditor.commit();
				// Updates every 3000 ms or 10 m; each call with GPS on registers the location and
				// status listeners again.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,3000,10,locationListener);
				locationManager.registerGnssStatusCallback(gpsStatusListener);

				if(locationManager != null){
					lastLocation=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Keeps the previous fix when GPS is off, no fix is cached or an exception occurs; may be
		// null.
		return lastLocation;
	}

	/**
	 * removes the gps update
	 */
	public void stopUpdates(){
		if(locationManager!=null){
			locationManager.unregisterGnssStatusCallback(gpsStatusListener);
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * get the latitude information of the user's location when the GPS is enabled
	 * 
	 * return the user's latitude when the GPS is enabled
	 * 
	 */
	public double getLatitude(){
		// Returns 0 until a fix exists, then the last fix read; it does not refresh the location
		// itself.
		if(lastLocation!=null){
			latitude = lastLocation.getLatitude();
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

		if(lastLocation!=null){
			longitude = lastLocation.getLongitude();
		}
		return longitude;
	}

	
	/**
	 * Method to check if location is discovered after getting last known location
	 * @return true if location is available 
	 * @return false if location is not available 
	 */
	public boolean isLocationAvailable(){
		// check if GPS enabled        
		getLastLocation();

		return locationAvailable;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
