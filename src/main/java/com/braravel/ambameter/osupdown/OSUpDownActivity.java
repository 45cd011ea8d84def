/*
 * Runs the fare meter screen for an outstation up-and-down trip, driving either a Google map or an
 * osmdroid map depending on the stored MapType. onCreate reads driver and device settings from
 * LoginPref and GPSPref and the tariff from the launching intent's extras. It copies the fares
 * into TariffPref as raw double bits, starts OSDistanceCalcService, sets up the chosen map and
 * restores the trip markers. GPS fixes then move the driver marker, and a refresh runnable is
 * posted in onResume and removed in onStop. The stop view or the keypad's OK key leads to
 * finishTrip, which reads the running totals back from TariffPref, saves the trip through
 * BookingService and shows a non-cancelable TripEndDialog.
 */
package com.braravel.ambameter.osupdown;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.braravel.ambameter.R;
import com.braravel.ambameter.dialog.TripEndDialog;
import com.braravel.ambameter.meter.MeterDistanceCalcService;
import com.braravel.ambameter.packages.PackageDistanceCalcService;
import com.braravel.ambameter.util.RouteUrlBuilder;
import com.braravel.ambameter.tasks.OSUpDownRouteTask;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.osmdroid.views.MapView;

/**
 * Acts as its own LocationListener, click listener and long-click listener. GPS fixes, keypad
 * keys, the stop view, menu views and the panic view all come back to this instance. Most branches
 * test MapType for "G" or "O" and Metertype for "A" or "M", and do nothing for other values.
 */
public class OSUpDownActivity extends FragmentActivity implements LocationListener,
View.OnClickListener, View.OnLongClickListener {

	/**
	 * Holds the manually typed fare; onClick sets its input type to TYPE_NULL, so digits arrive
	 * through the on-screen key buttons rather than a soft keyboard.
	 */
	private EditText amounteditText;
	private Button button1, button2, button3, button4, button5, button6,
			button7, button8, button9, button0, BT10, BT15, BT20,
			buttonDot, buttonOK, buttonClear, buttonCancel;

	private ImageButton imgBtnMenu;
	private ImageView imgViewStop, imgViewDriver;

	private VideoView vvAds;
	private ScrollView svMenu;
	TextView tvTotalFare, tvDistance, tvDistMeter, tvMinutes, tvDuration;
	private TextView tvFare, tvVehNo,
	     tvDurationTitle, tvFareTitle, tvMap, tvVideo, tvDriverName, ibPanic;
    ListView lv_customer_list;
	/**
	 * _Flag_Price is the EditText's own Editable, so appending to it changes the shown text in
	 * place; _Clear_Price is used the same way for deleting.
	 */
	Editable _Flag_Price, _Clear_Price;
	int _length, Driver_ID;
	FragmentManager manager;
	RelativeLayout rlLayout;
	LinearLayout LL_All, LL_Fare, LL_Wait, LL_Distance, LL_Duration, LL_Menu,
			LL_Balance;
	
	int SelectcheckId;
	RadioButton RB1, RB2;
	Bundle bundle;
	
	private MapView OSmapView;
	private org.osmdroid.views.MapController OSMapController;
	private org.osmdroid.util.GeoPoint packageGeoPoint, fromGeoPoint, toGeoPoint,
			lastGeoPoint, tripStartGeoPoint, tripEndGeoPoint;
	/**
	 * Single osmdroid marker reference; every marker helper replaces it with a new Marker, so it
	 * always points at the most recently built marker.
	 */
	private org.osmdroid.views.overlay.Marker myiteminizedoverlay;
	private String button1Text, button2Text, button3Text, WaitingTime, BookingRef;
	String errorMessage, errorSource, Duration, TotalFareStr, TotalKmStr;
	private String DriverName, DriverOID, Vehno, CompanyId, OrganzId, UserOID, TokenId, MapType, Metertype,
			BookingOID;
	
	Handler mHandler;
	private Runnable mRunnable;

	LocationManager locationManager;
	private MarkerOptions tripStartMarkerOptions, routeStartMarkerOptions, tripEndMarkerOptions;

	DecimalFormat distanceformat = new DecimalFormat("##.#");

	/**
	 * editor writes GPSPref and editor1 writes TariffPref. Doubles go in as
	 * Double.doubleToLongBits and come back through longBitsToDouble, so a missing key (default 0)
	 * reads as 0.0.
	 */
	private Editor editor, editor1, tripEndEditor, customerEditor;
	private SharedPreferences sp, sharedPref, sp2, sp3, tripEndPref;
	private Context context;
	com.braravel.ambameter.support.BookingService tripRecorder;
	private String MeterFare;
	/**
	 * Tariff values filled from intent extras in onCreate; finishTrip overwrites CouponFare,
	 * DriverBatta, DayAddtFare and MinKm, and reads the totals from TariffPref.
	 */
	private Double MinKm, NightAddtFare, DayAddtFare, CouponFare, WaitFare, StartFare, ManualFare,
			RideFare, TotalFare, TotalRideFareStr, TotalWaitFare, DriverBatta,
			OutStationType, OSUpDownFare;

	/**
	 * GPSLat and GPSLng come from GPSPref and stay 0.0 when nothing is stored; fetchRouteData and
	 * refreshTripMarkers treat 0.0 as having no usable fix.
	 */
	private Double EndLat, EndLng, FromLat, FromLng, ToLat, ToLng,
			GPSLat, GPSLng;

	String DeviceImeiNo, TripDate, TripTime;

	/**
	 * Set only from getLastKnownLocation during startup; onLocationChanged never assigns it, so
	 * the end coordinates passed to finishTrip come from that start-time fix or from GPSPref.
	 */
	Location lastLocation;
	private String currentLocationLabel = "My Location";
	private int TariffID;
	private long TripID;

	private SupportMapFragment fragment;
	private com.google.android.gms.maps.GoogleMap map;

	/**
	 * currentLatLng follows each Google-mode fix and is one of the three points showRouteBounds
	 * fits on screen.
	 */
	private com.google.android.gms.maps.model.LatLng currentLatLng, tripStartLatLng, fromLatLng, toLatLng;
	private com.google.android.gms.maps.model.Marker tripStartMarker, tripEndMarker, destMarker;

	private com.google.android.gms.maps.model.CameraPosition cameraPosition;
	
	/**
	 * Left empty so the back key does not close the meter screen while a trip is running.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on for as long as this window is visible, so the meter stays readable
		// during the trip.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.os_updown_tariff);

		rlLayout = (RelativeLayout) findViewById(R.id.relative);
		LL_All = (LinearLayout) findViewById(R.id.AlllinearLayout);
		LL_Fare = (LinearLayout) findViewById(R.id.linearLayout);
		LL_Wait = (LinearLayout) findViewById(R.id.linearLayout1);
		LL_Distance = (LinearLayout) findViewById(R.id.linearLayout2);
		LL_Duration = (LinearLayout) findViewById(R.id.linearLayout3);
		LL_Menu = (LinearLayout) findViewById(R.id.linearLayout4);

		amounteditText = (EditText) findViewById(R.id.Rupees);
		LL_Balance = (LinearLayout) findViewById(R.id.display_balance);

		button1 = (Button) findViewById(R.id.one);
		button2 = (Button) findViewById(R.id.two);
		button3 = (Button) findViewById(R.id.three);
		button4 = (Button) findViewById(R.id.four);
		button5 = (Button) findViewById(R.id.five);
		button6 = (Button) findViewById(R.id.six);
		button7 = (Button) findViewById(R.id.seven);
		button8 = (Button) findViewById(R.id.eight);
		button9 = (Button) findViewById(R.id.nine);
		BT10 = (Button) findViewById(R.id.ten);
		BT15 = (Button) findViewById(R.id.fifteen);
		BT20 = (Button) findViewById(R.id.twenty);
		button0 = (Button) findViewById(R.id.Zero);
		buttonDot = (Button) findViewById(R.id.dot_button);
		buttonOK = (Button) findViewById(R.id.OK_Button);
		buttonClear = (Button) findViewById(R.id.clear_Button);
		buttonCancel = (Button) findViewById(R.id.closeKeypad);

		tvTotalFare = (TextView) findViewById(R.id.tv_total_fare);
		tvFare = (TextView) findViewById(R.id.tv_fare);
		tvDistance = (TextView) findViewById(R.id.tv_distance);
		tvDistMeter = (TextView) findViewById(R.id.tv_distance_meter);
		tvMinutes = (TextView) findViewById(R.id.tv_minutes);
		tvDriverName = (TextView) findViewById(R.id.tv_driver_name);
		tvDuration = (TextView) findViewById(R.id.tv_duration);
        lv_customer_list = (ListView) findViewById(R.id.lv_customer_list);
		tvMap = (TextView) findViewById(R.id.tv_map);
		tvVideo = (TextView) findViewById(R.id.tv_video);
		imgViewStop = (ImageView) findViewById(R.id.tv_stop);
		imgBtnMenu = (ImageButton) findViewById(R.id.ib_menu);
		ibPanic = (TextView) findViewById(R.id.ib_panic);
		imgViewDriver = (ImageView) findViewById(R.id.iv_driver);
		vvAds = (VideoView) findViewById(R.id.vv_ads);
		svMenu = (ScrollView) findViewById(R.id.sv_menu);

		tvDurationTitle = (TextView) findViewById(R.id.tv_duration_title);
		tvFareTitle = (TextView) findViewById(R.id.tv_fare_title);
		tvVehNo = (TextView) findViewById(R.id.tv_veh_no);

		// GPSPref holds the last fix and the running trip id, LoginPref
		// holds driver and device settings, and TariffPref holds fares and running totals.
		sp = this.getSharedPreferences("GPSPref", Context.MODE_PRIVATE);
		sp2 = this.getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
		sp3 = this.getSharedPreferences("TariffPref", Context.MODE_PRIVATE);
		editor = sp.edit();
		editor1 = sp3.edit();
		// Resets the stored duration to "00:00" on every creation; restoreTripState reads this key
		// back, so the screen starts from zero duration.
		editor1.putString("Duration", "00:00");
		editor1.commit();
		DeviceImeiNo = sp.getString("DeviceImeiNo", "");
		DriverName = sp2.getString("DriverName", "");
		Vehno = sp2.getString("VehicleNo", "");
		CompanyId = sp2.getString("CompanyID", "");
		OrganzId = sp2.getString("OrganzId", "");
		UserOID = sp2.getString("UserOID", "");
		TokenId = sp2.getString("TokenID", "");
		DriverOID = sp2.getString("DriverOID", "");
		MapType = sp2.getString("Maptype", "");
		Metertype = sp2.getString("Metertype", "");
		button1Text = sp2.getString("button1", "");
		button2Text = sp2.getString("button2", "");
		button3Text = sp2.getString("button3", "");
		
		// The three preset buttons take their labels from LoginPref; pressing one copies its label
		// into the fare field as a whole amount.
		BT10.setText(button1Text);
		BT15.setText(button2Text);
		BT20.setText(button3Text);

		tripStartMarkerOptions = new MarkerOptions();

	    tvDriverName.setText(DriverName);
		tvVehNo.setText(Vehno);

		Duration = "00:00";
		TotalFareStr = "0.0";
		tvDuration.setText(Duration);
		
		// The extras must be present: every tariff value is read from them, and getDouble returns
		// 0.0 for any missing key.
		bundle = getIntent().getExtras();
	    SelectcheckId = bundle.getInt("selectcheckId");
	    
	    RB1 = (RadioButton) findViewById(R.id.radioButton1);
	    RB2 = (RadioButton) findViewById(R.id.radioButton2);
	     
		Driver_ID = bundle.getInt("DriverID");
		bundle.getString("url");
	    
	    OSmapView=(MapView) findViewById(R.id.osmmap);
        
    	fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
    	map = fragment.getMap();
    
        // "G" shows the Google fragment and hides the osmdroid view, and "O" does the reverse. For
        // any other value neither branch runs and both views keep their layout visibility.
        if (MapType.equals("G")) {
        	OSmapView.setVisibility(View.GONE);
    		fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
    		map = fragment.getMap();
    		fragment.getView().setVisibility(View.VISIBLE);
    		
        }
        
    	if (MapType.equals("O")) {
    		
    		fragment.getView().setVisibility(View.GONE);
    		OSmapView=(MapView)findViewById(R.id.osmmap);
        	OSmapView.setVisibility(View.VISIBLE);
	        OSmapView.setBuiltInZoomControls(true);
	        OSmapView.setMultiTouchControls(true);
	   		OSmapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
	   		// With the data connection off, osmdroid downloads no tiles, so only tiles already on
	   		// the device are drawn.
	   		OSmapView.setUseDataConnection(false);
	   		
	   		OSMapController = (org.osmdroid.views.MapController) OSmapView.getController();    
	   		
	   		OSmapView.setOnTouchListener(new OverlayTouchListener(this));
	   		
    	}
 
		
		try {

			button1.setOnClickListener(this);
			button2.setOnClickListener(this);
			button3.setOnClickListener(this);
			button4.setOnClickListener(this);
			button5.setOnClickListener(this);
			button6.setOnClickListener(this);
			button7.setOnClickListener(this);
			button8.setOnClickListener(this);
			button9.setOnClickListener(this);
			button0.setOnClickListener(this);
			buttonDot.setOnClickListener(this);

			BT10.setOnClickListener(this);
			BT15.setOnClickListener(this);
			BT20.setOnClickListener(this);

			buttonOK.setOnClickListener(this);
			buttonClear.setOnClickListener(this);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		tripRecorder = new com.braravel.ambameter.support.BookingService();
		
		
       TariffID=bundle.getInt("tariffId");
	    TripID=bundle.getLong("tripId");
	   
	    OSUpDownFare=bundle.getDouble("OSUpDownFare");
	   	StartFare=bundle.getDouble("StartFare");		
		DayAddtFare=bundle.getDouble("DayAddtFare");		
		WaitFare=bundle.getDouble("WaitFare");		
		NightAddtFare=bundle.getDouble("NightAddtFare");
		CouponFare=bundle.getDouble("CouponFare");	
		DriverBatta=bundle.getDouble("DriverBatta");
		OutStationType=bundle.getDouble("OutStationType");		
		RideFare=bundle.getDouble("RideFare");		
		MinKm=bundle.getDouble("MinKm");
		
		BookingOID=bundle.getString("BookingOID");
		 FromLat=bundle.getDouble("FromLat");
		 FromLng=bundle.getDouble("FromLng");
		 ToLat=bundle.getDouble("toLat");
		 ToLng=bundle.getDouble("toLng");	
      
          
		    // Written to TariffPref so other readers of that file see the per-km rate;
		    // RunningTripID goes into GPSPref as well as TariffPref.
		    editor1.putLong("OSUpDownFare", Double.doubleToLongBits(OSUpDownFare));
		    editor1.commit();
		    editor.putLong("RunningTripID", TripID);
		    editor.commit();
     
         // For a rate of 12.0 this shows the amountFormat string followed by "12.0/km".
         tvFare.setText(getString(R.string.amountFormat)+OSUpDownFare+"/km");
	    
		editor1.putLong("DayAddtFare", Double.doubleToLongBits(DayAddtFare));
	    editor1.putLong("NightAddtFare", Double.doubleToLongBits(NightAddtFare));
	    editor1.putLong("WaitFare", Double.doubleToLongBits(WaitFare));
	    editor1.putLong("MinKm", Double.doubleToLongBits(MinKm));
	    editor1.putLong("StartFare", Double.doubleToLongBits(StartFare));
	    editor1.putLong("RideFare", Double.doubleToLongBits(RideFare));
		editor1.putLong("DriverBatta", Double.doubleToLongBits(DriverBatta));
		editor1.putLong("RunningTripID", TripID);
        editor1.commit();
        
		tripRecorder = new com.braravel.ambameter.support.BookingService();
		// Distance is tracked by this service while the screen is open; finishTrip stops it
		// together with the two other distance services.
		Intent in = new Intent(getApplicationContext(),OSDistanceCalcService.class);
		startService(in);
		
   		manager = getSupportFragmentManager();
   
		// Turns "00:00" into "00:00:00"; restoreTripState later replaces Duration with the value
		// stored in TariffPref.
		Duration = Duration+":00";
		
		buttonCancel.setOnClickListener(new OverlayClickListener(this));
		// In Google mode, the stored fix becomes the trip start and the route request is sent
		// before initTripState runs. restoreTripState may then replace tripStartLatLng with the
		// last known GPS fix.
		if (MapType.equals("G")) {
			GPSLat = Double.longBitsToDouble(sp.getLong("GPSLat", 0));
			GPSLng = Double.longBitsToDouble(sp.getLong("GPSLng", 0));
			tripStartLatLng = new com.google.android.gms.maps.model.LatLng(GPSLat, GPSLng);
			fetchRouteData();
		}
		
		// A minimum time of 0 ms and distance of 0 m asks for every fix the provider gives;
		// restoreTripState registers this same listener again.
		if (MapType.equals("O")) {
			// Getting Location Manager
	        locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	        
			if (lastLocation != null) {
				showLocationOnOsMap(lastLocation);
			}
		}
	
		
		// Runs after the map objects and location manager are set up, because restoring the
		// markers uses map, OSmapView and OSMapController.
		initTripState();
		mHandler = new Handler();
		
		// Posted five seconds after each onResume and removed in onStop, so it only runs while the
		// screen is in the foreground.
		mRunnable = new OSUpDownRefreshTask(this);
        imgBtnMenu.setOnClickListener(this);
        tvMap.setOnClickListener(this);
        tvVideo.setOnClickListener(this);
        
        imgViewStop.setOnClickListener(this);
        
        // The panic view reacts only to a long press, so a short tap never sends an alert.
        ibPanic.setOnLongClickListener(this);
        
	}
	
	/**
	 * Every click first re-enables the stop view; after the stop view disables itself, pressing
	 * any other key turns it back on.
	 */
	public void onClick(View v) {
		
		amounteditText.setInputType(InputType.TYPE_NULL);
		imgViewStop.setEnabled(true);
		_Flag_Price = amounteditText.getText();
		switch (v.getId()) {
		case R.id.one:
			// Digit keys append their label, so "12" followed by the five key becomes "125".
			_Flag_Price = _Flag_Price.append(button1.getText());
			amounteditText.setText(_Flag_Price);
			break;
		case R.id.two:
			_Flag_Price = _Flag_Price.append(button2.getText());
			amounteditText.setText(_Flag_Price);
			break;
		case R.id.three:
			_Flag_Price = _Flag_Price.append(button3.getText());
			amounteditText.setText(_Flag_Price);
			break;
		case R.id.ten:
			// Preset keys replace the whole text rather than append, so "125" followed by the ten
			// key shows only that key's label.
			amounteditText.setText(BT10.getText());
			break;
		case R.id.four:
			_Flag_Price = _Flag_Price.append(button4.getText());
			amounteditText.setText(_Flag_Price);
			break;
		case R.id.five:
			_Flag_Price = _Flag_Price.append(button5.getText());
			amounteditText.setText(_Flag_Price);
			break;
		case R.id.six:
			_Flag_Price = _Flag_Price.append(button6.getText());
			amounteditText.setText(_Flag_Price);
			break;
		case R.id.fifteen:
			amounteditText.setText(BT15.getText());
			break;
		case R.id.seven:
			_Flag_Price = _Flag_Price.append(button7.getText());
			amounteditText.setText(_Flag_Price);
			break;
		case R.id.eight:
			_Flag_Price = _Flag_Price.append(button8.getText());
			amounteditText.setText(_Flag_Price);
			break;
		case R.id.nine:
			_Flag_Price = _Flag_Price.append(button9.getText());
			amounteditText.setText(_Flag_Price);
			break;
		case R.id.twenty:
			amounteditText.setText(BT20.getText());
			break;
		case R.id.Zero:
			_Flag_Price = _Flag_Price.append(button0.getText());
			amounteditText.setText(_Flag_Price);
			break;
		case R.id.dot_button:
			_Flag_Price = _Flag_Price.append(buttonDot.getText());
			amounteditText.setText(_Flag_Price);
			break;
		// Deletes the last character of the live Editable; when the field is empty, nothing
		// happens.
		case R.id.clear_Button:
			_Clear_Price = this.amounteditText.getEditableText();
			_length = _Clear_Price.length();
			if (_length > 0)
				_Clear_Price.delete(_length - 1, _length);
			break;
		// OK trims the text, rejects an empty entry with a toast, parses the rest as the manual
		// fare and ends the trip.
		case R.id.OK_Button:
			String text = amounteditText.getText().toString().trim();

			if (text.isEmpty() || text.length() == 0 || text.equals("")
					|| text == null) {
				Toast.makeText(getApplicationContext(),
						"Please Enter Amount", Toast.LENGTH_LONG).show();
			} else {
				// The dot key can be pressed more than once, so the text is not always a number.
				// Input such as "." or "1..2" is refused and left in place to be corrected.
				double ManuallyFare;
				try {
					ManuallyFare = Double.parseDouble(text);
				} catch (NumberFormatException e) {
					Toast.makeText(getApplicationContext(),
							"Please Enter Amount", Toast.LENGTH_LONG).show();
					break;
				}
				
				// Stored under "manually" so that finishTrip can read it back as ManualFare when
				// Metertype is "M"; the field is cleared once the value is stored.
				editor1.putLong("manually", Double.doubleToLongBits(ManuallyFare));
				editor1.commit();
				amounteditText.setText("");
				// Google mode ends the trip at tripStartLatLng. Other modes use the start-time GPS
				// fix, or the GPSPref coordinates when there was none.
				if (MapType.equals("G")) {
					finishTrip(OSUpDownActivity.this, TripID, DeviceImeiNo,
								TripDate, TripTime, TariffID,
								tripStartLatLng.latitude, tripStartLatLng.longitude,
								BookingOID,CouponFare, "1",DriverBatta,DayAddtFare,MinKm,Duration);
				  
				}	
				else if (MapType.equals("O")) {
					finishTrip(OSUpDownActivity.this, TripID, DeviceImeiNo,
							TripDate, TripTime, TariffID,
							lastLocation != null ? lastLocation.getLatitude() : GPSLat, lastLocation != null ? lastLocation
							.getLongitude() : GPSLng, BookingOID,CouponFare, "1",DriverBatta,DayAddtFare,MinKm,Duration);
				} else
					finishTrip(OSUpDownActivity.this, TripID, DeviceImeiNo,
							TripDate, TripTime, TariffID, lastLocation != null ? lastLocation.getLatitude() : GPSLat,
							lastLocation != null ? lastLocation.getLongitude() : GPSLng, BookingOID,CouponFare, "1",DriverBatta,DayAddtFare,MinKm,Duration);

			}
			break;
			// The stop view disables itself at once, so a second tap cannot start a second trip
			// end before onClick runs again.
			case R.id.tv_stop:
			   imgViewStop.setEnabled(false);
			  	
			  	if (MapType.equals("G")) {
					    editor1.commit();
					 // With an automatic meter ("A"), the fare panels are hidden and the trip ends
					 // with the computed fare. With a manual meter ("M"), the panels are shown
					 // instead and the trip ends later through the OK key.
					 if(Metertype.equals("A"))
					 {
						LL_All.setVisibility(View.GONE); 
						LL_Fare.setVisibility(View.GONE);
						LL_Wait.setVisibility(View.GONE);
						LL_Distance.setVisibility(View.GONE);
						LL_Duration.setVisibility(View.GONE);
						LL_Menu.setVisibility(View.GONE);
					 	
						 finishTrip(OSUpDownActivity.this, TripID, DeviceImeiNo,
							TripDate, TripTime, TariffID,
							tripStartLatLng.latitude, tripStartLatLng.longitude,
							BookingOID,CouponFare, "1", DriverBatta,DayAddtFare,MinKm,Duration);
					 }
					 else if(Metertype.equals("M"))
					 {
						 // No finishTrip call here; the manual path waits for the typed fare and
						 // the OK key.
						 LL_All.setVisibility(View.VISIBLE); 
							LL_Fare.setVisibility(View.VISIBLE);
							LL_Wait.setVisibility(View.VISIBLE);
							LL_Distance.setVisibility(View.VISIBLE);
							LL_Duration.setVisibility(View.VISIBLE);
							LL_Menu.setVisibility(View.VISIBLE);
							
						}
					 
					}
			    	
			    	else if (MapType.equals("O")) {
			    		editor1.commit();
			    		 if(Metertype.equals("A"))
						 {
							LL_All.setVisibility(View.GONE); 
							LL_Fare.setVisibility(View.GONE);
							LL_Wait.setVisibility(View.GONE);
							LL_Distance.setVisibility(View.GONE);
							LL_Duration.setVisibility(View.GONE);
							LL_Menu.setVisibility(View.GONE);
						 	
							 finishTrip(OSUpDownActivity.this, TripID, DeviceImeiNo,
								TripDate, TripTime, TariffID,
								lastLocation != null ? lastLocation.getLatitude() : GPSLat, lastLocation != null ? lastLocation.getLongitude() : GPSLng, BookingOID,CouponFare, "1", DriverBatta,DayAddtFare,MinKm,Duration);
						 	}
						 else if(Metertype.equals("M"))
						 {
							 LL_All.setVisibility(View.VISIBLE); 
								LL_Fare.setVisibility(View.VISIBLE);
								LL_Wait.setVisibility(View.VISIBLE);
								LL_Distance.setVisibility(View.VISIBLE);
								LL_Duration.setVisibility(View.VISIBLE);
								LL_Menu.setVisibility(View.VISIBLE); 
						 }
				    	}
			  	break;
		
		}

	}

	/**
	 * Passes each GPS fix to the map type in use; for any other MapType, fixes are ignored.
	 */
	@Override
	public void onLocationChanged(Location location) {

		if (MapType.equals("G")) {
			
			showLocationOnGoogleMap(location);
		}	
		if (MapType.equals("O")) {
			
			showLocationOnOsMap(location);
		}
		
	}

	/**
	 * Centres the osmdroid map on the fix at zoom 17 and puts the driver marker there.
	 */
	private void showLocationOnOsMap(Location Loc) {

		// GeoPoint in microdegrees
		int latitude= (int) (Loc.getLatitude()*1000000);
		int longitude= (int) (Loc.getLongitude()*1000000);

        org.osmdroid.util.GeoPoint packageGeoPoint = new org.osmdroid.util.GeoPoint(latitude,longitude);
		
		OSMapController.setCenter(packageGeoPoint);
			
		OSMapController.setZoom(17); 
		OSmapView.invalidate();
		
        myiteminizedoverlay = new org.osmdroid.views.overlay.Marker(OSmapView);

         // setDriverMarker clears all overlays, builds a new marker and stores it in
         // myiteminizedoverlay, so the next lines act on that new marker.
         setDriverMarker(packageGeoPoint);

         myiteminizedoverlay.setPosition(packageGeoPoint);

          Drawable Package_Icon = getResources().getDrawable(R.drawable.driver_marker);
         myiteminizedoverlay.setIcon(Package_Icon);
		
	}	
		
	/**
	 * Moves the trip start marker to each Google-mode fix and records the fix for showRouteBounds.
	 */
	private void showLocationOnGoogleMap(Location currentLocation) {

		currentLatLng = new com.google.android.gms.maps.model.LatLng(currentLocation.getLatitude(),currentLocation.getLongitude());
		
		// With no fix at the start the marker is not made yet; refreshTripMarkers makes it.
		if (tripStartMarker != null)
			tripStartMarker.setPosition(currentLatLng);

	}

	/**
	 * Single entry point used by onCreate for restoring map and meter state.
	 */
	private void initTripState() {
		restoreTripState();
	}
	
	/**
	 * Reloads the stored GPS fix, registers for GPS updates for the active map type, and reads the
	 * running meter strings from TariffPref. It then posts the display task and redraws the
	 * markers.
	 */
	final void restoreTripState() {

		GPSLat = Double.longBitsToDouble(sp.getLong("GPSLat", 0));
		GPSLng = Double.longBitsToDouble(sp.getLong("GPSLng", 0));
		
		if (MapType.equals("G")) {
			locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			if (lastLocation != null) {
				tripStartLatLng = new com.google.android.gms.maps.model.LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
			}
		}
		
		if (MapType.equals("O")) {
            locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            
			lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		
			if (lastLocation != null) {
				showLocationOnOsMap(lastLocation);
			
				// Uses the double-degree GeoPoint constructor, unlike showLocationOnOsMap.
				// packageGeoPoint stays null when there is no last known fix, and
				// refreshTripMarkers relies on it in osmdroid mode.
				packageGeoPoint = new org.osmdroid.util.GeoPoint(lastLocation.getLatitude(),lastLocation.getLongitude());
				myiteminizedoverlay = new org.osmdroid.views.overlay.Marker(OSmapView);
				setDriverMarker(packageGeoPoint);
				myiteminizedoverlay.setPosition(packageGeoPoint);
				Drawable Package_Icon = getResources().getDrawable(R.drawable.driver_marker);
				myiteminizedoverlay.setIcon(Package_Icon);
		
				myiteminizedoverlay.setOnMarkerClickListener(new TrackingMarkerTapListener(this));
			}
		}
	
		MeterFare = sp3.getString("MeterFare", "");
		TotalFareStr = sp3.getString("TotalFareStr", "");
		TotalKmStr=sp3.getString("TotalKmStr", "");
		Duration=sp3.getString("Duration", "");
		
		// Posting to a view queues the display task on the UI thread, so it runs after onCreate
		// returns.
		tvDistance.post(new OSUpDownDisplayTask(this));
		
		refreshTripMarkers();
		
	}

	/**
	 * Places or moves the trip start marker and frames the camera. Any exception is caught and
	 * printed, so a failure here does not stop onCreate.
	 */
	private void refreshTripMarkers() {

		try
		{
			if (MapType.equals("G")) {
                editor1.commit();
				// A latitude of exactly 0 is taken as no start position, and then no marker or
				// camera move is made.
				if (tripStartLatLng.latitude != 0) {
					if (tripStartMarker != null) {
						               
						// An existing marker is moved to the GPSPref coordinates; otherwise a new
						// marker is created at tripStartLatLng, which also seeds currentLatLng.
						tripStartMarker.setPosition(new com.google.android.gms.maps.model.LatLng(GPSLat, GPSLng) );
										
					} else {
						tripStartMarkerOptions
								.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.marker_trip_start))
								.position(tripStartLatLng).title(currentLocationLabel);
						
			            tripStartMarker = map.addMarker(tripStartMarkerOptions);
				
			            currentLatLng = new com.google.android.gms.maps.model.LatLng(tripStartLatLng.latitude, tripStartLatLng.longitude);
						
					}
					
					cameraPosition = new com.google.android.gms.maps.model.CameraPosition.Builder().target(tripStartLatLng).zoom(16f).build();
					map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					
					map.getUiSettings().setZoomControlsEnabled(true);
					tripStartMarker.showInfoWindow();
				}
			}
			
			// Runs only when packageGeoPoint was set from a last known fix. When it is null, the
			// getLatitude call throws, and the catch below absorbs the exception.
			if (MapType.equals("O") && packageGeoPoint.getLatitude() != 0) {
		
				if (tripStartMarker != null) {
					editor1.commit();
					
					myiteminizedoverlay = new org.osmdroid.views.overlay.Marker(OSmapView);
                    myiteminizedoverlay.setPosition(new org.osmdroid.util.GeoPoint( GPSLat, GPSLng));
                    setDriverMarker(packageGeoPoint);
                    locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, OSUpDownActivity.this);
                    myiteminizedoverlay.setPosition(packageGeoPoint);

			         Drawable Package_Icon = getResources().getDrawable(R.drawable.driver_marker);
			         myiteminizedoverlay.setIcon(Package_Icon);
			         myiteminizedoverlay.setOnMarkerClickListener(new MovedMarkerTapListener(this));

				} else {
					
					editor1.commit();
				    setDriverMarker(new org.osmdroid.util.GeoPoint( GPSLat, GPSLng));
					lastGeoPoint = new org.osmdroid.util.GeoPoint(packageGeoPoint.getLatitude(),packageGeoPoint.getLongitude());
                    locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, OSUpDownActivity.this);
                    myiteminizedoverlay.setPosition(packageGeoPoint);

                     Drawable Package_Icon = getResources().getDrawable(R.drawable.driver_marker);
 			         myiteminizedoverlay.setIcon(Package_Icon);
			         myiteminizedoverlay.setOnMarkerClickListener(new FirstMarkerTapListener(this));
		       }
				
				
				// Frames pickup and destination only when both a destination latitude and a stored
				// GPS latitude are non-zero.
				if ( ToLat != 0.0 &&
						 GPSLat != 0.0) {
				     showRouteBounds();
				 }
		}
		}
		catch (Exception e) {
		   e.printStackTrace();
		 }
	}
	
	/**
	 * Fits the current position, pickup and destination on the map. For a Google map this uses a
	 * bounds box; for osmdroid it pans to the pickup and then to the destination.
	 */
	private void showRouteBounds() {
		
		if (MapType.equals("G")) {
		com.google.android.gms.maps.model.LatLngBounds.Builder latLngBuilder = new com.google.android.gms.maps.model.LatLngBounds.Builder();

		fromLatLng = new com.google.android.gms.maps.model.LatLng(FromLat,FromLng);
        toLatLng = new com.google.android.gms.maps.model.LatLng(ToLat,ToLng);
        
		latLngBuilder.include(currentLatLng);
		latLngBuilder.include(fromLatLng);
		latLngBuilder.include(toLatLng);
		
		int padding = 10;

        int width = 250;
		int height = 250;
		
		
		// The explicit 250 by 250 pixel size with 10 pixels of padding lets the bounds update be
		// computed without waiting for the map's own layout size.
		com.google.android.gms.maps.CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latLngBuilder.build(), width, height, padding);
		map.moveCamera(cu);
        
        map.getUiSettings().setZoomControlsEnabled(true);

		}	
	
		if (MapType.equals("O")) {

			fromGeoPoint = new org.osmdroid.util.GeoPoint(FromLat,FromLng);
			toGeoPoint = new org.osmdroid.util.GeoPoint(ToLat,ToLng);
			
			OSMapController.animateTo(fromGeoPoint);
			OSMapController.animateTo(toGeoPoint);
			
		}
		
	}

	/**
	 * Requests a route from the stored GPS fix to the destination only when both latitudes are
	 * non-zero, and runs the request on OSUpDownRouteTask.
	 */
	private void fetchRouteData() {

			if ( ToLat != 0.0 &&
					 GPSLat != 0.0) {

			RouteUrlBuilder routeUrlBuilder = new RouteUrlBuilder();
			String url = routeUrlBuilder.buildUrl(GPSLat, GPSLng, ToLat, ToLng);

			new OSUpDownRouteTask(this).execute(url);
		}
	}
	
	/**
	 * Ends the trip. It records the arguments in fields, stops the distance services, and reads
	 * the stored totals from TariffPref. It then builds the fare strings, saves the trip, clears
	 * the customer details and shows the end dialog. The parameters named companyId and vehicleId
	 * are stored as TripDate and TripTime.
	 */
	public void finishTrip(Context context, long _id, String DeviceImeiNo,
			 String companyId, String vehicleId, 
			 int TariffID, double fromlLat,double fromLng,
		     String BookingId,Double couponFare,String rideTripStatus,double batta,double dayAddtFare,double minKm,String Duration){ 
		
		this.context = context;
		this.TripID=_id;
		this.DeviceImeiNo= DeviceImeiNo;
		this.TripDate= companyId;
		this.TripTime= vehicleId;
		this.TariffID = TariffID;
		this.EndLat=fromlLat;
		this.EndLng=fromLng;
		this.BookingOID=BookingId;
		this.CouponFare=couponFare;
		this.BookingRef=rideTripStatus;
		this.DriverBatta=batta;	
		this.DayAddtFare=dayAddtFare;
		this.MinKm=minKm;	
		this.Duration=Duration;
		
		
		sp3 = context.getSharedPreferences("TariffPref", Context.MODE_PRIVATE);
		sp2 = context.getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
		CompanyId = sp2.getString("CompanyID", "");
		OrganzId = sp2.getString("OrganzId", "");
		UserOID = sp2.getString("UserOID", "");
		TokenId = sp2.getString("TokenID", "");
		
		// The distance services are stopped before the stored totals are read below.
		context.stopService(new Intent(context, MeterDistanceCalcService.class));	
		context.stopService(new Intent(context, PackageDistanceCalcService.class));	
		context.stopService(new Intent(context, OSDistanceCalcService.class));
		Metertype = sp2.getString("Metertype", "");
	
		// DayAddtFare, MinKm and this.Duration are taken again from TariffPref below, so the
		// stored values override the arguments for these fields. The dialog and saveTripDetails
		// still use the argument values dayAddtFare, minKm and Duration.
		ManualFare=Double.longBitsToDouble(sp3.getLong("manually", 0));
        this.Duration=sp3.getString("Duration","00:00");
		WaitingTime = sp3.getString("WaitingTime", "00:00");
		TotalWaitFare=Double.longBitsToDouble(sp3.getLong("TotalWaitFare", 0));
		
		TotalKmStr=sp3.getString("TotalKmStr","0.0");
		
		NumberFormat.getInstance(new Locale("en", "US"));
		
		// Every total is read as raw double bits, so any key never written reads as 0.0.
		TotalFare=Double.longBitsToDouble(sp3.getLong("TotalFare", 0));
		TotalRideFareStr = Double.longBitsToDouble(sp3.getLong("TotalRideFareStr", 0));
		DayAddtFare=Double.longBitsToDouble(sp3.getLong("DayAddtFare", 0));
		MinKm=Double.longBitsToDouble(sp3.getLong("MinKm", 0));
	
		// An automatic meter shows the computed TotalFare and a manual meter shows the typed
		// ManualFare. For other meter types, TotalFareStr keeps the value read in
		// restoreTripState.
		if (Metertype.equals("A")) {
			
			// Locale.ENGLISH keeps the decimal point as a dot, so 512.46 becomes "512.5".
			TotalFareStr = ""+String.format(Locale.ENGLISH,"%.1f", TotalFare);

		}
		else if (Metertype.equals("M"))
		{
			
		TotalFareStr = ""+String.format(Locale.ENGLISH,"%.1f", ManualFare);
			
		}
		String TotalCouponFareStr = ""+String.format(Locale.ENGLISH,"%.1f", CouponFare);
		String TotalWaitFareStr = ""+String.format(Locale.ENGLISH,"%.1f", TotalWaitFare);
		String RideFareStr = ""+String.format(Locale.ENGLISH,"%.1f", TotalRideFareStr);
		String TotalBattaFareStr = ""+String.format(Locale.ENGLISH,"%.1f", batta);
		String TotalDaytFareStr = ""+String.format(Locale.ENGLISH,"%.1f", dayAddtFare);
		String TotalMinKmStr = ""+String.format(Locale.ENGLISH,"%.1f", minKm);

		// Builds a summary such as "TripID - 42, Kms - 12.5, Fare - " followed by the amountFormat
		// string and the fare. It is stored under tripEndVal in TripEndDetails.
		String tripEndTripId = "TripID - "+_id;
		String tripEndDistance = "Kms - "+TotalKmStr;
		String tripEndFare = "Fare - "+getString(R.string.amountFormat) +TotalFareStr;
		tripEndPref = getApplicationContext().getSharedPreferences("TripEndDetails", Context.MODE_PRIVATE);
		tripEndEditor = tripEndPref.edit();
		tripEndEditor.putString("tripEndVal",tripEndTripId+", "+tripEndDistance+", "+tripEndFare);
		tripEndEditor.commit();		
		// The base fare comes from the running fare string in TariffPref, parsed and reformatted
		// to one decimal place.
		String baseFareStr = ""+String.format(Locale.ENGLISH, "%.1f", Double.parseDouble(sp3
				.getString("TotalFareStr", "0")));
		Log.d("BaseFareStr", baseFareStr);
		
		// Grand total is TotalFare minus coupon, plus batta, waiting fare and ride fare. For
		// example, 500 - 50 + 200 + 30 + 100 gives 780, shown as "780.0".
		TotalFare=TotalFare-CouponFare;
	    TotalFare=TotalFare+batta+TotalWaitFare+TotalRideFareStr;
		
		String TotalGrandFareStr = null;		
	
		// A manual meter reports the typed fare as the grand total and ignores the sum above. For
		// other meter types, TotalGrandFareStr stays null.
		if (Metertype.equals("A")) {
			 TotalGrandFareStr = ""+String.format(Locale.ENGLISH,"%.1f", TotalFare);

		}
		else if (Metertype.equals("M"))
		{
			 TotalGrandFareStr = ""+String.format(Locale.ENGLISH,"%.1f", ManualFare);
			
		}
		
		
		// The trip is saved with the argument values for Duration and batta, together with the
		// reloaded login identifiers and the formatted fare strings.
		tripRecorder.saveTripDetails(context,
				 _id, DeviceImeiNo, companyId, vehicleId,
				 TariffID, Duration, TotalKmStr, TotalGrandFareStr,
				 fromlLat,fromLng,BookingId,WaitingTime,baseFareStr,TotalWaitFare,CouponFare,CompanyId,RideFareStr,UserOID,TokenId,OrganzId,batta);
		
		// Customer details are wiped only after the trip has been saved.
		sharedPref = getApplicationContext().getSharedPreferences("CustomerDetailsPref", Context.MODE_PRIVATE);
		customerEditor = sharedPref.edit();		
		customerEditor.clear();
		customerEditor.commit();
		manager = getSupportFragmentManager();	    
		// The dialog cannot be dismissed by back or an outside tap, so the driver has to act on
		// it.
		TripEndDialog tripDialog = new TripEndDialog();
 	       tripDialog.setCancelable(false);
 	       tripDialog.setTripData(TotalKmStr,WaitingTime,baseFareStr,TotalGrandFareStr,TotalCouponFareStr,BookingId,TotalWaitFareStr,rideTripStatus,RideFareStr,TotalBattaFareStr,TotalDaytFareStr,TotalMinKmStr,Duration);
 	       tripDialog.setCancelable(false);	       
 	       tripDialog.show(manager, "TripEndDialog");

	}

	/**
	 * Shows the route distance and draws the start and destination markers plus the route line for
	 * the active map type.
	 */
	public void drawRoute(String routePolyLine, String distance) {
		
		tvDistance.setText(distance);

		if (MapType.equals("G")) {
		routeStartMarkerOptions = new MarkerOptions().position(new com.google.android.gms.maps.model.LatLng(GPSLat, GPSLng)).title("End Location");

		routeStartMarkerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory
				.fromResource(R.drawable.fromtomarker));
        
		// The start marker uses the stored GPS fix and the destination marker uses ToLat and
		// ToLng; both reuse the same icon and title.
		tripEndMarker = map.addMarker(routeStartMarkerOptions);
		tripEndMarker.hideInfoWindow();
		tripEndMarker.showInfoWindow();
		tripEndMarkerOptions = new MarkerOptions().position(new com.google.android.gms.maps.model.LatLng(ToLat, ToLng)).title("End Location");

		tripEndMarkerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory
				.fromResource(R.drawable.fromtomarker));

		
		destMarker = map.addMarker(tripEndMarkerOptions);
		destMarker.hideInfoWindow();
		destMarker.showInfoWindow();
     	tvDistance.setText(distance);
			
		// The encoded route string is decoded into points and drawn as a blue polyline 5 pixels
		// wide, and then the camera is framed with showRouteBounds.
		List list = com.braravel.ambameter.support.PolylineDecoder
				.decodeGoogleMapsPolyline(routePolyLine);
		PolylineOptions options = new PolylineOptions();
		options.color(Color.BLUE);
		options.width(5.0f);
		options.addAll(list);
		map.addPolyline(options);
		
		showRouteBounds();
		}

		if (MapType.equals("O")) {
			tripStartGeoPoint = new org.osmdroid.util.GeoPoint(GPSLat, GPSLng);
			OSMapController.animateTo(tripStartGeoPoint);
			// setDriverMarker and then setTripStartMarker each clear all overlays, so only the
			// marker placed at the destination remains.
			setDriverMarker(tripStartGeoPoint);
			
			tripEndGeoPoint = new org.osmdroid.util.GeoPoint(ToLat, ToLng);
			OSMapController.animateTo(tripEndGeoPoint);
		    // The trip start marker icon is placed at the destination point, not at the GPS start.
		    setTripStartMarker(tripEndGeoPoint);
			
			tvDistance.setText(distance);
			List list = com.braravel.ambameter.support.PolylineDecoder.decodeOsmPolyline(routePolyLine);
            org.osmdroid.views.overlay.Polyline route = new org.osmdroid.views.overlay.Polyline(OSmapView);
			
            route.setPoints(list);
			route.setColor(Color.BLUE);
			route.setGeodesic(true);
			route.setWidth(5.0f);

			// The route is added after the markers. Any later setDriverMarker call, such as one
			// from a new GPS fix, clears it again.
			OSmapView.getOverlays().add(route);
		}
	}
	/**
	 * Vibrates for 250 ms and sends a panic alert with the stored GPS coordinates. Returning true
	 * consumes the long press, so no click follows it.
	 */
	@Override  
    public boolean onLongClick(View v) {
		Vibrator v1 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v1.vibrate(250);
    	
    	tripRecorder.sendPanicAlert(getApplicationContext(),TripID,DeviceImeiNo, TripDate,TripTime, GPSLat, GPSLng,CompanyId,UserOID,TokenId,OrganzId);
    	Toast.makeText(getApplicationContext(), "Panic Alert Sent", Toast.LENGTH_LONG).show();       
		return  true;
    }

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	/**
	 * Schedules the refresh runnable five seconds after the screen returns to the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mHandler.postDelayed(mRunnable, 5000);
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle extras) {
	}

/**
 * Removes any pending refresh, so the runnable does not touch the views while the screen is
 * hidden.
 */
protected void onStop(){
    super.onStop();
    mHandler.removeCallbacks(mRunnable);
}

	/**
	 * Unregisters this listener from GPS updates; locationManager stays null only if neither map
	 * branch set it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}
	
	/**
	 * Replaces every osmdroid overlay with one driver marker anchored at its bottom centre, and
	 * stores that marker in myiteminizedoverlay.
	 */
	public void setDriverMarker(org.osmdroid.util.GeoPoint packageGeoPoint) {

     	Drawable Driver_Icon;
   		
   			myiteminizedoverlay = new org.osmdroid.views.overlay.Marker(OSmapView);
   			myiteminizedoverlay.setPosition(packageGeoPoint);
   		    myiteminizedoverlay.setAnchor(0.5f, 1.0f);
   		    Driver_Icon = getResources().getDrawable(R.drawable.driver_marker);
   		    myiteminizedoverlay.setIcon(Driver_Icon);
   		    myiteminizedoverlay.setEnabled(true);
		
   		myiteminizedoverlay.setOnMarkerClickListener(new DriverMarkerTapListener(this));
	 		
   		// Clearing before adding keeps a single marker on the map, but it also removes any route
   		// polyline drawn by drawRoute.
   		OSmapView.getOverlays().clear();
	 		
   			OSmapView.getOverlays().add(myiteminizedoverlay);
   		OSmapView.invalidate();
	}
	
	/**
	 * Same as setDriverMarker but with the trip start icon and its own tap listener; it also
	 * clears every other overlay.
	 */
	public void setTripStartMarker(org.osmdroid.util.GeoPoint packageGeoPoint) {

      	Drawable Driver_Icon;
   		
   		
   			myiteminizedoverlay = new org.osmdroid.views.overlay.Marker(OSmapView);
   			myiteminizedoverlay.setPosition(packageGeoPoint);
   		    myiteminizedoverlay.setAnchor(0.5f, 1.0f);
   		    Driver_Icon = getResources().getDrawable(R.drawable.marker_trip_start);
   		    myiteminizedoverlay.setIcon(Driver_Icon);
   		    myiteminizedoverlay.setEnabled(true);
   		    myiteminizedoverlay.setOnMarkerClickListener(new TripStartMarkerTapListener(this));
	 		
        OSmapView.getOverlays().clear();
	 		
        OSmapView.getOverlays().add(myiteminizedoverlay);
        OSmapView.invalidate();
	}
	
}
