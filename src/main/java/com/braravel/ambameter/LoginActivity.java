/*
 * Login screen. onCreate opens the LoginPref, GPSAlert and GPSPref preferences, records the date
 * and time, and wires the sign-in and register links to listener classes. handleLoginResponse
 * takes the server reply. On code 1 it stores the driver profile and connection settings, saves a
 * session through BookingService, starts DataSendService, applies the language through
 * SessionStarter and opens HomeActivity. Back clears the logged-in flag and returns to the
 * launcher.
 */
package com.braravel.ambameter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.braravel.ambameter.support.TimeFormatter;
import com.braravel.ambameter.util.DateUtils;

/**
 * This Activity is used for Login into the Application.
 * It will be navigated from the MainActivity.
 * Form Fields are username and Password.
 * 
 * The App will be authorized if the fields are entered correctly and the service will start running
 * in background.
 * And then user will be navigated to the HomeActivity.
 */

public class LoginActivity extends Activity {
	EditText usernameField;
	EditText passwordField;
	private TextView signButton;
	private TextView registerButton;
	
	private SharedPreferences loginPrefs;
	private SharedPreferences.Editor loginEditor;
	
	private SharedPreferences gpsAlertPrefs;
	private SharedPreferences.Editor gpsAlertEditor;
	
	private SharedPreferences gpsPrefs;
	private SharedPreferences.Editor gpsEditor;
	
	private TelephonyManager telephonyManager;
	
	String deviceId;
	private String resultCode,driverOid,driverName,driverMobileNo,vehicleNo;
	private String userOid;
	private String companyId;
	String username;
	String password;
	private String organzId;
	private String tcpIp;
	private String tcpPort;
	private String tokenId;
	private String deviceImeiNo;
	private String driverPhoto;
	private String mapType;
	private String meterType;
	private String carType;
	private String companyName;
	private String ambaTaxi;
	private String assignBooking;
	private String currentDate;
	private String currentTime;
	private String button1;
	private String button2;
	private String button3;
	private String languages;
	private Intent serviceIntent;
	
	private com.braravel.ambameter.support.BookingService sessionHelper; 
	
	String[] buttonValue;
	
	/**
	 * The response is "~"-separated, with the result code in field 0; empty fields, trailing ones
	 * too, are kept. If there is more than one field, indices 1 to 21 are read (18 is skipped), so
	 * fewer than 22 fields throws. Only code "1" stores a session. A single field with code 0, 2
	 * or 3 shows a toast, and any other code does nothing.
	 */
	public void handleLoginResponse(String result) {
		
		// A stop of DataSendService is requested for every reply, before parsing.
		serviceIntent=new Intent(getApplicationContext(),DataSendService.class);
		stopService(serviceIntent);
		
		String[] results=result.split("~", -1);
		resultCode=results[0];
		
		if(results.length>1){
			driverOid=results[1];
			userOid=results[2];
			companyId=results[3];
			driverName=results[4];
			driverMobileNo=results[5];
			vehicleNo=results[6];
			tcpIp=results[7];
			tcpPort=results[8];
			deviceImeiNo=results[9];
			organzId=results[10];
			tokenId=results[11];
			mapType=results[13];
			meterType=results[14];
			carType=results[15];
			companyName=results[16];
			ambaTaxi=results[17];
			
			
			// Field 19 is a comma list. An empty first value sets all three buttons to "0"; for
			// example "5,7,9" gives 5, 7 and 9. A non-empty list needs at least three values, or
			// reading index 1 or 2 throws.
			buttonValue = results[19].split(",");
			
			if(buttonValue[0].equals("")){
				button1="0";
				button2="0";
				button3="0";
			}else{
				button1=buttonValue[0];
				button2=buttonValue[1];
				button3=buttonValue[2];
			}
			
			languages=results[20];
			assignBooking=results[21];
			
			// A photo value of "0" is kept as is. Otherwise the first "0x" is removed, so "0x1A2B"
			// becomes "1A2B".
			if(results[12].equals("0")){
				driverPhoto=results[12];
			}else{
				driverPhoto=results[12].replaceFirst("0x", "");
			}
			
			// The code is checked only after every field has been parsed, so a malformed
			// multi-field reply throws even when its code is not 1.
			if(resultCode.equals("1")){
				loginEditor.putBoolean("isLoggedIn",true);
				loginEditor.putBoolean("isHome",true);
				loginEditor.putString("DriverOID",driverOid);
				loginEditor.putString("UserOID",userOid);
				loginEditor.putString("CompanyID",companyId);
				loginEditor.putString("OrganzId",organzId);
				loginEditor.putString("DriverName",driverName);
				loginEditor.putString("DriverMobileNo",driverMobileNo);
				loginEditor.putString("VehicleNo",vehicleNo);
				loginEditor.putString("TcpIp",tcpIp);
				// A non-numeric port throws here before commit, so none of this login's values are
				// saved.
				loginEditor.putInt("TcpPort",Integer.parseInt(tcpPort));
				loginEditor.putString("TokenID", tokenId);
				loginEditor.putString("DriverPhoto",driverPhoto);
				loginEditor.putString("Maptype",mapType);
				loginEditor.putString("Metertype",meterType);
				loginEditor.putString("Cartype",carType );
				loginEditor.putString("companyname", companyName);
				loginEditor.putString("AMBATAXI", ambaTaxi);
				loginEditor.putString("button1", button1);
				loginEditor.putString("button2", button2);
				loginEditor.putString("button3", button3);
				loginEditor.putString("languages",languages);
				loginEditor.putString("assignBooking", assignBooking);
				loginEditor.commit();
				
				// Login clears LocDialogStatus; onBackPressed sets it back to true.
				gpsAlertEditor.putBoolean("LocDialogStatus",false);
				gpsAlertEditor.commit();
				
				// The IMEI is stored in GPSPref, not LoginPref.
				gpsEditor.putString("DeviceImeiNo",deviceImeiNo);
				gpsEditor.commit();
				
				
				// currentDate and currentTime come from DateUtils at onCreate, not at the time of the
				// response.
				sessionHelper.saveSession(getApplicationContext(), deviceImeiNo, currentDate, currentTime, companyId, userOid, tokenId, organzId);
				
				serviceIntent=new Intent(getApplicationContext(),DataSendService.class);
				startService(serviceIntent);
				
				//setting current language
				com.braravel.ambameter.support.SessionStarter.start(LoginActivity.this,languages);

				Intent mainintent = new Intent(getApplicationContext(),HomeActivity.class);
				// The avilEmptyKm extra carries TimeFormatter.TOTAL_FARE.
				mainintent.putExtra("avilEmptyKm", TimeFormatter.TOTAL_FARE);
				startActivity(mainintent);
				// Finishing removes the login screen, so Back from HomeActivity does not return
				// here.
				finish();
			}		
		}else{
			// A reply with a single field reaches this branch.
			if(resultCode.equals("0")){
				Toast.makeText(getApplicationContext(), "Invalid Username or Password!", Toast.LENGTH_LONG).show();	
			}else if(resultCode.equals("2")){
				Toast.makeText(getApplicationContext(), "Credentials Invalid !", Toast.LENGTH_LONG).show();
			}else if(resultCode.equals("3")){
				Toast.makeText(getApplicationContext(), "Your Device is not Registered with Us.Please Contact Admin!", Toast.LENGTH_LONG).show();
			}
		}
		
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		sessionHelper = new com.braravel.ambameter.support.BookingService();
		
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = telephonyManager.getDeviceId();
		// Mode 0 is MODE_PRIVATE, and all three preference files are opened the same way.
		loginPrefs = getSharedPreferences("LoginPref", 0);
		loginEditor = loginPrefs.edit();
		
		gpsAlertPrefs = getSharedPreferences("GPSAlert", 0);
		gpsAlertEditor = gpsAlertPrefs.edit();
		
		gpsPrefs = getSharedPreferences("GPSPref", 0);
		gpsEditor = gpsPrefs.edit();
		
		currentDate = DateUtils.getDate();
		currentTime=DateUtils.getTime();
		
		
		usernameField = (EditText) findViewById(R.id.etusername);
		passwordField = (EditText) findViewById(R.id.etpassword);
		signButton = (TextView) findViewById(R.id.signbtn);
		registerButton = (TextView) findViewById(R.id.register);
		signButton.setOnClickListener(new SignInClickListener(this));
		registerButton.setOnClickListener(new RegisterLinkClickListener(this));
		
	}

	@Override
	public void onBackPressed() {
		
		// Back logs the driver out, sets LocDialogStatus to true, sends the user to the launcher
		// home screen and finishes this activity.
		loginEditor.putBoolean("isLoggedIn",false);
		loginEditor.commit();
		gpsAlertEditor.putBoolean("LocDialogStatus",true);
		gpsAlertEditor.commit();
		
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(startMain, 0);
		finish();

	}

}
