/*
 * Driver home screen: it shows the driver's position on a Google map or an osmdroid map, reports
 * location and duty state to the server, and routes the driver to booking, history, balance and
 * login screens. The "Maptype" login preference ("G" or "O") is read once in onCreate and chooses
 * the map set up there and the branch taken by sendDeviceStatus and onLocationChanged. Position
 * comes from GPS fixes and from a network position stored as raw long bits in the "GPSPref"
 * preferences. refreshTask is posted on handler, and GPS updates are requested in onResume and
 * removed in onPause. Session ids come from "LoginPref", which the exit button clears.
 */
package com.braravel.ambameter;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.GoogleMap;
import com.braravel.ambameter.util.DateUtils;
import com.braravel.ambameter.util.RouteUrlBuilder;
import com.braravel.ambameter.dialog.BalanceHistoryActivity;
import com.braravel.ambameter.dialog.TripHistoryActivity;
import com.braravel.ambameter.meter.MeterDistanceCalcService;
import com.braravel.ambameter.osupdown.OSDistanceCalcService;
import com.braravel.ambameter.packages.PackageDistanceCalcService;
import com.braravel.ambameter.support.BookingService;
import com.braravel.ambameter.tasks.BookingListTask;
import com.braravel.selfbooking.SelfBooking;

import java.lang.reflect.Field;
import java.util.Locale;

import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.MapView;

/**
 * One onClick serves every button registered with this, switching on the view id. onLongClick
 * serves only the panic text, and the LocationListener callbacks feed the map in use.
 */
public class HomeActivity extends android.support.v4.app.FragmentActivity implements LocationListener,
		View.OnClickListener, View.OnLongClickListener{

	private RelativeLayout homeLayout;

	private ImageButton onDutyButton, offDutyButton;
	private Button stopButton;
	ImageButton startButton;
	private ImageButton exitButton, menuLeftButton, menuRightButton;

	int listRefreshCounter = 0;
	private int batteryStatus = 0;
	/**
	 * Alternates between 0 and 1 across sendDeviceStatus calls. A location update is sent when it
	 * is already 1, and then it is reset to 0.
	 */
	private int sendCounter = 0;

	/**
	 * gpsPrefs holds "NetLat"/"NetLng" as double bit patterns, plus "BatteryStatus",
	 * "DeviceImeiNo" and "RunningTripID". loginPrefs holds the session ids and the map type, and
	 * alertPrefs holds "LocDialogStatus".
	 */
	private SharedPreferences gpsPrefs,loginPrefs ,alertPrefs;
	private SharedPreferences.Editor alertEditor;
	private TextView announcementView,panicText;

	private ScrollView statusMenu,bookingsMenu;
	private ImageButton bookButton,balanceButton,historyButton;

	Intent dataSendIntent;
	/**
	 * Static, so it belongs to the class rather than to one screen. showAnnouncementSheet displays
	 * whatever it holds at the time it runs.
	 */
	public static String announcementText;

	/*Map Fields*/
	MapView osmMap;
	org.osmdroid.views.MapController osmController;
	GoogleMap googleMap;
	public Handler handler;
	com.google.android.gms.maps.model.MarkerOptions driverMarkerOptions;
	/**
	 * Added to googleMap at most once, on first use, and then only moved. It stays null in "O"
	 * mode.
	 */
	com.google.android.gms.maps.model.Marker driverMarker;
	/**
	 * Replaced by a new Marker on each osmdroid fix. The marker placed on the map is the one
	 * drawDriverMarker adds.
	 */
	Marker overlay = null;
	Intent locSaveIntent;

	RadioGroup radioGroup;
	RadioButton  radioButtonOne,radioButtonTwo;
	String currentDate;
	String currentTime;
	String imei;
	String companyId;
	String userId;
	String tokenId;
	String mapType;
	String assignBooking;
	private String ambaTaxi;
	/**
	 * Taken from the latest fix and sent with each location update. Both start at 0.0 until a fix
	 * arrives.
	 */
	private Double speed = 0.0;
	private Double bearing = 0.0;
	private Boolean unusedFlag = false;

	/**
	 * Start as null and are decoded from gpsPrefs on each sendDeviceStatus call. The panic alert
	 * sends these values, so it carries whatever the last such call read.
	 */
	private Double netLat,netLng;
	SharedPreferences.Editor gpsEditor;
	SharedPreferences.Editor loginEditor;


	Toast toast;
	LocationManager locationManager;
	Location lastLocation;
	Bundle intentExtras;
	public SupportMapFragment mapFragment;
	boolean isGPSEnabled = false;
	boolean gpsStateAtStart;
	private com.google.android.gms.maps.model.CameraPosition cameraPosition;
	private com.google.android.gms.maps.model.LatLng latLng;
	BookingService apiClient;
	/**
	 * Created in onCreate. It is removed from handler in onPause, onStop and onBackPressed, and
	 * posted again with a 5000 ms delay in onResume.
	 */
	public Runnable refreshTask;
	private String driverId;
	String organizationId;
	NullOverlay unusedHolder = null;
	private Double savedValue = 0.0;
	/**
	 * Read from the "avilEmptyKm" extra. Bundle.getDouble gives 0.0 if the key is absent.
	 * openUserLocationScreen passes the value on under the same key.
	 */
	Double availableKm = 0.0;
	private Double unusedValue = 0.0;
	ImageView breakShopImage;
	NetworkInfo activeNetwork;
	ConnectivityManager connectivityManager;
	private Intent meterServiceIntent,packageServiceIntent,osServiceIntent;
	/**
	 * Copy of the last nonzero stored network position seen in "O" mode.
	 */
	private Double lastLat = 0.0;
	private Double lastLng = 0.0;
	Menu optionsMenu;
	PopupMenu popupMenu;
	private ListView customerList;
	private String companyName;
	int checkedRadioID;
	RadioButton selectedRadio;
	View anchorView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while this screen is in front, which suits a screen that tracks
		// the driver continuously.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.home_screen);
		homeLayout = (RelativeLayout) findViewById(R.id.homescreen);

		offDutyButton = (ImageButton) findViewById(R.id.ib_off_duty);
		onDutyButton = (ImageButton) findViewById(R.id.ib_on_duty);

		startButton = (ImageButton) findViewById(R.id.Driver_Start);
		stopButton = (Button) findViewById(R.id.Driver_Stop);
		exitButton = (ImageButton) findViewById(R.id.ib_exit);

		menuLeftButton = (ImageButton) findViewById(R.id.ib_menu_lft);
		menuRightButton = (ImageButton) findViewById(R.id.ib_menu_rght);

		bookButton = (ImageButton) findViewById(R.id.ib_book);
		historyButton = (ImageButton) findViewById(R.id.ib_history);
		panicText = (TextView) findViewById(R.id.ib_panic);
		balanceButton = (ImageButton)findViewById(R.id.ib_balance);

		breakShopImage = (ImageView)findViewById(R.id.breakShop);
		customerList = (ListView)findViewById(R.id.lv_customer_list);

		statusMenu = (ScrollView) findViewById(R.id.sv_driver_status_menu);
		bookingsMenu = (ScrollView) findViewById(R.id.sv_driver_Bookings_menu);

		radioGroup = (RadioGroup)findViewById(R.id.radioGroup);
		// The checked radio is captured once here. Later changes reach checkedRadioID only through
		// code outside this file. getCheckedRadioButtonId returns -1 when no button is checked.
		checkedRadioID = radioGroup.getCheckedRadioButtonId();
		selectedRadio = (RadioButton)findViewById(checkedRadioID);
		radioButtonOne = (RadioButton)findViewById(R.id.radioButton1);
		radioButtonTwo = (RadioButton)findViewById(R.id.radioButton2);
		/*session prefs for GPS shared pref*/
		gpsPrefs = getSharedPreferences("GPSPref", Context.MODE_PRIVATE);
		gpsEditor = gpsPrefs.edit();
		// Mode 0 is the same as MODE_PRIVATE.
		loginPrefs = getSharedPreferences("LoginPref", 0);
		loginEditor = loginPrefs.edit();
		companyName  =loginPrefs.getString("companyname", "");
		ambaTaxi		=loginPrefs.getString("AMBATAXI", "");
		assignBooking = loginPrefs.getString("assignBooking", "");

		connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		activeNetwork = connectivityManager.getActiveNetworkInfo();

		final ActionBar actionbar = getActionBar();

		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setDisplayUseLogoEnabled(false);
		actionbar.setDisplayHomeAsUpEnabled(false);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setIcon(R.drawable.ic_drawer);
		actionbar.setTitle(companyName);
		actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#f7b838")));
		// Defaults to "". In that case neither map branch runs, both map views keep their layout
		// visibility, and sendDeviceStatus only shows the "Searching for Network Location" toast.
		mapType  =loginPrefs.getString("Maptype", "");
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
		osmMap = (MapView)findViewById(R.id.osm_map);
		anchorView = findViewById(android.R.id.home);
		// The popup is anchored to the action bar home view and opened from onOptionsItemSelected.
		// The "Continue" entry is hidden from the start.
		popupMenu = new PopupMenu(this, anchorView);
		popupMenu.inflate(R.menu.menu);
		optionsMenu =popupMenu.getMenu();
		optionsMenu.findItem(R.id.Continue).setVisible(false);

		if(mapType.equals("G")){
			osmMap.setVisibility(View.GONE);
			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
			googleMap 	= mapFragment.getMap();
			mapFragment.getView().setVisibility(View.VISIBLE);
			osmMap.setVisibility(View.GONE);

		}else if(mapType.equals("O")){
			mapFragment.getView().setVisibility(View.GONE);
			osmMap.setVisibility(View.VISIBLE);
			osmMap.setBuiltInZoomControls(true);
			osmMap.setMultiTouchControls(true);
			osmMap.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
			// With data connection off, osmdroid draws only tiles already on the device and does
			// not download new ones.
			osmMap.setUseDataConnection(false);
			osmMap.getBoundingBox();

			osmMap.setMapOrientation(0);
			// Kept for onOsmLocation, which centres and zooms through this controller.
			osmController = (org.osmdroid.views.MapController) osmMap.getController();

		}
		startButton.setEnabled(true);
		// startButton uses its own listener rather than this activity's onClick.
		startButton.setOnClickListener(new HomeButtonClickListener(this));
		
		 radioGroup.setOnCheckedChangeListener(new MapModeChangeListener(this));
		// Initial state is on duty: the break button is shown normally and the continue button is
		// dulled.
		offDutyButton.setBackgroundResource(R.drawable.break_normal);
		onDutyButton.setBackgroundResource(R.drawable.continue_dull);

		apiClient = new BookingService();
		locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		gpsStateAtStart = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		handler = new Handler();
		// onCreate already runs on the UI thread, so runOnUiThread runs this runnable at once,
		// before the preference reads below.
		runOnUiThread(new GpsStartupRunnable(this));

		companyId = loginPrefs.getString("CompanyID", "");
		organizationId = loginPrefs.getString("OrganzId", "");
		imei  = gpsPrefs.getString("DeviceImeiNo", "");
		driverId =loginPrefs.getString("DriverOID", "");
		userId =loginPrefs.getString("UserOID", "");
		tokenId =loginPrefs.getString("TokenID", "");


		alertPrefs = getSharedPreferences("GPSAlert",0);
		alertEditor = alertPrefs.edit();
		// The location-dialog flag is reset to false each time the screen is created.
		alertEditor.putBoolean("LocDialogStatus", false);
		alertEditor.commit();

		// "IsShowList" follows duty state. It is true here and in the on-duty case, and false when
		// going off duty.
		loginEditor.putBoolean("IsShowList", true);
		loginEditor.commit();

		// Reset to 0 on entering home. The exit button sets it to 1.
		gpsEditor.putLong("RunningTripID", 0);
		gpsEditor.commit();

		// driverMarkerOptions exists only in "G" mode. Every use of it is guarded by the same check.
		if(mapType.equals("G")){
			driverMarkerOptions = new com.google.android.gms.maps.model.MarkerOptions();
			driverMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_marker));
		}
		
		intentExtras = getIntent().getExtras();
		availableKm = intentExtras.getDouble("avilEmptyKm");

		panicText.setOnLongClickListener(this);
		// Only one branch runs. The customer list is fetched and status sent only when a network
		// exists and GPS is on. With no network or no GPS, neither happens here.
		if(activeNetwork == null){
			toast = Toast.makeText(getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT);
			toast.show();
			new Handler().postDelayed(new HomeNoNetworkToastCancelRunnable(this), 1000);
		}else if(!isGPSEnabled){
			toast = Toast.makeText(getApplicationContext(), "GPS is not enabled", Toast.LENGTH_SHORT);
			toast.show();
			new Handler().postDelayed(new HomeGpsOffToastCancelRunnable(this), 100);
		}else if (lastLocation == null){
			toast = Toast.makeText(getApplicationContext(), "Searching for GPS location", Toast.LENGTH_SHORT);
			toast.show();
			new Handler().postDelayed(new HomeGpsSearchToastCancelRunnable(this), 100);
			// Asks for GPS fixes at most every 3000 ms or 100 m. The last known fix is then read
			// again, in case one has arrived meanwhile.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 100, this);
			if ( locationManager != null ) {
				lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				refreshCustomerList();
				sendDeviceStatus();
			}
		}else{
			refreshCustomerList();
			sendDeviceStatus();
		}
		// Runs the polling runnable once now and posts it again after 5000 ms. Whether it keeps
		// repeating depends on GpsPollingRunnable.
		runOnUiThread(refreshTask = new GpsPollingRunnable(this));
		handler.postDelayed(refreshTask, 5000);
		
		offDutyButton.setOnClickListener(this);
		onDutyButton.setOnClickListener(this);
		exitButton.setOnClickListener(this); 

		menuLeftButton.setOnClickListener(this);
		menuRightButton.setOnClickListener(this);
		
		historyButton.setOnClickListener(this);
		balanceButton.setOnClickListener(this);
		bookButton.setOnClickListener(this);
		// The three distance-calculation services are stopped whenever home is created. Each uses
		// its own Intent, kept in a field.
		meterServiceIntent = new Intent(getApplicationContext(),MeterDistanceCalcService.class);
		stopService(meterServiceIntent);

		packageServiceIntent = new Intent(getApplicationContext(),PackageDistanceCalcService.class);
		stopService(packageServiceIntent);

		osServiceIntent = new Intent(getApplicationContext(),OSDistanceCalcService.class);
		stopService(osServiceIntent);

	}

	/**
	 * Converts degrees to integer microdegrees for the osmdroid GeoPoint. For example, 12.9715994
	 * × 1E6 becomes 12971599.4, and the cast truncates it to 12971599. The map is then centred at
	 * zoom 17 and the driver marker redrawn. speed and bearing are refreshed from the fix.
	 */
	private void onOsmLocation(Location currentLocation){
		int lat = (int) (currentLocation.getLatitude() * 1E6);
		int lng = (int) (currentLocation.getLongitude() * 1E6);

		osmMap.getController().animateTo(new org.osmdroid.util.GeoPoint(lat, lng));
		osmMap.getScreenRect((Rect)null);
		org.osmdroid.util.GeoPoint myPoint = new org.osmdroid.util.GeoPoint(lat,lng);
		osmController.setCenter(myPoint);
		osmController.setZoom(17);
		osmMap.setCameraDistance(2000);
		osmMap.invalidate();
		overlay = new Marker(osmMap);
		drawDriverMarker(myPoint);
		overlay.setPosition(myPoint);
		overlay.setIcon(getResources().getDrawable(R.drawable.driver_marker));
		// Widens the float speed and bearing through their string form. For example, 7.25f becomes
		// "7.25" and then 7.25.
		speed   = Double.parseDouble(String.valueOf(currentLocation.getSpeed()));
		bearing = Double.parseDouble(String.valueOf(currentLocation.getBearing()));

		Log.d("User_location_speed", String.valueOf(speed));
		Log.d("User_location_direction",String.valueOf(bearing));
	}

	/**
	 * Only valid in "G" mode, because driverMarkerOptions and googleMap are set only there. The
	 * marker is created on the first call and moved on later ones. The camera is not moved here.
	 */
	private void updateGoogleLocation(Location currentLocation){

		latLng = new com.google.android.gms.maps.model.LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
		driverMarkerOptions.position(latLng).title("My Location");

		driverMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_marker));
		if (driverMarker == null) {
			driverMarker = googleMap.addMarker(driverMarkerOptions);
		}
		driverMarker.setPosition(latLng);
		driverMarker.showInfoWindow();
		speed     	  = Double.parseDouble(String.valueOf(currentLocation.getSpeed()));
		bearing       = Double.parseDouble(String.valueOf(currentLocation.getBearing()));

		Log.d("User_location_speed", String.valueOf(speed));
		Log.d("User_location_direction",String.valueOf(bearing));
	}

	final void sendDeviceStatus(){
				if(mapType.equals("G")){
					// The stored longs are decoded as double bit patterns. A missing key gives 0L,
					// which decodes to 0.0, and netLat != 0 then reads as no stored position.
					netLat = Double.longBitsToDouble(gpsPrefs.getLong("NetLat",0 ));
					netLng = Double.longBitsToDouble( gpsPrefs.getLong("NetLng", 0));
					if(netLat != 0){
						locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
						lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if(lastLocation != null){
							// The marker is first moved to the GPS fix and then, below, to the
							// stored network position. The network position is the one that
							// remains on the map, with the camera at zoom 16.
							updateGoogleLocation(lastLocation);
						}
						latLng = new com.google.android.gms.maps.model.LatLng(netLat, netLng);
						driverMarkerOptions.position(latLng).title("My Location");
						driverMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_marker));
						if (driverMarker == null) {
							driverMarker = googleMap.addMarker(driverMarkerOptions);
						}
						driverMarker.setPosition(latLng);
						cameraPosition = new com.google.android.gms.maps.model.CameraPosition.Builder().target(latLng).zoom(16.0f).build();
						googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
						googleMap.getUiSettings().setZoomControlsEnabled(true);
						driverMarker.showInfoWindow();
					}

					currentDate   = DateUtils.getDate();
					currentTime   = DateUtils.getTime();
					// location is sent on every second call that has a stored network position;
					// calls without one neither send nor count.
					if(netLat != 0 && sendCounter == 1){
						batteryStatus = gpsPrefs.getInt("BatteryStatus", 0);
						// The "G" mode sends the stored network position, while the "O" mode sends
						// the GPS fix.
						apiClient.sendLocationUpdate(getApplicationContext(),0L,imei
								,netLat, netLng, currentDate, currentTime, speed, bearing, batteryStatus, companyId);
						sendCounter = 0;
					}else if(netLat != 0){
						sendCounter++ ;
					}


				}else if(mapType.equals("O")){
					// In "O" mode the stored network position only gates the work. The map and the
					// update both use the GPS fix, and nothing happens when no network position is
					// stored.
					netLat = Double.longBitsToDouble(gpsPrefs.getLong("NetLat",0 ));
					netLng = Double.longBitsToDouble( gpsPrefs.getLong("NetLng", 0));
					if(netLat != 0){
						lastLat = netLat;
						lastLng = netLng;

						locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
						lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if(lastLocation != null){
							onOsmLocation(lastLocation);
						}
						currentDate   = DateUtils.getDate();
						currentTime   = DateUtils.getTime();
						if(lastLocation!= null){
							if(sendCounter == 1){
								batteryStatus = gpsPrefs.getInt("BatteryStatus", 0);
								// Rounds speed to one decimal before sending. Locale.ENGLISH keeps
								// a dot as the separator so Double.valueOf can parse it. For
								// example, 7.46 becomes "7.5", which becomes 7.5.
								speed    		= Double.valueOf("" + String.format(Locale.ENGLISH,"%.1f",speed));
								apiClient.sendLocationUpdate(getApplicationContext(),0L,imei
										,Double.valueOf(lastLocation.getLatitude()), Double.valueOf(lastLocation.getLongitude()), 
										currentDate, currentTime , speed, bearing, batteryStatus, companyId);
								sendCounter = 0;
							}else{
								sendCounter++ ;
							}
						}else{
							toast = Toast.makeText(getApplicationContext(), "Searching for GPS location", Toast.LENGTH_SHORT);
							toast.show();
							new Handler().postDelayed(new HomeStatusGpsSearchToastCancelRunnable(this), 100);
						}
					}

				}else{
					toast = Toast.makeText(getApplicationContext(), "Searching for Network Location", Toast.LENGTH_SHORT);
					toast.show();
					new Handler().postDelayed(new HomeNetworkSearchToastCancelRunnable(this), 100);
				}
	}

	/**
	 * Adds "avilEmptyKm" to the caller's bundle, which changes it, and then copies every entry
	 * onto the intent. It also sends the radio id captured in onCreate and the ids of both radio
	 * buttons.
	 */
	public void openUserLocationScreen(Bundle intentExtras){
		Intent userLocationScreen = new Intent(HomeActivity.this,UserLocationActivity.class);
		intentExtras.putDouble("avilEmptyKm", availableKm);
		userLocationScreen.putExtra("selectcheckId", checkedRadioID);
		userLocationScreen.putExtra("checkbutton1", radioButtonOne.getId());
		userLocationScreen.putExtra("checkbutton2", radioButtonTwo.getId());
		userLocationScreen.putExtras(intentExtras);
		startActivity(userLocationScreen);
	}


	/**
	 * Clears every overlay before adding the new marker, so exactly one driver marker is on the
	 * osmdroid map after each call. Anchor (0.5, 1) puts the bottom centre of the icon on the
	 * point.
	 */
	public void drawDriverMarker(org.osmdroid.util.GeoPoint point)
	{
		Marker marker = new Marker(osmMap);
		marker.setPosition(point);
		marker.setAnchor(0.5f,1f);
		marker.setIcon(getResources().getDrawable(R.drawable.driver_marker));
		marker.setEnabled(true);
		marker.setOnMarkerClickListener(new MarkerTapListener(this));
		osmMap.getOverlays().clear();
		osmMap.getOverlays().add(marker);
		osmMap.invalidate(); 
	}

	public void clickEvent(View v){
		switch (v.getId()){
		default:
			break;
		}
	}

	public void refreshCustomerList(){
			fetchCustomerList();
	}
	
	/**
	 * Builds the booking-list URL from the driver, user and token ids read in onCreate. It then
	 * starts BookingListTask, handing it the list view and credentials. Empty ids go into the URL
	 * as they are.
	 */
	public void fetchCustomerList() {

		String bookingListUrl = RouteUrlBuilder.buildUrl(driverId,userId,tokenId);
		  
		new BookingListTask(this, customerList,userId,tokenId).execute(bookingListUrl);
	}
	
	
	/**
	 * Shows announcementText in a cancelable dialog, sized from the trip_width/trip_height
	 * dimensions and centred. The close text gets a listener that holds the dialog.
	 */
	public void showAnnouncementSheet() {
		final View view = getLayoutInflater().inflate(R.layout.bottom_sheet, null);
		final TextView closeButton = (TextView)view.findViewById(R.id.closeButton);
		announcementView = (TextView)view.findViewById(R.id.announcement);
		announcementView.setText(HomeActivity.announcementText);
		final Dialog mBottomSheetDialog = new Dialog (this,R.style.MaterialDialogSheet);
		mBottomSheetDialog.setContentView(view);
		int width = getResources().getDimensionPixelSize(R.dimen.trip_width);
		int height = getResources().getDimensionPixelSize(R.dimen.trip_height);
		mBottomSheetDialog.getWindow().setLayout(width, height);
		mBottomSheetDialog.getWindow().setGravity(Gravity.CENTER);
		mBottomSheetDialog.setCancelable(true);
		mBottomSheetDialog.show();
		
		closeButton.setOnClickListener(new DialogDismissListener(this, mBottomSheetDialog));
	}

	
	/**
	 * Stops polling and the location-saving service, zeroes the stored GPS coordinates, reports
	 * exit and sends the user to the launcher. Unlike the exit button, it keeps the login
	 * preferences and sets only "isHome" to false.
	 */
	@Override
	public void onBackPressed() {
		try{
			handler.removeCallbacks(refreshTask);
			stopService(new Intent(getApplicationContext(),LocSaveService.class));
			gpsEditor.putLong("GPSLat", 0);
			gpsEditor.putLong("GPSLng", 0);
			gpsEditor.commit();
			currentDate   = DateUtils.getDate();
			currentTime   = DateUtils.getTime();
			apiClient.sendExitStatus(getApplicationContext(), imei, currentDate, currentTime, companyId, userId, tokenId, organizationId);
			alertEditor.putBoolean("LocDialogStatus", false);
			alertEditor.commit();
			loginEditor.putBoolean("isHome", false);
			loginEditor.commit();
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(startMain);
			finish();
		}catch(Exception e){
			// If the failure comes before the date and time are read above, the log carries the
			// values stamped by an earlier event.
			apiClient.sendErrorLog(getApplicationContext(), imei, currentDate, currentTime, "Home Back Pressed", e.getMessage());
		}

	}

	@Override
	public void onClick(View v) {

		// All cases share one timestamp, taken on the click.
		currentDate   = DateUtils.getDate();
		currentTime   = DateUtils.getTime();

		switch (v.getId()) {
		// on off and network states
		case (R.id.ib_on_duty):
			// Shows only the break button and gives only that visible button a listener. This
			// keeps the two duty buttons alternating.
			onDutyButton.setVisibility(View.GONE);
			offDutyButton.setVisibility(View.VISIBLE);
			onDutyButton.setBackgroundResource(R.drawable.break_normal);
			offDutyButton.setOnClickListener(this);
			onDutyButton.setOnClickListener(null);
			loginEditor.putBoolean("IsShowList",true);
			loginEditor.commit();
			// The icon is changed only in "G" mode, since driverMarkerOptions is null otherwise.
			if(mapType.equals("G")){
				driverMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_marker));
			}
			apiClient.sendOnDuty(getApplicationContext(), imei, currentDate, currentTime, companyId, userId, tokenId, organizationId);
			break;

		case (R.id.ib_off_duty):
			offDutyButton.setVisibility(View.GONE);
			onDutyButton.setVisibility(View.VISIBLE);
			onDutyButton.setBackgroundResource(R.drawable.continue_normal);
			onDutyButton.setOnClickListener(this);
			offDutyButton.setOnClickListener(null);
			loginEditor.putBoolean("IsShowList",false);
			loginEditor.commit();
			if(mapType.equals("G")){
				driverMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_break));
			}
			apiClient.sendOffDuty(getApplicationContext(), imei, currentDate, currentTime, companyId, userId, tokenId, organizationId);

			break;

		case R.id.ib_exit:
			// Reports exit before stopping the service. It then marks "RunningTripID" as 1, clears
			// every login preference (session ids, map type, flags) and zeroes the stored GPS
			// coordinates before returning to login.
			apiClient.sendExitStatus(getApplicationContext(), imei, currentDate, currentTime, companyId, userId, tokenId, organizationId);
			stopService(new Intent(getApplicationContext(),LocSaveService.class));
			gpsEditor.putLong("RunningTripID", 1);
			gpsEditor.commit();

			loginEditor.clear();
			loginEditor.commit();
			gpsEditor.putLong("GPSLat", 0);
			gpsEditor.putLong("GPSLng", 0);
			gpsEditor.commit();

			startActivity(new Intent(getApplicationContext(),LoginActivity.class));
			finish();
			break;

		case R.id.ib_menu_lft:
			// Opening the status menu moves the button to the right of the menu; a subject of 0
			// turns ALIGN_PARENT_LEFT off. Closing aligns the button to the left edge again.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menuLeftButton.getLayoutParams();
			if (statusMenu.getVisibility() == View.GONE) {
				Animation animation = AnimationUtils.loadAnimation (getApplicationContext(),R.anim.left_right);
				menuLeftButton.startAnimation(animation);
				statusMenu.startAnimation(animation);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.sv_driver_status_menu);
				statusMenu.setVisibility(View.VISIBLE);

			}else {
				statusMenu.setVisibility(View.GONE);
				Animation animation = AnimationUtils.loadAnimation (getApplicationContext(),R.anim.left_right);
				statusMenu.startAnimation(animation);
				menuLeftButton.startAnimation(animation);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

			}
			break;
		case R.id.ib_menu_rght:
			RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) menuRightButton.getLayoutParams();
			if (bookingsMenu.getVisibility() == View.GONE) {
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.right_left);
				menuRightButton.startAnimation(animation);
				bookingsMenu.startAnimation(animation);
				layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				layoutParams2.addRule(RelativeLayout.LEFT_OF, R.id.sv_driver_Bookings_menu);
				bookingsMenu.setVisibility(View.VISIBLE);

			}else {
				bookingsMenu.setVisibility(View.GONE);
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.right_left);
				bookingsMenu.startAnimation(animation);
				menuRightButton.startAnimation(animation);
				layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			}
			break;
			
		// Both booking entries open SelfBooking and finish home. History and balance keep home on
		// the back stack.
		case R.id.Driver_Start:
			startActivity(new Intent(getApplicationContext(),SelfBooking.class));
			finish();
			break;
		case R.id.ib_book:
			startActivity(new Intent(getApplicationContext(),SelfBooking.class));
			finish();
			break;
		case R.id.ib_history:
			startActivity(new Intent(getApplicationContext(),TripHistoryActivity.class));
			break;
		case R.id.ib_balance:
			startActivity(new Intent(getApplicationContext(),BalanceHistoryActivity.class));
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onPrepareOptionsMenu(menu);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops GPS fixes and the polling runnable while hidden. onResume restores both, using the
		// same 3000 ms / 100 m request.
		locationManager.removeUpdates(this);
		handler.removeCallbacks(refreshTask);
	}

	@Override
	public void onLocationChanged(Location location) {
		if(mapType.equals("G")){
			updateGoogleLocation(location);
		}else if(mapType.equals("O")){
			onOsmLocation(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public boolean onLongClick(View v) {

		// Vibrates for 250 ms to confirm the press.
		Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(250);
		// The alert is stamped with the time of the press. Returning true consumes the long press,
		// so no click follows it.
		currentDate   = DateUtils.getDate();
		currentTime   = DateUtils.getTime();
		// Sends the stored network position read by the last sendDeviceStatus, not the current GPS
		// fix.
		apiClient.sendPanicAlert(getApplicationContext(), 0L,imei, currentDate, currentTime, netLat, netLng, companyId, userId, tokenId, organizationId);
		toast = Toast.makeText(getApplicationContext(), "Panic Alert Sent", Toast.LENGTH_LONG);
		toast.show();
		new Handler().postDelayed(new HomePanicToastCancelRunnable(this), 100);
		return true;
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.postDelayed(refreshTask, 5000);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 100, this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		handler.removeCallbacks(refreshTask);

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}


	/**
	 * Opens the popup menu when the action bar home icon is pressed. The first reflection step
	 * forces icons to show. The second shifts the shown popup left by its own width. For example,
	 * a width of 300 gives an offset of -300, and the popup is then shown again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Class[] argTypes;
		Class popupClass;
		Field popup = null;
		Object menuPopupHelper = null;
		Object result;
		Object mPopup = null;
		switch (item.getItemId()) {
		case android.R.id.home:
			// force icons in the popup menu through reflection
			try{
				// Reads the private "mPopup" field of PopupMenu to call setForceShowIcon(true). If
				// that fails, the popup is shown without forced icons and shown again below.
				Field field = PopupMenu.class.getDeclaredField("mPopup");
				field.setAccessible(true);
				mPopup = field.get(popupMenu);

				argTypes = new Class[]{boolean.class};

				mPopup.getClass().getDeclaredMethod("setForceShowIcon", argTypes).invoke(mPopup, true);
			}
			catch(Exception e){
				popupMenu.show();
			}
			popupMenu.setOnMenuItemClickListener(
					new HomeMenuItemClickListener(this));
			popupMenu.show();
			// shift the shown popup left by its own width
			try{
				// If the first step failed, mPopup is null here and the call throws. The exception
				// is swallowed and the popup stays where it was first shown.
				popup = mPopup.getClass().getDeclaredField("mPopup");
				popup.setAccessible(true);
				menuPopupHelper = popup.get(mPopup);
				argTypes = new Class[]{int.class};


				popupClass = menuPopupHelper.getClass();
				result = popupClass.getDeclaredMethod("getWidth").invoke(menuPopupHelper);
				popupClass.getDeclaredMethod("setHorizontalOffset", argTypes).invoke(menuPopupHelper, -(Integer)result);
				popupClass.getDeclaredMethod("show").invoke(menuPopupHelper);
				
			}catch(Exception e){
			}
			popupMenu.setOnDismissListener(new HomeMenuDismissListener(this));
			break;

		default:
			break;
		}

		// Every item, including home, also reaches the superclass handler.
		return super.onOptionsItemSelected(item);
	}


}
