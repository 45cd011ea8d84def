/*
 * Runs the taximeter screen for one trip. onCreate reads the tariff values from the intent extras,
 * copies them into the TariffPref preferences, starts MeterDistanceCalcService, and shows either a
 * Google map or an osmdroid map depending on the Maptype login preference ("G" or "O"). GPS fixes
 * move the driver marker, and fetchRoute hands a route URL from the stored fix to the destination
 * to MeterTariffRouteTask, while drawRoute draws an encoded polyline. Fare, duration and distance
 * figures pass through SharedPreferences, with doubles kept as their raw long bits. The stop icon
 * (meter type "A") or the keypad OK button runs endTrip, which stops the distance services, saves
 * the trip through BookingService and shows TripEndDialog.
 */
package com.braravel.ambameter.meter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.braravel.ambameter.R;
import com.braravel.ambameter.dialog.TripEndDialog;
import com.braravel.ambameter.util.RouteUrlBuilder;
import com.braravel.ambameter.osupdown.OSDistanceCalcService;
import com.braravel.ambameter.packages.PackageDistanceCalcService;
import com.braravel.ambameter.support.BookingService;
import com.braravel.ambameter.support.PolylineDecoder;
import com.braravel.ambameter.tasks.MeterTariffRouteTask;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.osmdroid.views.MapView;

/**
 * The activity is itself the LocationListener registered with LocationManager, and one onClick
 * switch handles the keypad, quick, OK, clear, stop, menu and tab views. Only the panic view gets
 * a long-click listener.
 */
public class MeterTariffActivity extends android.support.v4.app.FragmentActivity implements LocationListener,
		View.OnClickListener, View.OnLongClickListener {

	private TextView fareTitleView, durationTitleView, vehicleNoView,
			driverNameView, mapTabView, videoTabView, panicView = null;

	private ImageButton menuButton;
	private Button oneButton, twoButton, threeButton, fourButton, fiveButton, sixButton,
	sevenButton, eightButton, nineButton, zeroButton, dotButton, okButton,
	clearButton = null;

	/**
	 * Labelled from the button1..button3 login preferences; tapping one replaces the whole amount
	 * with its label instead of appending to it.
	 */
	private Button quickButton1, quickButton2, quickButton3 = null;
	private Button closeKeypadButton;

	RadioButton radioButtonOne, radioButtonTwo;
	int selectCheckId,driverId;
	ListView customerListView;
	Bundle extras;
	/**
	 * keypadText is re-read from amountEdit on every click, so it is the field's live Editable and
	 * not a separate buffer.
	 */
	Editable keypadText, editableAmount;
	int keypadTextLength;
	FragmentManager fragmentManager;

	private ScrollView menuScrollView;
	String tripDate;

	/**
	 * Google map state; driverMarker stays null until refreshMapState adds it, so code that moves
	 * it must check for null first.
	 */
	private com.google.android.gms.maps.GoogleMap googleMap;
	private SupportMapFragment mapFragment;
	private com.google.android.gms.maps.model.MarkerOptions endMarkerOptions,driverMarkerOptions,toMarkerOptions;
	private com.google.android.gms.maps.model.CameraPosition cameraUpdate;
	private com.google.android.gms.maps.model.Marker endMarker,driverMarker,toMarker;
	private com.google.android.gms.maps.model.LatLng startLatLng,fromLatLng,toLatLng,currentLatLng;

	Location lastLocation;
	private org.osmdroid.views.overlay.Marker osmDriverMarker;
	private MapView osmMapView;
	private org.osmdroid.views.MapController osmMapController;

	/**
	 * osmdroid points; currentPoint is first set in initLocationTracking and is later used as the
	 * end coordinate in OSM mode.
	 */
	private org.osmdroid.util.GeoPoint currentPoint,fromPoint,toPoint,lastPoint,startPoint,endPoint;
	String deviceImei;

	private EditText amountEdit;
	String errorSource, errorMessage, totalFareStr, totalKmStr = null;
	private String driverOid;
	private String waitingTime, cashCollect, bookingOid;
	/**
	 * Named preference files used as the store between this screen and other components: GPSPref,
	 * LoginPref, TariffPref, CustomerDetailsPref, TripEndDetails and tripInfo.
	 */
	private SharedPreferences loginPrefs, gpsPrefs, tariffPrefs,
			customerPrefs, tripEndPrefs,tripInfoPrefs;
	private SharedPreferences.Editor tariffPrefsEditor, customerPrefsEditor, tripEndPrefsEditor,
			gpsPrefsEditor,tripInfoPrefsEditor;
	private String myLocationLabel = "My Location";
	private VideoView adsVideoView;
	private ImageView stopView,driverImageView;
	LinearLayout balanceLayout, allLinearLayout, fareLayout, waitLayout, distanceLayout,
	timeLayout, extraLayout;
	RelativeLayout rootLayout;
	TextView fareView, distanceView, distanceMeterView, minutesView,
			durationView, totalFareView;

	private String button1Text, button2Text, button3Text = null;

	DecimalFormat decimalFormat = new DecimalFormat("##.#");

	LocationManager locationManager;
	BookingService tripApi;
	private Intent serviceIntent;

	/**
	 * refreshRunnable is posted on handler 5 seconds after each onResume and removed again in
	 * onPause and onStop.
	 */
	Handler handler;
	private Runnable refreshRunnable;
	private long tripId;
	private int tariffId;
	String tripTime;
	/**
	 * Boxed doubles: most are filled from intent extras in onCreate, and the end coordinates are
	 * filled by endTrip. Unboxing one that was never set throws NullPointerException.
	 */
	private Double totalFare, totalWaitFare, gpsLat, gpsLng, fromLat, fromLng, toLat, toLng,
			waitFare, startFare, manualFare, totalRideFare, minKm, dayAddtFare, nightAddtFare,
			couponFare, rideFare, endLat, endLng, extraFare;
	String meterFare, duration;
	private String meterType, mapType;
	private Context context;
	private String driverName,vehicleNo,companyId,organizationId,userOid,tokenId;

	/**
	 * The empty body keeps the back key from finishing the activity while the meter is running.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Centres the OSM map on the fix at zoom 17, puts the driver marker there and records speed
	 * and bearing. The GeoPoint is built from integer microdegrees, so a latitude of 12.9715987
	 * becomes 12971598, with the cast dropping the rest.
	 */
	private void showLocationOnOsm(Location location) {

			int lat = (int) (location.getLatitude() * 1E6);
			int lng = (int) (location.getLongitude() * 1E6);
			org.osmdroid.util.GeoPoint point = new org.osmdroid.util.GeoPoint(lat, lng);
			osmMapController.setCenter(point);
			osmMapController.setZoom(17);
			osmMapView.invalidate();
			
			osmDriverMarker = new org.osmdroid.views.overlay.Marker(osmMapView);
			// showDriverMarker replaces osmDriverMarker with the marker it adds to the map, so the
			// two calls after it act on the marker that is shown.
			showDriverMarker(point);
			osmDriverMarker.setPosition(point);
			osmDriverMarker.setIcon(getResources().getDrawable(R.drawable.driver_marker));
			
			// Location.getSpeed returns 0.0 when the fix carries no speed, so a stored speed of 0
			// may also mean that no speed was available.
			float speed = location.getSpeed();	
			
			float direction = location.getBearing();
			Log.d("Direction", String.valueOf(direction));
			
			
			// The floats are widened to double before being stored as long bits, so readers must
			// decode with Double.longBitsToDouble; a speed of 5.5f comes back as 5.5.
			tariffPrefsEditor.putLong("speed",Double.doubleToLongBits(speed));
			tariffPrefsEditor.putLong("direction",Double.doubleToLongBits(direction));
			tariffPrefsEditor.commit();
			
		
	}

	/**
	 * Updates currentLatLng, which fitMapBounds includes as the current corner of the bounds.
	 */
	private void showLocationOnGoogle(Location location) {

			
			currentLatLng = new com.google.android.gms.maps.model.LatLng(location.getLatitude(), location.getLongitude());
			// The marker exists once refreshMapState has had a start point.
			if (driverMarker != null) driverMarker.setPosition(currentLatLng);
		
	}

	
	/**
	 * Dispatches each GPS fix by map type; with any Maptype other than "G" or "O" the fix is
	 * ignored.
	 */
	@Override
	public void onLocationChanged(Location location) {
				
				if (mapType.equals("G")) {
					showLocationOnGoogle(location);
				}
				if (mapType.equals("O")) {
					showLocationOnOsm(location);
				}
	
	}

	/**
	 * Only delegates to initLocationTracking.
	 */
	private void startTracking() {
		
		initLocationTracking();
		
	}

	/**
	 * Chooses the start point for the selected map type, subscribes to GPS fixes, loads the meter
	 * strings saved so far and queues the display tasks. The 0 ms and 0 m minimums ask for every
	 * fix the provider delivers.
	 */
	final void initLocationTracking() {
		
		// The GPSPref fix is stored as long bits; a missing key gives bits 0, which decode to 0.0.
		gpsLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat",0));
		gpsLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng",0));

		if (mapType.equals("G")) {
			locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
			lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0L, 0.0f, this);
			// Without a last known fix the start point is the stored GPSPref fix read above.
			startLatLng = lastLocation != null ? new com.google.android.gms.maps.model.LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())
					: new com.google.android.gms.maps.model.LatLng(gpsLat, gpsLng);
		}
		
		if (mapType.equals("O")) {
	
			locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
			lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0l, 0f, this);

			
			// Shows the last known fix at once, which also records its speed and direction in
			// TariffPref.
			if (lastLocation != null) {
				showLocationOnOsm(lastLocation);
			}
			
			// Without a last known fix, the OSM start point falls back to the stored GPSPref fix.
			currentPoint = lastLocation != null ? new org.osmdroid.util.GeoPoint(lastLocation.getLatitude(),lastLocation.getLongitude())
					: new org.osmdroid.util.GeoPoint(gpsLat, gpsLng);
			// A fresh marker again, so the click listener set below goes on the marker that
			// showDriverMarker placed on the map.
			osmDriverMarker = new org.osmdroid.views.overlay.Marker(osmMapView);
			showDriverMarker(currentPoint);
			osmDriverMarker.setPosition(currentPoint);
			osmDriverMarker.setIcon(getResources().getDrawable(R.drawable.driver_marker));
			
			osmDriverMarker.setOnMarkerClickListener(new TrackingMarkerTapListener(this));
		}

		// Strings saved by other components in TariffPref; an empty string means nothing has been
		// stored yet.
		meterFare = tariffPrefs.getString("MeterFare", "");
		totalFareStr = tariffPrefs.getString("TotalFareStr", "");
		totalKmStr = tariffPrefs.getString("TotalKmStr", "");
		duration = tariffPrefs.getString("Duration", ""); // Run time calculated so far

		// Queued with post, so UpdateDisplayTask runs on the UI thread after the current layout
		// pass and not inside this method.
		fareView.post(new UpdateDisplayTask(this));
		
		updateDurationView();

	}

	/**
	 * Queues RefreshTariffTask on durationView's message queue instead of running it directly.
	 */
	private void updateDurationView() {

		durationView.post(new RefreshTariffTask(this));

	}

	/**
	 * Places the driver marker and camera for the selected map type and, in OSM mode, fits the
	 * trip bounds. Any exception is printed and swallowed, so a missing map or unset field leaves
	 * the map as it was.
	 */
	final void refreshMapState() {
		
		try {

			if (mapType.equals("G")) {
				
				// Flushes any edits still pending on the shared TariffPref editor before the map
				// is touched.
				tariffPrefsEditor.commit();
				
				// A latitude of exactly 0 is taken to mean that no start fix is known yet, so
				// nothing is drawn.
				if (startLatLng.latitude != 0) {
					
					if (driverMarker != null) {
						
						// An existing marker is moved to the stored GPSPref fix, while the camera
						// below still targets startLatLng.
						driverMarker.setPosition(new com.google.android.gms.maps.model.LatLng(gpsLat.doubleValue(), gpsLng.doubleValue()));
					} else {
						
						driverMarkerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.driver_from)).position(startLatLng).title(myLocationLabel);
						driverMarker = googleMap.addMarker(driverMarkerOptions);
						// Seeds currentLatLng so that fitMapBounds has a current point even before
						// the first location callback.
						currentLatLng = new com.google.android.gms.maps.model.LatLng(startLatLng.latitude, startLatLng.longitude);
					}

					cameraUpdate = new com.google.android.gms.maps.model.CameraPosition.Builder()
					.target(startLatLng).zoom(16f).build();// zoom level
					
					googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraUpdate));
					googleMap.getUiSettings().setZoomControlsEnabled(true);
					// Opens the "My Location" title bubble set on the marker options.
					driverMarker.showInfoWindow();
				}

			}
			
			if (mapType.equals("O")) {
				
				// currentPoint is set in initLocationTracking, which onCreate runs before this
				// method; a latitude of 0 means only the zero default fix is known.
				if (currentPoint.getLatitude() != 0) {
					// Both branches rebuild the OSM driver marker at currentPoint and subscribe to
					// GPS again; they differ in the tap listener they set, and only the second
					// records lastPoint.
					if(driverMarker!=null){
						
						tariffPrefsEditor.commit();
						osmDriverMarker = new org.osmdroid.views.overlay.Marker(osmMapView);
						osmDriverMarker.setPosition(new org.osmdroid.util.GeoPoint(gpsLat.doubleValue(), gpsLng.doubleValue()));
						showDriverMarker(currentPoint);
						locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0l, 0f, this);
						osmDriverMarker.setPosition(currentPoint);
						osmDriverMarker.setIcon(getResources().getDrawable(R.drawable.driver_marker));
						
						osmDriverMarker.setOnMarkerClickListener(new MovedMarkerTapListener(this));
						
					}else{
						
						tariffPrefsEditor.commit();
						showDriverMarker(new org.osmdroid.util.GeoPoint(gpsLat.doubleValue(), gpsLng.doubleValue()));
						// lastPoint keeps a separate copy of the first known position.
						lastPoint = new org.osmdroid.util.GeoPoint(currentPoint.getLatitude(),currentPoint.getLongitude());
						locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0l, 0f, this);
						osmDriverMarker.setPosition(currentPoint);
						osmDriverMarker.setIcon(getResources().getDrawable(R.drawable.driver_marker));
						
						osmDriverMarker.setOnMarkerClickListener(new FirstMarkerTapListener(this));
					}
					
					
				}
				
				// Bounds are fitted only when both the destination and the stored fix are
				// non-zero.
				if (toLat.doubleValue() != 0 && gpsLat.doubleValue() != 0) {
					fitMapBounds();
				}

			}

		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	/**
	 * Google mode moves the camera to a box covering the current, pickup and destination points.
	 * OSM mode animates to the pickup point and then to the destination. currentLatLng must
	 * already be set by refreshMapState or a location callback.
	 */
	private void fitMapBounds() {
		
		if (mapType.equals("G")) {
			
			com.google.android.gms.maps.model.LatLngBounds.Builder builder = new com.google.android.gms.maps.model.LatLngBounds.Builder();
			
			// Rebuilt on every call from the boxed pickup and destination fields that onCreate
			// reads from the extras.
			fromLatLng = new com.google.android.gms.maps.model.LatLng(fromLat, fromLng);
			toLatLng = new com.google.android.gms.maps.model.LatLng(toLat, toLng);

			builder.include(currentLatLng); // Current Location
			builder.include(fromLatLng); // From Location
			builder.include(toLatLng); // To Location

			// 250 x 250 px bounds with 10 px padding from the map edges
			com.google.android.gms.maps.CameraUpdate cameraBoundsUpdate = CameraUpdateFactory
			.newLatLngBounds(builder.build(), 250, 250, 10);
			googleMap.moveCamera(cameraBoundsUpdate);
			googleMap.getUiSettings().setZoomControlsEnabled(true);
		}
		
		if (mapType.equals("O")) {
			
			fromPoint = new org.osmdroid.util.GeoPoint(fromLat.doubleValue(), fromLng.doubleValue());
			toPoint = new org.osmdroid.util.GeoPoint(toLat.doubleValue(), toLng.doubleValue());

			osmMapController.animateTo(fromPoint);
			osmMapController.animateTo(toPoint);

		}

	}

	/**
	 * Builds the route URL from the stored GPS fix to the destination and runs
	 * MeterTariffRouteTask with it as the only array element. Nothing happens while either
	 * latitude is 0.
	 */
	private void fetchRoute() {
		
		if (toLat.doubleValue() != 0 && gpsLat.doubleValue() != 0) {
			RouteUrlBuilder builder = new RouteUrlBuilder();
			String url = builder.buildUrl( gpsLat,gpsLng,toLat, toLng);
			new MeterTariffRouteTask(this).execute(new String[]{url});
		}

	}
	

	/**
	 * Closes the trip: stops the three distance services, reads the stored meter totals, writes a
	 * summary line to TripEndDetails, saves the trip through BookingService, clears the customer
	 * preferences and shows a dialog that cannot be cancelled. The dayAddtFare, minKm and duration
	 * arguments are stored and then overwritten by the TariffPref values; couponFare and extraFare
	 * are used as passed.
	 */
	public void endTrip(Context ctx1, long tripId, String deviceImeiNo,String tripDate, String tripTime, int tariffId, double endLat,
			double endLong, String bookingRef, Double couponFare, String cashCollect, double extraFare, double dayAddtFare, double minKm, String duration) {

		context = ctx1;
		this.tripId = tripId;
		deviceImei = deviceImeiNo;
		this.tripDate = tripDate;
		this.tripTime = tripTime;
		this.tariffId = tariffId;
		this.endLat = endLat;
		this.endLng = endLong;
		bookingOid = bookingRef;
		this.couponFare = couponFare;
		this.cashCollect = cashCollect;
		this.extraFare = extraFare;
		this.dayAddtFare = dayAddtFare;
		this.minKm = minKm;
		this.duration = duration;
					
				// Preferences are read through the passed context, while TripEndDetails and
				// CustomerDetailsPref below go through this activity's application context.
				tariffPrefs = ctx1.getSharedPreferences("TariffPref", Context.MODE_PRIVATE);
				loginPrefs = ctx1.getSharedPreferences("LoginPref",Context.MODE_PRIVATE);
				companyId = loginPrefs.getString("CompanyID", "");
				organizationId = loginPrefs.getString("OrganzId", "");
				userOid = loginPrefs.getString("UserOID", "");
				tokenId = loginPrefs.getString("TokenID", "");
			
				
				// Stop the distance calculation services
				ctx1.stopService(new Intent(ctx1, MeterDistanceCalcService.class));
				ctx1.stopService(new Intent(ctx1, PackageDistanceCalcService.class));
				ctx1.stopService(new Intent(ctx1, OSDistanceCalcService.class));
				
				// Meter type "A" uses the computed total and "M" uses the amount typed on the
				// keypad.
				meterType = loginPrefs.getString("Metertype", "");
				
				// Written by the OK button as long bits; if OK was never used, the default bits 0
				// give 0.0.
				manualFare = Double.longBitsToDouble(tariffPrefs.getLong("manually", 0));
				// Replaces the duration argument with the stored run time, defaulting to "00:00".
				this.duration = tariffPrefs.getString("Duration", "00:00");
				waitingTime = tariffPrefs.getString("WaitingTime", "00:00");
				totalWaitFare = Double.longBitsToDouble(tariffPrefs.getLong("TotalWaitFare", 0));
				totalKmStr = tariffPrefs.getString("TotalKmStr", "0.0");
			
				NumberFormat.getInstance(new Locale("en", "US"));
				
				totalFare = Double.longBitsToDouble(tariffPrefs.getLong("TotalFare", 0));
				
				totalRideFare = Double.longBitsToDouble(tariffPrefs.getLong("TotalRideFareStr", 0));
				this.dayAddtFare = Double.longBitsToDouble(tariffPrefs.getLong("DayAddtFare", 0));
				this.minKm = Double.longBitsToDouble(tariffPrefs.getLong("MinKm", 0));
				
				// With any other meter type, totalFareStr keeps whatever initLocationTracking
				// loaded from TariffPref.
				if (meterType.equals("A")) {
				
					// "%.1f" with Locale.ENGLISH always uses a period and rounds to one digit, so
					// 123.456 becomes "123.5".
					totalFareStr = "" + String.format(Locale.ENGLISH , "%.1f", totalFare);
				
				}else if(meterType.equals("M")){
					
				
					totalFareStr = "" + String.format(Locale.ENGLISH , "%.1f", manualFare);
				}	
					
					
					String couponFareStr = "" + String.format(Locale.ENGLISH , "%.1f", couponFare);
					
					String waitFareStr = "" + String.format(Locale.ENGLISH , "%.1f", totalWaitFare);
					
					String rideFareStr = "" + String.format(Locale.ENGLISH , "%.1f", totalRideFare);
					
					String extraFareStr = "" + String.format(Locale.ENGLISH , "%.1f", Double.valueOf(extraFare));	
					
					String dayAddtFareStr = "" + String.format(Locale.ENGLISH , "%.1f", Double.valueOf(dayAddtFare));	
					
					String minKmStr = "" + String.format(Locale.ENGLISH , "%.1f", Double.valueOf(minKm));
					
				
					// Produces for example "TripID - 42, Kms - 3.2, Fare - " followed by the
					// amountFormat resource and "150.0".
					String trip = "TripID - "+tripId ;
					String km = "Kms - "+totalKmStr;	
					String fareString = "Fare - "+getString(R.string.amountFormat)+totalFareStr ;	
					
					
					tripEndPrefs = getApplicationContext().getSharedPreferences("TripEndDetails", Context.MODE_PRIVATE);		
					
					tripEndPrefsEditor = tripEndPrefs.edit();
					// The summary uses totalFareStr, which is formatted before the coupon and
					// extra adjustments below.
					tripEndPrefsEditor.putString("tripEndVal",trip+", "+km+", "+fareString);
					tripEndPrefsEditor.commit();
					
				
					
					// startFare comes from the StartFare extra read in onCreate.
					String startFareStr = "" + String.format(Locale.ENGLISH, "%.1f", startFare);
					
					// Only the automatic total is adjusted: 150.0 - coupon 20.0 + extra 5.0 =
					// 135.0, saved as "135.0", while the summary line above still shows 150.0. A
					// manual fare is saved as typed.
					totalFare = totalFare - couponFare;
					totalFare = totalFare + extraFare; 
					// Stays null for a meter type other than "A" or "M", and is passed on as null.
					String finalFareStr =null;
					
					if (meterType.equals("A")) {
						
						finalFareStr = "" + String.format(Locale.ENGLISH, "%.1f" , totalFare);
					}else if (meterType.equals("M")){
						
						finalFareStr = "" + String.format(Locale.ENGLISH, "%.1f" , manualFare);
					}	
					
					// The saved fare is finalFareStr, and the ride and start fares go as
					// one-decimal strings; the wait fare, coupon and extra go as numbers.
					tripApi.saveTripDetails(ctx1, tripId, deviceImeiNo, tripDate,tripTime, tariffId, this.duration, totalKmStr, finalFareStr, Double.valueOf(endLat), 
							Double.valueOf(endLong), bookingRef, waitingTime,startFareStr,totalWaitFare,couponFare,companyId,rideFareStr,userOid,tokenId,organizationId,Double.valueOf(extraFare));
				
					
					customerPrefs = getApplicationContext().getSharedPreferences("CustomerDetailsPref", Context.MODE_PRIVATE);											
					customerPrefsEditor = customerPrefs.edit();
					// clear followed by commit removes every key in CustomerDetailsPref, not just
					// this trip's values.
					customerPrefsEditor.clear();
					customerPrefsEditor.commit();

				
		
		// The dialog receives the formatted strings; couponFareStr, waitFareStr and the others
		// were all built above with the same "%.1f" format.
		fragmentManager = getSupportFragmentManager();
		TripEndDialog f = new TripEndDialog();
		f.setCancelable(false);

		f.setTripData(totalKmStr, waitingTime, startFareStr, finalFareStr, couponFareStr,
				bookingRef, waitFareStr,cashCollect,rideFareStr,extraFareStr,dayAddtFareStr,minKmStr,this.duration);

		f.setCancelable(false);
		f.show(fragmentManager, "TripEndDialog");

	}


	/**
	 * Draws the route returned for this trip and shows its distance text. In Google mode it adds
	 * markers at the stored fix and at the destination, a blue 5 px polyline, and then fits the
	 * bounds. In OSM mode the polyline is added after the markers.
	 */
	public void drawRoute(String encodedString, String totalDistanceString) {
		
		if (mapType.equals("G")) {
			
				endMarkerOptions = new com.google.android.gms.maps.model.MarkerOptions().position(new com.google.android.gms.maps.model.LatLng(gpsLat.doubleValue(), gpsLng.doubleValue())).title("End Location");
				endMarkerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.fromtomarker));
				endMarker = googleMap.addMarker(endMarkerOptions);
				// Hiding and then showing the window leaves this marker's title open until
				// toMarker opens its own below; the map shows one info window at a time.
				endMarker.hideInfoWindow();
				endMarker.showInfoWindow();
				
				toMarkerOptions = new com.google.android.gms.maps.model.MarkerOptions().position(new com.google.android.gms.maps.model.LatLng(toLat.doubleValue(), toLng.doubleValue())).title("End Location");
				toMarkerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.fromtomarker));
				toMarker = googleMap.addMarker(toMarkerOptions);
				toMarker.hideInfoWindow();
				toMarker.showInfoWindow();
				
				distanceView.setText(totalDistanceString);

				// Google mode uses PolylineDecoder's Google-format decoder; the OSM branch uses
				// its OSM decoder on the same kind of input string.
				List points = PolylineDecoder
				.decodeGoogleMapsPolyline(encodedString);

				com.google.android.gms.maps.model.PolylineOptions polylineOptions = new com.google.android.gms.maps.model.PolylineOptions();
				polylineOptions.color(Color.BLUE);
				polylineOptions.width(5.0f);
				polylineOptions.addAll(points);
				googleMap.addPolyline(polylineOptions);
				
				fitMapBounds();
			
		}
		
		if (mapType.equals("O")) {
	
			startPoint = new org.osmdroid.util.GeoPoint(gpsLat.doubleValue(), gpsLng.doubleValue());
		
			
			osmMapController.animateTo(startPoint);
			
			// showDriverMarker and then showFromMarker each clear all overlays, so only the
			// destination marker is left before the polyline is added below.
			showDriverMarker(startPoint);
		
			endPoint = new org.osmdroid.util.GeoPoint(toLat.doubleValue(), toLng.doubleValue());
			
			osmMapController.animateTo(endPoint);
			showFromMarker(endPoint);
			
			distanceView.setText(totalDistanceString);
			
			List points = PolylineDecoder.decodeOsmPolyline(encodedString);

			org.osmdroid.views.overlay.Polyline newLine = new org.osmdroid.views.overlay.Polyline(osmMapView);
		
			newLine.setPoints(points);
		     newLine.setColor(Color.BLUE);
		     newLine.setGeodesic(true);
		     
		     newLine.setWidth(5f);
		     // The polyline is added after the markers, so it survives here; any later
		     // showDriverMarker or showFromMarker call clears it again.
		     osmMapView.getOverlays().add(newLine);

		}
		
	}
	
	/**
	 * Replaces everything on the OSM map with a single driver marker, anchored at its bottom
	 * centre so the icon's tip sits on the point. Clearing the overlays also removes any route
	 * polyline drawn earlier.
	 */
	public void showDriverMarker(org.osmdroid.util.GeoPoint gp) {
		
		osmDriverMarker = new org.osmdroid.views.overlay.Marker(osmMapView);
		
		osmDriverMarker.setPosition(gp);
		osmDriverMarker.setAnchor(0.5f, 1f);
		osmDriverMarker.setIcon(getResources().getDrawable(R.drawable.driver_marker));
		osmDriverMarker.setEnabled(true);
		
		osmDriverMarker.setOnMarkerClickListener(new MarkerNoOpTapListener(this));
		
		osmMapView.getOverlays().clear();
		osmMapView.getOverlays().add(osmDriverMarker);
		osmMapView.invalidate();
		
		
	}
	
	/**
	 * Same as showDriverMarker but with the driver_from icon and a different tap listener; it also
	 * clears every other overlay first.
	 */
	public void showFromMarker(org.osmdroid.util.GeoPoint gp) {
		
		osmDriverMarker = new org.osmdroid.views.overlay.Marker(osmMapView);
		
		osmDriverMarker.setPosition(gp);
		osmDriverMarker.setAnchor(0.5f, 1f);
		osmDriverMarker.setIcon(getResources().getDrawable(R.drawable.driver_from));
		osmDriverMarker.setEnabled(true);
		
		osmDriverMarker.setOnMarkerClickListener(new OverlayNoOpTapListener(this));
		
		osmMapView.getOverlays().clear();
		osmMapView.getOverlays().add(osmDriverMarker);
		osmMapView.invalidate();
		
		
	}

	/**
	 * Handles every registered view. Ids without a case, such as the menu and tab views, only get
	 * the three steps before the switch.
	 */
	@Override
	public void onClick(View view) {
		
		// TYPE_NULL makes the field non-editable text input, so digits reach it only through the
		// on-screen keypad.
		amountEdit.setInputType(InputType.TYPE_NULL);
		
		// Any click re-enables the stop icon that a stop tap disabled.
		stopView.setEnabled(true);
		
		keypadText = amountEdit.getText();
		
		switch (view.getId()) {
		
		case R.id.OK_Button:
			
			
			String amt = amountEdit.getText().toString().trim();
			// trim runs first, so an entry of only spaces counts as empty.
			if(amt.isEmpty() || amt.length()==0 || amt.equals("") || amt==null) 
			{
				 Toast.makeText(getApplicationContext(), "Please Enter Amount", Toast.LENGTH_LONG).show();
			}
			else
			{
				
				double amount;
				try {
					// For example "12.5" parses to 12.5, while "1.2.3" goes to the catch below.
					amount = Double.parseDouble(amt);
				} catch (NumberFormatException e) {
					// For example two dots, or a quick button label that is no number.
					Toast.makeText(getApplicationContext(), "Please Enter Amount", Toast.LENGTH_LONG).show();
					break;
				}
				// Stored as long bits under "manually", which endTrip reads back as the manual
				// fare.
				tariffPrefsEditor.putLong("manually",Double.doubleToLongBits(amount));
				tariffPrefsEditor.commit();
				// The field is cleared before endTrip, so a second OK press finds it empty and is
				// stopped by the check above.
				amountEdit.setText("");
				
				
				// Google mode takes the end coordinates from startLatLng, OSM mode from currentPoint
				// and any other mode from the stored GPSPref fix.
				if (mapType.equals("G")) {
					
				// Cash collect is passed as "1" and the extra fare as 0.0 on every path that ends
				// the trip.
				endTrip(this, this.tripId, this.deviceImei, this.tripDate, this.tripTime, this.tariffId, startLatLng.latitude, startLatLng.longitude,
							  this.bookingOid, this.couponFare, "1", 0.0,this.dayAddtFare.doubleValue(),this.minKm.doubleValue(),this.duration);
				}
				
				else if (mapType.equals("O")) {
					
					endTrip(this, this.tripId, this.deviceImei, this.tripDate, this.tripTime, this.tariffId, currentPoint.getLatitude(), currentPoint.getLongitude(),
							  this.bookingOid, this.couponFare, "1", 0.0,this.dayAddtFare.doubleValue(),this.minKm.doubleValue(),this.duration);
				}
				
				else{
					
					endTrip(this, this.tripId, this.deviceImei, this.tripDate, this.tripTime, this.tariffId, gpsLat, gpsLng,
							  this.bookingOid, this.couponFare, "1", 0.0,this.dayAddtFare.doubleValue(),this.minKm.doubleValue(),this.duration);
					
				}
			}
			break;

		case R.id.clear_Button:
			// Removes only the last character, so "125" becomes "12"; an empty field is left as it
			// is.
			editableAmount = amountEdit.getEditableText();
			keypadTextLength = editableAmount.length();
			if (keypadTextLength > 0)
				editableAmount.delete(keypadTextLength - 1, keypadTextLength);
			break;

		case R.id.dot_button:
			// append changes the field's own Editable, and setText writes the result back into
			// amountEdit.
			keypadText = keypadText.append(dotButton.getText());
			amountEdit.setText(keypadText);
			break;

		case R.id.one:
			keypadText = keypadText.append(oneButton.getText());
			amountEdit.setText(keypadText);
			break;

		case R.id.two:
			keypadText = keypadText.append(twoButton.getText());
			amountEdit.setText(keypadText);

			break;

		case R.id.three:
			keypadText = keypadText.append(threeButton.getText());
			amountEdit.setText(keypadText);
			break;

		case R.id.four:
			keypadText = keypadText.append(fourButton.getText());
			amountEdit.setText(keypadText);
			break;

		case R.id.five:
			keypadText = keypadText.append(fiveButton.getText());
			amountEdit.setText(keypadText);
			break;

		case R.id.six:
			keypadText = keypadText.append(sixButton.getText());
			amountEdit.setText(keypadText);
			break;

		case R.id.seven:
			keypadText = keypadText.append(sevenButton.getText());
			amountEdit.setText(keypadText);
			break;

		case R.id.eight:
			keypadText = keypadText.append(eightButton.getText());
			amountEdit.setText(keypadText);
			break;

		case R.id.nine:
			keypadText = keypadText.append(nineButton.getText());
			amountEdit.setText(keypadText);
			break;

		case R.id.Zero:
			keypadText = keypadText.append(zeroButton.getText());
			amountEdit.setText(keypadText);
			break;

		case R.id.ten:
			 // The quick amounts replace the current entry instead of appending, so a label such
			 // as "10" overwrites "5".
			 amountEdit.setText(quickButton1.getText());
			break;
			
		case R.id.fifteen:
			 amountEdit.setText(quickButton2.getText());
			break;
			
		case R.id.twenty:
			 amountEdit.setText(quickButton3.getText());
			break;
		   
		// Disabled to block repeated taps; the next click on any handled view enables it again. In
		// meter type "A" the layouts are hidden and the trip ends at once. In "M" they are shown
		// and the trip stays open until OK, and an unknown map type only disables the icon.
		case R.id.tv_stop:
			
			stopView.setEnabled(false);
			
			
			if (mapType.equals("G")) {
				tariffPrefsEditor.commit();
				
				if (meterType.equals("A")) {
					allLinearLayout.setVisibility(View.GONE);
					fareLayout.setVisibility(View.GONE);
					waitLayout.setVisibility(View.GONE);
					distanceLayout.setVisibility(View.GONE);
					timeLayout.setVisibility(View.GONE);
					extraLayout.setVisibility(View.GONE);
					// Google mode ends the trip at startLatLng, while OSM mode below uses
					// currentPoint.
					endTrip(this, this.tripId, this.deviceImei, this.tripDate, this.tripTime, this.tariffId, startLatLng.latitude, startLatLng.longitude,
							  this.bookingOid, this.couponFare, "1", 0.0,this.dayAddtFare.doubleValue(),this.minKm.doubleValue(),this.duration);
					
				} else if (meterType.equals("M")) {
					allLinearLayout.setVisibility(View.VISIBLE);
					fareLayout.setVisibility(View.VISIBLE);
					waitLayout.setVisibility(View.VISIBLE);
					distanceLayout.setVisibility(View.VISIBLE);
					timeLayout.setVisibility(View.VISIBLE);
					extraLayout.setVisibility(View.VISIBLE);
				}
			}
			
			if (mapType.equals("O")) {
				tariffPrefsEditor.commit();
				if (meterType.equals("A")) {
					allLinearLayout.setVisibility(View.GONE);
					fareLayout.setVisibility(View.GONE);
					waitLayout.setVisibility(View.GONE);
					distanceLayout.setVisibility(View.GONE);
					timeLayout.setVisibility(View.GONE);
					extraLayout.setVisibility(View.GONE);
					
					endTrip(this, this.tripId, this.deviceImei, this.tripDate, this.tripTime, this.tariffId, currentPoint.getLatitude(), currentPoint.getLongitude(),
							  this.bookingOid, this.couponFare, "1", 0.0,this.dayAddtFare.doubleValue(),this.minKm.doubleValue(),this.duration);
					
				} else if (meterType.equals("M")) {
					allLinearLayout.setVisibility(View.VISIBLE);
					fareLayout.setVisibility(View.VISIBLE);
					waitLayout.setVisibility(View.VISIBLE);
					distanceLayout.setVisibility(View.VISIBLE);
					timeLayout.setVisibility(View.VISIBLE);
					extraLayout.setVisibility(View.VISIBLE);
				}
			}
		    break;
		     
	}
	}
	
	/**
	 * Keeps the screen on, binds the views, reads the login and trip values, selects the map type,
	 * starts the distance service, subscribes to GPS and places the first markers. Several later
	 * steps rely on this order: mapType and meterType must be read before the map setup, and
	 * startTracking must run before refreshMapState because it sets startLatLng and currentPoint.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.meter_tariff);
		
		rootLayout = (RelativeLayout)findViewById(R.id.relative);
		allLinearLayout = (LinearLayout)findViewById(R.id.AlllinearLayout);
		fareLayout = (LinearLayout)findViewById(R.id.linearLayout);
		waitLayout = (LinearLayout)findViewById(R.id.linearLayout1);
		distanceLayout = (LinearLayout)findViewById(R.id.linearLayout2);
		timeLayout = (LinearLayout)findViewById(R.id.linearLayout3);
		extraLayout = (LinearLayout)findViewById(R.id.linearLayout4);
		
		
		amountEdit = (EditText) findViewById(R.id.Rupees);
		balanceLayout = (LinearLayout) findViewById(R.id.display_balance);

		oneButton = (Button) findViewById(R.id.one);
		twoButton = (Button) findViewById(R.id.two);
		threeButton = (Button) findViewById(R.id.three);

		fourButton = (Button) findViewById(R.id.four);
		fiveButton = (Button) findViewById(R.id.five);
		sixButton = (Button) findViewById(R.id.six);

		sevenButton = (Button) findViewById(R.id.seven);
		eightButton = (Button) findViewById(R.id.eight);
		nineButton = (Button) findViewById(R.id.nine);

		quickButton1 = (Button) findViewById(R.id.ten);

		quickButton2 = (Button) findViewById(R.id.fifteen);
		quickButton3 = (Button) findViewById(R.id.twenty);

		zeroButton = (Button) findViewById(R.id.Zero);
		dotButton = (Button) findViewById(R.id.dot_button);

		okButton = (Button) findViewById(R.id.OK_Button);
		clearButton = (Button) findViewById(R.id.clear_Button);
		
		closeKeypadButton = (Button) findViewById(R.id.closeKeypad);
		
		totalFareView = (TextView) findViewById(R.id.tv_total_fare);
		fareView = (TextView) findViewById(R.id.tv_fare);
		distanceView = (TextView) findViewById(R.id.tv_distance);
		distanceMeterView = (TextView) findViewById(R.id.tv_distance_meter);
		minutesView = (TextView) findViewById(R.id.tv_minutes);
		driverNameView = (TextView) findViewById(R.id.tv_driver_name);
		durationView = (TextView) findViewById(R.id.tv_duration);

		customerListView = (ListView)findViewById(R.id.lv_customer_list);
		
		mapTabView = (TextView)findViewById(R.id.tv_map);
		videoTabView = (TextView)findViewById(R.id.tv_video);
		stopView = (ImageView)findViewById(R.id.tv_stop);    
		
		
		menuButton = (ImageButton)findViewById(R.id.ib_menu);      
	    panicView = (TextView)findViewById(R.id.ib_panic);        
	   
		driverImageView =(ImageView)findViewById(R.id.iv_driver);
		adsVideoView = (VideoView)findViewById(R.id.vv_ads);       
	    menuScrollView = (ScrollView)findViewById(R.id.sv_menu);
	    
	    
	    durationTitleView = (TextView)findViewById(R.id.tv_duration_title);
	    fareTitleView = (TextView)findViewById(R.id.tv_fare_title);
	    vehicleNoView = (TextView)findViewById(R.id.tv_veh_no);
	    
		gpsPrefs = getSharedPreferences("GPSPref", Context.MODE_PRIVATE);
		loginPrefs = getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
		tariffPrefs = getSharedPreferences("TariffPref",Context.MODE_PRIVATE);

		gpsPrefsEditor = gpsPrefs.edit();
		tariffPrefsEditor = tariffPrefs.edit();
		tripInfoPrefs = getApplicationContext().getSharedPreferences("tripInfo", Context.MODE_PRIVATE);
		
		
		tripInfoPrefsEditor = tripInfoPrefs.edit();
		// The stored run time is reset to "00:00" each time this screen is created.
		tariffPrefsEditor.putString("Duration", "00:00");
		tariffPrefsEditor.commit();
		
		deviceImei = gpsPrefs.getString("DeviceImeiNo", "");

		driverName = loginPrefs.getString("DriverName", "");
		vehicleNo = loginPrefs.getString("VehicleNo", "");
		companyId = loginPrefs.getString("CompanyID", "");
		organizationId = loginPrefs.getString("OrganzId", "");
		userOid = loginPrefs.getString("UserOID", "");
		tokenId = loginPrefs.getString("TokenID", "");
		driverOid = loginPrefs.getString("DriverOID", "");
		// "G" selects Google Maps and "O" selects osmdroid; every map branch in this class
		// compares against these two values.
		mapType = loginPrefs.getString("Maptype", "");
		meterType = loginPrefs.getString("Metertype", "");
		
		button1Text = loginPrefs.getString("button1", "");
		button2Text = loginPrefs.getString("button2", "");
		button3Text = loginPrefs.getString("button3", "");
		
		quickButton1.setText(button1Text);
		quickButton2.setText(button2Text);
		quickButton3.setText(button3Text);
		
		driverMarkerOptions = new com.google.android.gms.maps.model.MarkerOptions();
		
		driverNameView.setText(driverName);
		vehicleNoView.setText(vehicleNo);
		this.duration = "00:00";
	    totalFareStr = "0.0";
	    
		durationView.setText(this.duration);
		

	    // getExtras returns null for an intent without extras, so the getInt call below needs the
	    // launching intent to carry them.
	    extras = getIntent().getExtras();
	    
		selectCheckId = extras.getInt("selectcheckId");
		
		
		radioButtonOne = (RadioButton)findViewById(R.id.radioButton1);
		radioButtonTwo = (RadioButton)findViewById(R.id.radioButton2);
		driverId = extras.getInt("DriverID");
		extras.getString("url");
		
		
		osmMapView = (MapView)findViewById(R.id.osmmap);
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
		// The Google map fragment is looked up in both modes; OSM mode also needs it, to hide its
		// view.
		googleMap = mapFragment.getMap();
		
		
		if(mapType.equals("G")){
			
			osmMapView.setVisibility(View.GONE);
			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
			googleMap = mapFragment.getMap();
			mapFragment.getView().setVisibility(View.VISIBLE);
		
		}
		
		if(mapType.equals("O")){
			
			mapFragment.getView().setVisibility(View.GONE);
			osmMapView = (MapView)findViewById(R.id.osmmap); 
			osmMapView.setVisibility(View.VISIBLE);
			osmMapView.setBuiltInZoomControls(true);
			osmMapView.setMultiTouchControls(true);
			osmMapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
			// With the data connection off, osmdroid draws only tiles already available on the
			// device.
			osmMapView.setUseDataConnection(false);
			osmMapController = (org.osmdroid.views.MapController) osmMapView.getController();
			osmMapView.setOnTouchListener(new HideViewsOnTouchListener(this));
			
		}

		
		
		try {
			oneButton.setOnClickListener(this);
			twoButton.setOnClickListener(this);
			threeButton.setOnClickListener(this);

			fourButton.setOnClickListener(this);
			fiveButton.setOnClickListener(this);
			sixButton.setOnClickListener(this);

			sevenButton.setOnClickListener(this);
			eightButton.setOnClickListener(this);
			nineButton.setOnClickListener(this);

			zeroButton.setOnClickListener(this);
			dotButton.setOnClickListener(this);

		
			quickButton1.setOnClickListener(this);
			quickButton2.setOnClickListener(this);
			quickButton3.setOnClickListener(this);
			
			okButton.setOnClickListener(this);
			clearButton.setOnClickListener(this);
			

		} catch (Exception e1) {

			e1.printStackTrace();
		}
		
		tripApi = new BookingService();

		// Missing extras default to 0 or 0.0, and a 0 destination latitude disables both
		// fetchRoute and fitMapBounds.
		tripId = extras.getLong("tripId");
		tariffId = extras.getInt("tariffId");
		
		Log.d("tariffID",String.valueOf(tariffId));
		tripInfoPrefsEditor.putInt("tariff", tariffId);
		tripInfoPrefsEditor.commit();
		
		startFare = extras.getDouble("StartFare");
		dayAddtFare = extras.getDouble("DayAddtFare");
		waitFare = extras.getDouble("WaitFare");
		nightAddtFare = extras.getDouble("NightAddtFare");
		couponFare = extras.getDouble("CouponFare");
		rideFare = extras.getDouble("RideFare");
		minKm = extras.getDouble("MinKm");
		bookingOid = extras.getString("BookingOID");
		fromLat = extras.getDouble("FromLat");
		fromLng = extras.getDouble("FromLng");
		toLat = extras.getDouble("toLat");
		toLng = extras.getDouble("toLng");
		
		

		// The running trip id is written to both GPSPref and TariffPref.
		gpsPrefsEditor.putLong("RunningTripID", tripId);
		gpsPrefsEditor.commit();

		// Doubles go in as long bits, matching the longBitsToDouble reads in endTrip and elsewhere
		// in this class.
		tariffPrefsEditor.putLong("DayAddtFare",Double.doubleToLongBits(dayAddtFare));
		tariffPrefsEditor.putLong("NightAddtFare",Double.doubleToLongBits(nightAddtFare));
		tariffPrefsEditor.putLong("WaitFare", Double.doubleToLongBits(waitFare));
		tariffPrefsEditor.putLong("MinKm", Double.doubleToLongBits(minKm));
		tariffPrefsEditor.putLong("StartFare", Double.doubleToLongBits(startFare));
		tariffPrefsEditor.putLong("RideFare", Double.doubleToLongBits(rideFare));
		tariffPrefsEditor.putLong("RunningTripID", tripId);
		tariffPrefsEditor.commit();
          
		tripApi = new BookingService();
		
		// endTrip stops this same service class, together with the package and OS distance
		// services.
		serviceIntent = new Intent(getApplicationContext(),MeterDistanceCalcService.class);
		startService(serviceIntent);
		
		fragmentManager = getSupportFragmentManager();
		
		// duration was set to "00:00" above, so it becomes "00:00:00" here.
		duration = duration+":00";
		
		closeKeypadButton.setOnClickListener(new HideViewsOnClickListener(this));
		
		// Google mode seeds startLatLng from the stored fix and requests the route at once, while
		// OSM mode subscribes to GPS and shows the last known fix. startTracking then runs for
		// both modes.
		if (mapType.equals("G")) {
			 gpsLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat",0));
			 gpsLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng",0));
			 startLatLng = new com.google.android.gms.maps.model.LatLng(gpsLat, gpsLng);
			 fetchRoute();
		}else if(mapType.equals("O")){
			locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
			lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0l, 0f, this);
			if (lastLocation != null) {
				showLocationOnOsm(lastLocation);
			}
		}
		startTracking(); 
		

		// The handler is created here, but refreshRunnable is first posted in onResume.
		handler = new Handler();
		refreshRunnable = new PeriodicRefreshTask(this);
		refreshMapState();
		
		menuButton.setOnClickListener(this);
		
		mapTabView.setOnClickListener(this);  
		videoTabView.setOnClickListener(this); 
		stopView.setOnClickListener(this);
		
		// Only a long press sends the panic alert; a normal click on this view does nothing.
		panicView.setOnLongClickListener(this);
		
		
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	/**
	 * Stops GPS updates and any pending refresh while the screen is in the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		locationManager.removeUpdates(this);

		this.handler.removeCallbacks(this.refreshRunnable);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Subscribes again with a 3000 ms minimum interval and a 100 m minimum distance, unlike
		// the 0 ms and 0 m requests made during onCreate.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3*1000, 100, this);
		// The first periodic refresh runs 5 seconds after each resume.
		this.handler.postDelayed(this.refreshRunnable, 5000);
	}

	/**
	 * The callback is removed again here, in addition to onPause.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		this.handler.removeCallbacks(this.refreshRunnable);
	}
	
	/**
	 * Vibrates for 250 ms, sends the panic alert through BookingService and returns true to
	 * consume the long press. The position sent is gpsLat and gpsLng, which are read from GPSPref
	 * and are not updated by onLocationChanged.
	 */
	@Override
	public boolean onLongClick(View v) {
		
		Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	    vibrator.vibrate(250);
		tripApi.sendPanicAlert(getApplicationContext(), tripId, deviceImei, tripDate, tripTime, gpsLat, gpsLng,companyId,userOid, tokenId, organizationId);
		Toast.makeText(getApplicationContext(), "Panic Alert Sent", Toast.LENGTH_LONG).show();
		
		return true;
	}
		
}
