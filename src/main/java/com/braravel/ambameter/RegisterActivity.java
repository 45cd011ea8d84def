/*
 * Registration form. onCreate binds the fields, puts the device id into the IMEI field and fills
 * the size spinner. It hands the close, date and register taps to separate listener classes, which
 * share state through this activity's fields. handleRegisterResponse turns the server reply into
 * one of three toasts. It reads imeiForCheck, which must be set before a reply arrives.
 */
package com.braravel.ambameter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.braravel.ambameter.dialog.DatePickerDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This Activity is used to Register In the Application.
 * Form Fields are username,Password,Driver Name,Vehicle Number,Phone Number,Imei Number,Email Id,Expiry Date,Experience,Address,ValidFrom,ValidTo.
 * 
 * The Imei Number is filled in from the device.
 */
public class RegisterActivity extends FragmentActivity implements View.OnClickListener{
	EditText usernameField;
	EditText passwordField;
	EditText driverNameField;
	EditText vehicleNameField;
	EditText phoneNumberField;
	EditText imeiField;
	EditText emailField;
	EditText experienceField;
	EditText addressField;
	TextView expiryDateView,validFromView,validToView;
	
    private String selectedSize;
    
    Spinner sizeSpinner;
	private TextView registerButton;
	private Button closeButton;
	
	private TelephonyManager telephonyManager;
	
	final DatePickerDialogFragment datePicker = new DatePickerDialogFragment();
	
	Intent serviceIntent;
	private String imei;
	
	String driverName,phoneNumber,sizeCode,imeiForCheck;
	
	String emailPattern;
	
	/**
	 * Any response other than one character is treated as a failure; only a second "~" field equal
	 * to the IMEI sent means that IMEI is already registered.
	 */
	public void handleRegisterResponse(String result) {
		serviceIntent=new Intent(getApplicationContext(),DataSendService.class);
		stopService(serviceIntent);
		
		// split without a limit drops trailing empty fields, so "x~" yields a single element.
		String[] results=result.split("~");
		
		// A single-character response means the registration went through
		if(result.length()==1){
			Toast.makeText(getApplicationContext(),"Registration Successfully.. Our Administration will call you shortly.", Toast.LENGTH_LONG).show();
		}else{
			// The length check keeps index 1 in range. For example, reply "0~123" with
			// imeiForCheck "123" reports the IMEI as already registered.
			if(results.length>1 && imeiForCheck.equals(results[1])){
				Toast.makeText(getApplicationContext(),"Imei Number Already Registered", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(getApplicationContext(),"Registration Failed.Try Again..", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * sizeCode is derived here from the initial selection; RegisterClickListener derives it again
	 * from the spinner on each click, so the size sent is the one picked.
	 */
	public void setupSizeSpinner() {
		// The entries map to codes in list order: Small is 1, Medium is 2, and anything else is 3.
		List<String> categories = new ArrayList<String>();
		categories.add("Small");
		categories.add("Medium");
		categories.add("Large");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(RegisterActivity.this,android.R.layout.simple_spinner_item, categories);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sizeSpinner.setAdapter(dataAdapter);
		// With the list just set, the selection is the first entry, so the initial sizeCode is
		// "1".
		selectedSize = sizeSpinner.getSelectedItem().toString();
		
		if(selectedSize=="Small"){sizeCode="1";
		}else if(selectedSize=="Medium"){sizeCode="2";
		}else{sizeCode="3";}
	}

	/**
	 * Taps are handled by the listener objects set in onCreate; this interface method does
	 * nothing.
	 */
	@Override
	public void onClick(View v) {
	}

	String username;
	String password;
	String vehicleName;
	String mobileNumber;
	String email;
	String validFrom;
	String validTo;
	String expiryDate;
	String experience;
	String address;
	String contactNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		driverNameField = (EditText) findViewById(R.id.DriverName);
		vehicleNameField = (EditText) findViewById(R.id.VehicleName);
		phoneNumberField = (EditText) findViewById(R.id.PhoneNumber);
		imeiField = (EditText) findViewById(R.id.ImeiNumber);
		emailField = (EditText) findViewById(R.id.EmailID);
		expiryDateView = (TextView) findViewById(R.id.expiryDate);
		experienceField = (EditText) findViewById(R.id.experience);
		addressField = (EditText) findViewById(R.id.address);
		validFromView = (TextView) findViewById(R.id.validfrom);
		validToView = (TextView) findViewById(R.id.validto);
		registerButton = (TextView)findViewById(R.id.register);
		sizeSpinner = (Spinner)findViewById(R.id.spinner);
		closeButton = (Button) findViewById(R.id.closebutton);
		
		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		imei = telephonyManager.getDeviceId();
		imeiField.setText(imei);
			
		setupSizeSpinner();
		
		// The date dialog can be dismissed with Back or by tapping outside it.
		datePicker.setCancelable(true);
		emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
		new SimpleDateFormat ("dd-MM-yyyy",Locale.ENGLISH);
        
		closeButton.setOnClickListener(new LoginClickListener(this));
		// Listener names follow their order here, not the form: First is valid-to, Second is
		// expiry and Third is valid-from.
		validToView.setOnClickListener(new FirstDatePickerListener(this));
	    expiryDateView.setOnClickListener(new SecondDatePickerListener(this));
	    validFromView.setOnClickListener(new ThirdDatePickerListener(this));
	    registerButton.setOnClickListener(new RegisterClickListener(this));
	}
	
}
