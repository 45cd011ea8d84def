package com.braravel.ambameter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;

import com.braravel.ambameter.support.TimeFormatter;
import com.braravel.ambameter.util.DateUtils;

/**
 * This is MainActivity which checks the app version after 5000ms.
 * 
 * If the user not yet logged in then they will be navigated to the LoginActivity.
 * If the user is logged in then they will be navigated to the HomeActivity.
 */
public class MainActivity extends Activity {
	public Handler handler;
	public Runnable checkRunnable;
	
	private SharedPreferences loginPrefs;
	private SharedPreferences.Editor loginEditor;
	
	private SharedPreferences gpsAlertPrefs;
	private SharedPreferences.Editor gpsAlertEditor;
	private SharedPreferences gpsPrefs;
	
	private com.braravel.ambameter.support.BookingService sessionHelper;
	
	private boolean isLoggedIn;
	private String companyId;
	private String organzId;
	private String userOid;
	private String tokenId;
	private String deviceImeiNo;
	private String currentDate;
	private String currentTime;
	private String languages;

	 /**
	  * A logged-in driver gets a fresh session, with currentDate and currentTime taken from DateUtils
	  * now, and goes to HomeActivity. Anyone else goes to LoginActivity.
	  */
	 private void navigateNext() {
		if (isLoggedIn) {
			// The saved language is applied before HomeActivity starts.
			com.braravel.ambameter.support.SessionStarter.start(MainActivity.this,languages);
			loginEditor.putBoolean("isHome", true);		
			loginEditor.commit();
			
			currentDate = DateUtils.getDate();
			currentTime=DateUtils.getTime();
			
			
			sessionHelper.saveSession(getApplicationContext(), deviceImeiNo, currentDate, currentTime, companyId, userOid, tokenId, organzId);
			Intent mainintent = new Intent(getApplicationContext(),HomeActivity.class);
			mainintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainintent.putExtra("avilEmptyKm", TimeFormatter.TOTAL_FARE);
			startActivity(mainintent);
			finish();
		} else {
			Intent mainintent = new Intent(getApplicationContext(),LoginActivity.class);
			mainintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mainintent);
			finish();
		}
	}
	
	ConnectivityManager connectivityManager;
	NetworkInfo networkInfo;
    final int requiredState = 1;
    int matchCount = 0;
    
    /**
     * The server version must be a decimal integer; a NumberFormatException is not caught here.
     * Any installed versionCode that differs, higher or lower, shows a blocking dialog whose only
     * button closes the activity.
     */
    public void checkVersion(String version) {
		// A splash already left (Back while the check ran) neither navigates nor shows the dialog.
		if (isFinishing()) return;
		try {			
			if (getPackageManager().getPackageInfo(getPackageName(), 0).versionCode == Integer.parseInt(version)) {
				++matchCount;
				navigateNext();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this); 
				builder.setCancelable(false);
				builder.setMessage("Please Update latest Version from Play Store !");
	            builder.setPositiveButton("OK", 
	            		new DialogInterface.OnClickListener() {  
	                        @Override  
	                        public void onClick(DialogInterface dialog, int which) {
	                        	MainActivity.this.finish();
	                        }  
	            });
	            builder.show();
			}
		} catch (PackageManager.NameNotFoundException e) {
			// On this path neither navigation nor the dialog happens, so the screen stays as it
			// is.
			e.printStackTrace();
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        loginPrefs = getSharedPreferences("LoginPref", 0);
        loginEditor = loginPrefs.edit();
        
        // Read once at creation. The empty defaults are only passed on when isLoggedIn is true.
        companyId = loginPrefs.getString("CompanyID", "");
        organzId = loginPrefs.getString("OrganzId", "");
        userOid = loginPrefs.getString("UserOID", "");
        tokenId = loginPrefs.getString("TokenID", "");
        languages = loginPrefs.getString("languages", "");
        
        gpsPrefs = getSharedPreferences("GPSPref",0);
		deviceImeiNo=gpsPrefs.getString("DeviceImeiNo", "");
        
        
        
        gpsAlertPrefs = getSharedPreferences("GPSAlert", 0);
        gpsAlertEditor = gpsAlertPrefs.edit();
        // Reset to true on every launch. LoginActivity clears it after a successful login.
        gpsAlertEditor.putBoolean("LocDialogStatus",true);
        gpsAlertEditor.commit();
        
        isLoggedIn = loginPrefs.getBoolean("isLoggedIn", false);
        sessionHelper = new com.braravel.ambameter.support.BookingService();
        
        handler = new Handler();
        checkRunnable = new ConnectivityChecker(this);
        // ConnectivityChecker first runs 5 s after creation, then every 5 s until the splash closes.
        handler.postDelayed(checkRunnable, 5000);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash left before its check ran drops the pending check.
		handler.removeCallbacks(checkRunnable);
	}

}
