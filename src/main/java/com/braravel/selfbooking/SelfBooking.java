/*
 * Runs the screen that books a ride from the device's own position, with no customer details.
 * onCreate reads the login and GPS preferences, builds pickupDateTime and then branches. With no
 * network it only warns, and with no platform GPS fix it returns home and finishes. Otherwise it
 * sends a location update and calls checkGpsAndFetch, where the Maptype setting chooses between
 * booking at once with the coordinates and first starting a thread to look up the address. The
 * package list is fetched on its own thread in every case. Booking URLs go to SelfBookingTask, and
 * showBookingFailed shows an alert whose OK button leads home.
 */
package com.braravel.selfbooking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.R;
import com.braravel.ambameter.util.DateUtils;
import com.braravel.ambameter.util.RouteUrlBuilder;
import com.braravel.ambameter.support.BookingService;
import com.braravel.ambameter.support.LocationService;
import com.braravel.ambameter.support.TimeFormatter;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelfBooking extends android.support.v4.app.FragmentActivity implements OnClickListener {

	private BookingService bookingService;

	List selectedAddresses = new ArrayList();
	List packageLabels;
	List packageIds;
	byte[] buffer = new byte[1024];
	Bundle extras;
	String todayDate,todayTime,deviceImei;
	String bookingType,packageId;
	String customerName,customerMobile;
	/**
	 * carType comes from the "Cartype" preference. It is sent as the type argument of the package
	 * list URL and as the journey-type argument of both booking URLs.
	 */
	String carType;
	String userOid;
	String tokenId;
	String fareAmount = "0.0";
	String distanceAmount = "0.0";

	SharedPreferences loginPrefs, gpsPrefs;
	EditText couponInput,usernameInput,mobileInput;
	Editor prefsEditor;
	TextView bookButton,pickupLabel,dropLocView,dateTimeView;
	RadioGroup tariffGroup;
	String otpPwd;
	Spinner packageSpinner;
	CheckBox couponCheck;
	/**
	 * packageChosen of 0 means no package; onClick warns when the package tariff is checked while
	 * it is still 0.
	 */
	int packageChosen;
	int batteryStatus;
		
	Location lastLocation;
	Double gpsLatitude, gpsLongitude;
	Double latitude, longitude;
	String companyId,driverOid;
	String timeText,mapType,pickupFlag;

	String dropAddress;
	String packageListReply,packageListText,pickupDateTime,fareCode,organizationId;
	AlertDialog alertDialog;

	/**
	 * tripId stays 0 on this screen and is the trip id sent with each location update.
	 */
	long tripId;

	ImageView carImage1,carImage2,carImage3,carImage4;

	int gpsWaitCount = 1;
	Double speed = 0.0,bearing = 0.0;
	ProgressDialog progressDialog;
	String currentDate,currentTime;

	Context context;
	ConnectivityManager connectivityManager;
	NetworkInfo networkInfo;
	
	LocationManager locationManager;
	
	 @Override
		protected void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState); 
	    	carImage1 =(ImageView)findViewById(R.id.car1);
	    	carImage2 =(ImageView)findViewById(R.id.car2);
	    	carImage3 =(ImageView)findViewById(R.id.car3);
	    	carImage4 =(ImageView)findViewById(R.id.car4);
	    
			dateTimeView =(TextView)findViewById(R.id.tv_datetime);
			couponInput =(EditText)findViewById(R.id.et_couponcode);
			usernameInput=(EditText)findViewById(R.id.et_username);
			mobileInput=(EditText)findViewById(R.id.et_mobile);
			dropLocView=(TextView)findViewById(R.id.et_drop_loc);
			tariffGroup=(RadioGroup)findViewById(R.id.rad_group_tariff);
			couponCheck=(CheckBox)findViewById(R.id.check_box_coupon);
			packageSpinner=(Spinner)findViewById(R.id.package_spinner);
			pickupLabel=(TextView)findViewById(R.id.tv_pickup_loc);
			bookButton=(TextView)findViewById(R.id.tv_callbooking);
			
			context=this;
		    
			bookingType="1";
			packageId = "0";
			
			// Creating a shared preference file for gps
			gpsPrefs =	getSharedPreferences("GPSPref", Context.MODE_PRIVATE);
			// Creating a shared preference file for user login
			loginPrefs = getSharedPreferences("LoginPref", Context.MODE_PRIVATE);


			carType = loginPrefs.getString("Cartype","");

			 companyId = loginPrefs.getString("CompanyID","");
			 driverOid = loginPrefs.getString("DriverOID","");
			 userOid = loginPrefs.getString("UserOID","");
			 tokenId = loginPrefs.getString("TokenID","");
			 organizationId = loginPrefs.getString("OrganzId","");
			 
			tripId = 0;
			 deviceImei = gpsPrefs.getString("DeviceImeiNo", "");
			 bookingService = new BookingService();
			 loginPrefs =	getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
			 gpsPrefs = getSharedPreferences("GPSPref", Context.MODE_PRIVATE);
			 prefsEditor = loginPrefs.edit();
			 
			 // Maptype selects the branch in checkGpsAndFetch. "O" and "G" each have a branch; any
			 // other value, including the default "", does nothing there.
			 mapType = loginPrefs.getString("Maptype", "");
			 
			 todayDate = DateUtils.getDate();
		     extras = getIntent().getExtras();
		     
		     

		     
		     currentDate = TimeFormatter.currentDate();   
		     currentTime = TimeFormatter.currentTime();
		     DatePicker picker = new DatePicker(getApplicationContext());
		     TimePicker timePick = new TimePicker(getApplicationContext());
			int hour = timePick.getCurrentHour();
			int min = timePick.getCurrentMinute();
			int year = picker.getYear();
			int month = picker.getMonth()+1;
			int day = picker.getDayOfMonth();
			String dateString = day+"-"+month+"-"+year;
			// The platform's last known GPS location, not the stored GPSLat value, decides below
			// whether the screen continues or goes home; it is null when the provider has no fix.
			locationManager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			 lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm a",Locale.ENGLISH);
			java.util.Date parsed;
			  Time pickupTime;
				// "02:30 PM" becomes currentDate + " 14$30$00": java.sql.Time prints the parsed
				// time in the default zone, and each colon becomes "$". A ParseException leaves
				// pickupDateTime null.
				try {
					parsed = parseFormat.parse(currentTime);
					pickupTime = new Time(parseFormat.parse(parseFormat.format(parsed)).getTime());
					pickupDateTime = currentDate + ' '+pickupTime.toString().replace(":", "$");
				} catch (ParseException e) {
					e.printStackTrace();
				}
		 
		      connectivityManager = (ConnectivityManager)this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		     // getActiveNetworkInfo returns null when no network is active, which is what the
		     // first branch below tests.
		     networkInfo = connectivityManager.getActiveNetworkInfo();

			 
		       // With no network, only a toast is shown. With no last platform GPS fix, the screen
		       // returns to HomeActivity and finishes. fetchPackageList below still runs in all three
		       // cases.
		       if(networkInfo == null){
		       	Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();			        	
		        }else if(lastLocation == null)
		        {
		        	Toast.makeText(getApplicationContext(), "Searching for GPS location", Toast.LENGTH_SHORT).show();
		        	 
		        	 // Unlike onBackPressed, this path passes TimeFormatter.TOTAL_FARE as
		        	 // avilEmptyKm and adds FLAG_ACTIVITY_NEW_TASK.
		        	 Intent mHomeIntent = new Intent(this,HomeActivity.class);
				     mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 	 mHomeIntent.putExtra("avilEmptyKm", TimeFormatter.TOTAL_FARE);
		 			 startActivity(mHomeIntent);
				 	 finish();
		        	 
		        }else
		       
		       {
		    	   // The location update goes first, then checkGpsAndFetch, which may start a
		    	   // booking request straight away.
		    	   sendLocationWhenGpsReady();
		    	  checkGpsAndFetch();
		       }
		       
		       fetchPackageList();    
	 }

	 
	 // Method for loading gps location into latitude and longitude variables, and call the send method.
	 	private void sendLocationWhenGpsReady() {

	 		// A missing preference reads back as long 0, i.e. 0.0, which the latitude test below
	 		// treats as no fix.
	 		latitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
	 		longitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
	 		  
	 		todayDate = DateUtils.getDate();
	 		todayTime = DateUtils.getTime();
	 		// If gps has been found
	 		if (latitude != 0) {
	 			
	 			// The counter starts at 1, so the call from onCreate sends an update with a fix and
	 			// resets it; after that every second call sends.
	 			if (gpsWaitCount == 1){

	 				batteryStatus = gpsPrefs.getInt("BatteryStatus", 0);

	 				// Sending the location update.
	 				bookingService.sendLocationUpdate(this.getApplicationContext(), tripId, deviceImei, latitude,longitude, todayDate, todayTime, speed, bearing, batteryStatus,companyId);

	 				//Resetting the counter value
	 				gpsWaitCount = 0;
	 			}else{
	 				gpsWaitCount++;
	 			}
	 		}
	 	}
	  	
	/**
	 * No progress dialog is shown for this load. The URL and this screen go to PackageListFetcher
	 * on a new thread, so the list arrives after onCreate returns.
	 */
	public void fetchPackageList(){
	    			  		
	      	RouteUrlBuilder href = new RouteUrlBuilder();       
            String url = href.packageListUrl(companyId,userOid,tokenId,carType);
  

				new Thread(new PackageListFetcher(this, url)).start();
				      

	}
	
 /**
  * The passed address fills the pickup-location argument of the booking URL. Name and mobile are
  * sent as the literal "null", and the last argument "1" differs from the manual screen's "0".
  */
 public void submitBooking(final String pickupAddress) {

	 
		 pickupFlag = "0";
		 customerMobile = "null";
		 customerName = "null";
	 
		 RouteUrlBuilder href = new RouteUrlBuilder();       
         String url = href.bookingUrl(customerMobile, customerName,carType, bookingType, packageId, pickupFlag, pickupAddress, String.valueOf(gpsLatitude), String.valueOf(gpsLongitude),pickupDateTime,companyId,driverOid ,deviceImei,dropAddress,fareAmount,distanceAmount,userOid,tokenId,organizationId,"1");
         // Only spaces are encoded, e.g. "Main Rd" becomes "Main%20Rd"; here the pickup and drop
         // addresses are not escaped first, so "/", "?", "&" and ":" stay as given.
         String functionUrl =url.replace(" ", "%20");
			new SelfBookingTask(this).execute(new String[]{functionUrl});
		 
	
 }

		
	 /**
	  * Only this screen and the URL reach SelfAddressLoader on the new thread; mapType and
	  * notifyId are not passed on.
	  */
	 public void fetchAddress(String GpsUrl, final String mapType,  final String notifyId) {
	 	 new Thread(new SelfAddressLoader(this, GpsUrl)).start();
	
	  }
	 
	 /**
	  * Both branches first need LocationService to report a found location with the GPS and
	  * network providers both enabled; otherwise they only toast "Searching for GPS".
	  */
	 public void checkGpsAndFetch(){
		 if(mapType.equals("O")){
			 
				// With "O" no address lookup is made. The stored coordinates are read into
				// gpsLatitude and gpsLongitude, and if the platform still has a last GPS fix,
				// submitWithoutAddress books at once.
				LocationService cgps = new LocationService(this);
				
				if(cgps.isLocationFound() &&  cgps.isGpsEnabled()  && cgps.isNetworkEnabled()){

				long gpsLoadTime = cgps.getGpsTime();
				long networkLoadTime = cgps.getNetworkTime();
				
				
				if(cgps.isGpsEnabled()){

						gpsLatitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
						gpsLongitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
						
						locationManager = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
						 lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						   
						   if(lastLocation != null){
							   submitWithoutAddress();
						   }
					
				}else{										
						Toast.makeText(getApplicationContext(), "Searching for GPS", Toast.LENGTH_SHORT).show();
				}
			}else{
				
				Toast.makeText(getApplicationContext(), "Searching for GPS", Toast.LENGTH_SHORT).show();
				} 
		 }
	 	 else if(mapType.equals("G")){
	 		 
	 			// With "G" the stored fix must be non-zero. Its address URL then goes to
	 			// fetchAddress on a background thread, and this branch submits no booking itself.
	 			LocationService cgps = new LocationService(this);
	 			
	 			if(cgps.isLocationFound() &&  cgps.isGpsEnabled()  && cgps.isNetworkEnabled()){

	 				long gpsLoadTime = cgps.getGpsTime();
	 				long networkLoadTime = cgps.getNetworkTime();
	 				
	 				
	 				if(cgps.isGpsEnabled()){
	 					gpsLatitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
	 					gpsLongitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
	 					         if (gpsLatitude != 0) {
						
	 					RouteUrlBuilder href = new RouteUrlBuilder();       
	 					String getGpsUrl = href.addressUrl(gpsLatitude, gpsLongitude);
	 						//Calling a Function to get address from GPS Location to show it in pickup location..
	 					fetchAddress(getGpsUrl,timeText, "1");	 				
	 					         }
	 				}else{										
		 					Toast.makeText(getApplicationContext(), "Searching for GPS", Toast.LENGTH_SHORT).show();
		 				}
	 				}else{
	 					
	 					Toast.makeText(getApplicationContext(), "Searching for GPS", Toast.LENGTH_SHORT).show();
		 				} 
				 }

		 
	 }
	 
	 /**
	  * Builds the same URL as submitBooking but with the literal "null" as pickup location. It
	  * uses gpsLatitude and gpsLongitude as set by checkGpsAndFetch; a Double that is still null
	  * would be sent as "null" by String.valueOf.
	  */
	 public void submitWithoutAddress(){
	 
		 
		 
		 pickupFlag = "0";
		 customerMobile = "null";
		 customerName = "null";
		 
		 RouteUrlBuilder href = new RouteUrlBuilder();       
         String url = href.bookingUrl(customerMobile, customerName,carType, bookingType, packageId, pickupFlag, "null", String.valueOf(gpsLatitude), String.valueOf(gpsLongitude),pickupDateTime,companyId,driverOid ,deviceImei,dropAddress,fareAmount,distanceAmount,userOid,tokenId,organizationId,"1");
         String functionUrl =url.replace(" ", "%20");
			new SelfBookingTask(this).execute(new String[]{functionUrl});
		
	 	
	 }
	 
	/**
	 * A new alert is built on each call, and setCancelable(false) keeps the back key from
	 * dismissing it. Its only button is OK, handled by HomeNavigationListener, and alertDialog
	 * keeps the reference so onPause can dismiss it.
	 */
	public void showBookingFailed(){
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Booking Failed").setCancelable(false)
					.setPositiveButton("OK", new HomeNavigationListener(this));
			alertDialog = builder.create();
			alertDialog.show();
	  }
		 
	public void showProgress() {
		// Created once and reused. It cannot be cancelled, so it stays up until hideProgress
		// dismisses it.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this,
					R.style.MyTheme);
			progressDialog.setMessage("Please wait...");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
		}
		progressDialog.show();
	}

	// Method to hide progress message.
	public void hideProgress() {
		// Does nothing when the dialog was never created or is already hidden.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	 @Override
		public void onBackPressed() {
		 
		
		 // Returns to HomeActivity with avilEmptyKm 0.0 and finishes, so this screen leaves the
		 // back stack.
		 Intent mHomeIntent = new Intent(this.getApplicationContext(),HomeActivity.class);
		 	Bundle mbundle = new Bundle();
	 		mbundle.putDouble("avilEmptyKm", 0.0000);
	 		mHomeIntent.putExtras(mbundle);
	 		startActivity(mHomeIntent);
	 
	       finish();
	 }
	 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_callbooking: {

			  // Only the package check is made here. If the package tariff is checked while
			  // packageChosen is still 0, the user is warned; in every other case this tap does
			  // nothing further.
			  int checkedRadioButtonId = tariffGroup.getCheckedRadioButtonId();
				
				if (checkedRadioButtonId == R.id.rad_package) {
			if(packageChosen==0)
			{
				Toast.makeText(getApplicationContext(), "Choose your Journey Package!", Toast.LENGTH_LONG).show();
			}
				}
			break;
		}
		case R.id.et_drop_loc: {


				 // setRetainInstance(true) keeps the dialog object across configuration changes.
				 // setCaller gives it this screen, whose application context the dialog passes to
				 // the page bridge.
				 AddressSearchDialog dA = new AddressSearchDialog();
				 dA.setRetainInstance(true);
				 dA.setCaller(this, "1");
				 dA.setCancelable(true);
				 dA.show(getSupportFragmentManager(), "Address");
				 
				break;
			}
		}
	}
    @Override
	protected void onDestroy() {
		// Dismisses a showing progress dialog before the activity's window goes away.
		hideProgress();
		super.onDestroy();
	}
	
	 @Override
	 protected void onPause() {
		 super.onPause();

	    // The failure alert is dismissed and the reference cleared when the screen pauses;
	    // showBookingFailed builds a fresh one on its next call.
	    if ( (alertDialog != null) && alertDialog.isShowing() ) {
	        alertDialog.dismiss();
	    }
	    alertDialog = null;

	 }

	 /**
	  * Only calls through to the superclass; this screen schedules no poller that would need
	  * restarting here or stopping in onStop.
	  */
	 public void onResume() {
		 super.onResume();
	  
	 }

	 public void onStop() {
		 super.onStop();
	 }
}
