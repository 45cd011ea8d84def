/*
 * Runs the screen where a booking is keyed in by hand for a customer. onCreate reads the login and
 * GPS preferences and may count or send a location update. It schedules locationPoller on a
 * Handler after five seconds and starts background threads for the package list and, when a GPS
 * fix is stored, the pickup address. Tapping the drop field opens AddressSearchDialog. Tapping
 * book checks the tariff and package; submitBooking then validates the form, escapes both
 * addresses and hands the finished URL to BookingTask. onPause and onStop cancel the poller, and
 * onResume posts it again.
 */
package com.braravel.selfbooking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.R;
import com.braravel.ambameter.util.DateUtils;
import com.braravel.ambameter.util.RouteUrlBuilder;
import com.braravel.ambameter.support.BookingService;
import com.braravel.ambameter.support.TimeFormatter;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ManualBooking extends android.support.v4.app.FragmentActivity implements OnClickListener {
	private BookingService bookingService;
	SharedPreferences gpsPrefs,loginPrefs;

	RadioButton packageButton;

	EditText mobileInput,usernameInput;
	TextView bookButton,dropLocView;
	RadioGroup tariffGroup,checkLayout;
	RadioButton packageRadio,localRadio,car1Radio,car2Radio,car4Radio;
	ProgressDialog progressDialog;
	/**
	 * packageId starts as "0", which onClick treats the same as "", "null" and "undefined": no
	 * package picked.
	 */
	String  companyId, organizationId,driverOid,userOid,tokenId,deviceImei,pickupLocation,dropAddress,customerName,customerMobile,journeyType,bookingType,packageId,pickupFlag;
	String packageListReply,pickupAddress;
	Double latitude,longitude;
	String todayDate,todayTime;
	/**
	 * Kept as text because submitBooking compares fareAmount with the literal "0.0" to decide
	 * whether the drop address counts as absent.
	 */
	String fareAmount = "0.0";
	String distanceAmount = "0.0";
	Double gpsLatitude, gpsLongitude;
	
	String currentDate,currentTime,pickupDateTime,packageListText,addressReply;
	int batteryStatus;
	
	List<String> packageLabels = null;
	List<String> packageIds = null;

	/**
	 * gpsWaitCount starts at 0, so with a stored fix sendLocationWhenGpsReady sends only on every
	 * second call: 0 becomes 1, then the next call sends and resets it to 0.
	 */
	int clickedPackageId,packageIndex,gpsWaitCount=0;
	Double speed=0.0,bearing=0.0 ;

	private Runnable locationPoller;
	Handler handler;
	List selectedAddresses = new ArrayList();
	byte[] buffer = new byte[1024];
	Button states[][] = new Button[4][4];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.selfbooking);
    	car1Radio =(RadioButton)findViewById(R.id.car1);
    	car2Radio =(RadioButton)findViewById(R.id.car2);
    	car4Radio =(RadioButton)findViewById(R.id.car4);
    			    	
    	usernameInput=(EditText)findViewById(R.id.et_username);
    	mobileInput=(EditText)findViewById(R.id.et_mobile);
    	dropLocView=(TextView)findViewById(R.id.et_drop_loc);
    	bookButton=(TextView)findViewById(R.id.tv_callbooking);
    	tariffGroup =(RadioGroup) findViewById(R.id.rad_group_tariff);
    	checkLayout =(RadioGroup)findViewById(R.id.checkLayout1);
		packageRadio=(RadioButton)findViewById(R.id.rad_package);
		localRadio=(RadioButton)findViewById(R.id.rad_local);
		
		journeyType="1";
		bookingType="1";
		packageId="0";
		// Set on click listener on the booking button
		bookButton.setOnClickListener(this);
		// Creating a shared preference file for gps
		gpsPrefs =	getSharedPreferences("GPSPref", Context.MODE_PRIVATE);
		// Creating a shared preference file for user login
		loginPrefs = getSharedPreferences("LoginPref", Context.MODE_PRIVATE);	
		 companyId = loginPrefs.getString("CompanyID","");
		 driverOid = loginPrefs.getString("DriverOID","");
		 userOid = loginPrefs.getString("UserOID","");
		 tokenId = loginPrefs.getString("TokenID","");
		 organizationId = loginPrefs.getString("OrganzId","");
		 deviceImei = gpsPrefs.getString("DeviceImeiNo", "");
		 // bookingService is created before the first sendLocationWhenGpsReady call. With
		 // gpsWaitCount at 0, that first call only raises the counter to 1, even with a fix.
		 bookingService = new BookingService();
		 
		 loginPrefs =	getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
		 gpsPrefs = getSharedPreferences("GPSPref", Context.MODE_PRIVATE);
		 
		 
		 
		 todayDate = DateUtils.getDate();
		 sendLocationWhenGpsReady();
		 // The poller is posted once here after 5000 ms; onResume, which follows onCreate, posts
		 // it again, and onPause or onStop remove every pending post of it.
		 handler = new Handler();
		 locationPoller = new RefreshRunnable(this);
	        handler.postDelayed(locationPoller, 5000);
	         
		    //Getting current time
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
			
			SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm a",Locale.ENGLISH);
			java.util.Date parsed;
			  Time pickupTime;
				// currentTime is parsed as "hh:mm a" with English AM/PM, e.g. "02:30 PM".
				// java.sql.Time prints it as "14:30:00" in the default time zone, and each colon
				// becomes "$", giving currentDate + " 14$30$00". On a ParseException the trace is
				// printed and pickupDateTime stays null.
				try {
					parsed = parseFormat.parse(currentTime);
					pickupTime = new Time(parseFormat.parse(parseFormat.format(parsed)).getTime());
					pickupDateTime = currentDate + ' '+pickupTime.toString().replace(":", "$");
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Both loads run on their own threads, so their results arrive after onCreate
				// returns; fetchPackageList shows the progress dialog before its thread starts.
				fetchPackageList();
				requestPickupAddress();
				
				// A tap on the drop field goes to onClick's et_drop_loc case, which opens
				// AddressSearchDialog rather than taking typed text.
				dropLocView.setOnClickListener(this);
				dropLocView.setInputType(InputType.TYPE_NULL);
				 tariffGroup.setOnCheckedChangeListener(new RideTypeChangeListener(this));
				 car1Radio.setOnClickListener(new ShowFirstOptionListener(this));
				 car2Radio.setOnClickListener(new ShowSecondOptionListener(this));
				 car4Radio.setOnClickListener(new HideOptionsListener(this));
    }
    
	
  	// Method for loading gps location into latitude and longitude variables, and call the send method.
  	final void sendLocationWhenGpsReady() {

  		// Reading from gps shared preferences
  		latitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
  		longitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
  		
  		//Reading the android date
  		todayDate = DateUtils.getDate();
  		//Reading the android time
  		todayTime = DateUtils.getTime();
  		// If gps has been found
  		if ((latitude != 0)) {
  			
  			// Reached only with a stored fix. A missing GPSLat reads back as long 0, which
  			// longBitsToDouble turns into 0.0. The first qualifying call only counts; the second
  			// sends with trip id 0 and the stored battery status, then the cycle starts over.
  			if (gpsWaitCount == 1){
  				// Find battery status from shared preferences
  				batteryStatus = gpsPrefs.getInt("BatteryStatus", 0);

  				// Sending the location update.
  				bookingService.sendLocationUpdate(this.getApplicationContext(), 0, deviceImei, latitude,longitude, todayDate, todayTime, speed, bearing, batteryStatus,companyId);

  				//Resetting the counter value
  				gpsWaitCount = 0;
  			}else{
  				gpsWaitCount++;
  			}
  		}
  	}
  	 
  	
  	//Method to get the address from GPS location
  	public void loadAddress(String GpsUrl,final  String mapType) {
		 // Only this screen and the URL reach AddressLoader on the new thread; mapType is not
		 // passed on.
		 new Thread(new AddressLoader(this, GpsUrl)).start();
   		
   }

  public void fetchPackageList(){
	  
	  // Shown on the UI thread before the request thread starts; hideProgress is the matching
	  // public call that dismisses it.
	  showProgress();
      RouteUrlBuilder href = new RouteUrlBuilder();
      // journeyType is set to "1" in onCreate and is sent as the list's type argument.
      String url = href.packageListUrl(companyId, userOid, tokenId, journeyType);
      new Thread(new PackageListLoader(this, url)).start();
}
  
  public void requestPickupAddress(){

	  gpsLatitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
		gpsLongitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
		
		  // No address request is made until a fix is stored. gpsLatitude and gpsLongitude keep
		  // these values, and submitBooking later sends them as the booking coordinates.
		  if (gpsLatitude != 0.0) {
		
		  RouteUrlBuilder url = new RouteUrlBuilder();       
		String getGpsUrl = url.addressUrl(gpsLatitude, gpsLongitude);

		loadAddress (getGpsUrl, "1");
		  }
  }
  
  public void submitBooking(){
	   // pickupAddress is only read here; while it is null the booking sends the literal "null" as
	   // pickup location.
	   pickupLocation = pickupAddress;
	   Log.d("pickup location",String.valueOf(pickupLocation));
	  dropAddress = dropLocView.getText().toString().trim();
		customerName = usernameInput.getText().toString().trim();
		customerMobile = mobileInput.getText().toString().trim();
		pickupFlag = "0";
		
		
		// Checks stop at the first failure, each with its own toast: empty name, empty mobile,
		// then a mobile whose trimmed length is not exactly 10, so "98765" is rejected.
		if(customerName.equals("")){
			Toast.makeText(getApplicationContext(), "Enter Name !", Toast.LENGTH_LONG).show();
		}else if(customerMobile.equals("")){
			Toast.makeText(getApplicationContext(), "Enter MobileNumber !", Toast.LENGTH_LONG).show();
		}else if(customerMobile.length() != 10){
			Toast.makeText(getApplicationContext(), "Invalid MobileNumber !", Toast.LENGTH_LONG).show();
		}else {
		
		
		if(pickupLocation != null){
			
			// The replacements keep URL-significant characters out of the address and run in this
			// order: "/" to "~", "?" to a space, "&" to "$", ":" to "$$". For example "Flat 2/B:
			// A&B" becomes "Flat 2~B$$ A$B".
			pickupLocation = pickupLocation.replace("/", "~");
			pickupLocation=pickupLocation.replace("?", " ");
			pickupLocation=pickupLocation.replace("&", "$");
			pickupLocation=pickupLocation.replace(":", "$$");
			}
		else
			{
			pickupLocation="null";
		}

			
		// An empty drop with fare "0.0" is sent as "null" with zero fare and distance. An empty
		// drop with any other fare goes through the escaping and stays an empty string.
		if(dropAddress.equals("") && fareAmount .equals("0.0")){
		dropAddress = "null";
		fareAmount = "0.0";
		distanceAmount ="0.0" ;
		}else{
			dropAddress = dropAddress.replace("/", "~");
			dropAddress=dropAddress.replace("?", " ");
			dropAddress=dropAddress.replace("&", "$");
			dropAddress=dropAddress.replace(":", "$$");
		}
	  
		RouteUrlBuilder url = new RouteUrlBuilder();
	 
	   String manualBookingURL = url.bookingUrl(customerMobile, customerName, journeyType, bookingType, packageId, pickupFlag, pickupLocation,
			 String.valueOf(gpsLatitude), String.valueOf(gpsLongitude),pickupDateTime,companyId,driverOid,deviceImei,dropAddress,fareAmount ,distanceAmount,userOid,tokenId,organizationId,"0");

// Only spaces are percent-encoded, after the builder has assembled the URL, so "Main Rd" travels
// as "Main%20Rd". Spaces that came from a "?" replacement end up as %20 too.
manualBookingURL = manualBookingURL.replace(" ", "%20");

	   new BookingTask(this).execute(new String[]{manualBookingURL});
  }
  }
  
  public void returnToHome()
  {
 	 // Opens HomeActivity with avilEmptyKm set to 0.0 and finishes this screen, so it leaves the
 	 // back stack; onBackPressed does the same steps inline.
 	 Intent mHomeIntent = new Intent(this.getApplicationContext(),HomeActivity.class);
 		Bundle mbundle = new Bundle();
 		mbundle.putDouble("avilEmptyKm", 0.0000);
 		mHomeIntent.putExtras(mbundle);
 		startActivity(mHomeIntent);
 		finish();
  }
  
	//Method to display progress message.
	public void showProgress() {
		// Created once and reused. The user cannot cancel it, so it stays up until hideProgress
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
			
			  // The package tariff also needs a real packageId. Any other tariff, or none checked
			  // (id -1), goes straight to submitBooking.
			  int checkedRadioButtonId = tariffGroup.getCheckedRadioButtonId();
				
				if (checkedRadioButtonId == R.id.rad_package) {
					
					if(packageId.equals("0") || packageId.equals("") || packageId.equals("null") || packageId.equals("undefined"))
					{	
						Toast.makeText(getApplicationContext(), "Please Select a Package List", Toast.LENGTH_LONG).show();

					}else submitBooking();

				} else {
					submitBooking();
				}

			break;
		}
		case R.id.et_drop_loc: {

		
			android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
			AddressSearchDialog dA = new AddressSearchDialog();
			 // setRetainInstance(true) keeps the dialog object across configuration changes; its
			 // onActivityCreated then binds it to whichever screen it is attached to.
			 dA.setRetainInstance(true);
			 // The dialog builds its WebView with the application context of its caller, which is
			 // this screen.
			 dA.setCaller(ManualBooking.this, "1");
			 dA.setCancelable(true);
			 dA.show(fm, "Address");
			 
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
   		// removeCallbacks drops every pending post of locationPoller, so it does not run while the
   		// screen is paused until onResume schedules it again.
   		handler.removeCallbacks(locationPoller);
   		 
   	}
   	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		 handler.postDelayed(locationPoller, 5000);
		  
	}

	@Override
	protected void onStop() {
		
		 super.onStop();
		 
		 // Repeats the removal from onPause, so no post is left pending once the screen is
		 // stopped.
		 handler.removeCallbacks(locationPoller);
		 
	}
}
