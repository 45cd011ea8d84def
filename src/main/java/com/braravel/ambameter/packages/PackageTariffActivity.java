/*
 * Runs the screen for a package-tariff trip. It shows the package hours and kilometres, the
 * running fare and the distance on either a Google map or an osmdroid map, chosen by the LoginPref
 * value "Maptype" ("G" or "O"). onCreate copies the intent extras into TariffPref, starts a
 * one-second timer task and the package distance service, and then restores the map and the fare
 * display. Location updates keep moving the markers. The trip ends through the stop button or the
 * keypad's OK button, and endTrip then stops the services, saves the trip and shows the end
 * dialog. TariffPref, GPSPref and LoginPref hold the state shared across these steps.
 */
package com.braravel.ambameter.packages;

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
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.braravel.ambameter.R;
import com.braravel.ambameter.dialog.TripEndDialog;
import com.braravel.ambameter.meter.MeterDistanceCalcService;
import com.braravel.ambameter.osupdown.OSDistanceCalcService;
import com.braravel.ambameter.support.BookingService;
import com.braravel.ambameter.support.PolylineDecoder;
import com.braravel.ambameter.tasks.PackageTariffRouteTask;
import com.braravel.ambameter.util.RouteUrlBuilder;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

/**
 * Listens for GPS location updates itself. It handles every keypad, stop and view click in
 * onClick, and uses long clicks only for the panic view.
 */
public class PackageTariffActivity extends FragmentActivity implements LocationListener,
		View.OnClickListener, View.OnLongClickListener {

	private Context context;
	private TextView tvDriverName;
	private TextView tvVehNo;
	TextView tvTotalFare;
	private TextView tvFare;
	private TextView tvFareTitle;
	TextView tvDuration;
	private TextView tvDurationTitle;
	TextView tvDistance;
	private TextView tvMap;
	private TextView tvVideo;
	private ImageView tvStop;
	private TextView ibPanic;
	private ImageButton ibMenu;
	private ImageView driverImageView;
	private VideoView vvAds;
	private ScrollView svMenu;
	private Runnable refreshRunnable;
	private Timer timer;
	Handler handler;
	/**
	 * "TariffPref" holds fare and package values, with doubles stored as their raw long bits; a
	 * missing key reads back as bits 0, which is 0.0.
	 */
	private SharedPreferences tariffPrefs;
	private SharedPreferences loginPrefs;
	private SharedPreferences gpsPrefs;
	/**
	 * One editor serves every TariffPref write in this class, and each commit writes
	 * synchronously.
	 */
	SharedPreferences.Editor tariffEditor;
	private SharedPreferences.Editor gpsEditor;
	com.braravel.ambameter.util.TimeFormatter fareCalculator;
	BookingService tripSaver;
	private Double totalKm;
	String totalFareStr;
	private Double startFare;
	private SupportMapFragment supportMapFragment;
	String packageKmStr;
	private Double rideFare;
	private Double totalFare;
	private Double totalRideFare;
	private Double addtFare;
	private Double nightAddtFare;
	private Double extraFare;
	/**
	 * Read from the LoginPref key "Metertype"; the fare logic below only distinguishes "A" and
	 * "M".
	 */
	private String meterType;
	/**
	 * Taken from the "Duration" intent extra; restoreTripState stores it formatted under the
	 * TariffPref key "Duration".
	 */
	long duration;
	private String waitingTime;
	private Double waitFare;
	private Double totalWaitFare;
	private Double endLat;
	private Double endLng;
	/**
	 * The amount typed on the keypad, read back in endTrip from the TariffPref key "manually".
	 */
	private Double manualFare;
	private Double fromLat;
	private Double fromLng;
	/**
	 * Destination from the intent extras; a latitude of 0.0 skips both the route request and the
	 * bounds fitting.
	 */
	private Double toLat;
	private Double toLng;
	/**
	 * Position stored in GPSPref; 0.0 when nothing is stored, and a 0.0 latitude counts as no
	 * position in fetchRoute and updateMapState.
	 */
	private Double gpsLat;
	private Double gpsLng;
	String tripDate;
	String tripTime;
	private String bookingOid;
	private Double couponFare;
	private String cashCollect;
	private Double minKm;
	private String driverName;
	private String vehicleNo;
	private long tripId;
	/**
	 * The package length in seconds, stored in TariffPref as "SelectedHourinSec".
	 */
	private long selectedHourSec;
	String deviceImei;
	private String companyId;
	private String organizationId;
	private String userOid;
	private String tokenId;
	/**
	 * "G" selects the Google map, "O" the osmdroid map; any other value draws neither map.
	 */
	private String mapType;
	Location lastLocation;
	LocationManager locationManager;
	FragmentManager fragmentManager;
	private SharedPreferences tripInfoPrefs;
	private SharedPreferences.Editor tripInfoEditor;
	private SharedPreferences tripEndPrefs;
	private SharedPreferences.Editor tripEndEditor;
	private SharedPreferences customerPrefs;
	private SharedPreferences.Editor customerEditor;
	private GoogleMap googleMap;
	/**
	 * Google marker for the trip start; it stays null until updateMapState creates it.
	 */
	private Marker fromMarker;
	private Marker endMarker;
	private Marker destMarker;
	private MarkerOptions fromMarkerOptions;
	private MarkerOptions endMarkerOptions;
	private MarkerOptions destMarkerOptions;
	private CameraPosition cameraUpdate;
	private LatLng startLatLng;
	private LatLng fromLatLng;
	private LatLng destLatLng;
	private LatLng currentLatLng;
	private String myLocationLabel = "My Location";
	private MapView osmMapView;
	private MapController osmController;
	private GeoPoint osmCurrentPoint;
	private GeoPoint osmFromPoint;
	private GeoPoint osmDestPoint;
	private GeoPoint osmTripStartPoint;
	private GeoPoint osmStartPoint;
	private GeoPoint osmEndPoint;
	/**
	 * Every osmdroid marker helper assigns a new marker here, so this always refers to the most
	 * recently placed one.
	 */
	private org.osmdroid.views.overlay.Marker osmDriverMarker;
	private String packageDisplay;
	private String baseKmStr;
	/**
	 * Package fare from the intent extras; endTrip shows it as the base fare.
	 */
	private Double packageFares;
	private Double addtHour;
	private Double addtFareValue;
	private int packageHrs;
	String errorMessage;
	String errorSource;
	String tripDuration;
	private int tariffId;
	Bundle extras;
	Editable editable;
	Editable editableText;
	LinearLayout allLayout, fareLayout, waitLayout, distanceLayout, durationLayout,
			menuLayout;
	RadioButton radioButtonOne, radioButtonTwo;
	int textLength;
	private EditText rupeesInput;
	int selectCheckId;

	LinearLayout displayBalanceLayout;
	private Button buttonEight;
	private Button buttonNine;
	private Button buttonZero;
	private Button buttonOk;
	private Button buttonTen;
	private Button buttonTwenty;
	private Button buttonFifteen;
	private Button buttonDot;
	private Button buttonClear;
	private Button buttonCloseKeypad;
	private Button buttonOne;
	private Button buttonTwo;
	private Button buttonThree;
	private Button buttonFour;
	private Button buttonFive;
	private Button buttonSix;
	private Button buttonSeven;
	String packageKm;
	private int savedTariff;

	/**
	 * Returns without calling the superclass, so the Back key never closes the trip screen.
	 */
	@Override
	public void onBackPressed() {
		return;
	}

	private void updateOsmLocation(Location loc) {
		// GeoPoint(int, int) takes micro-degrees
		int lat = (int) (loc.getLatitude() * 1E6);
		int lng = (int) (loc.getLongitude() * 1E6);

		// For a latitude of 12.5 the cast gives 12500000. Fractions below one micro-degree are cut
		// off toward zero.
		GeoPoint marker1 = new GeoPoint(lat, lng);
		osmController.setCenter(marker1);
		osmController.setZoom(17);
		osmMapView.invalidate();
		// showDriverMarker assigns a fresh marker to osmDriverMarker and clears the overlays, so
		// the position and icon set below apply to the marker it added, not to the one made here.
		osmDriverMarker = new org.osmdroid.views.overlay.Marker(osmMapView);
		showDriverMarker(marker1);
		osmDriverMarker.setPosition(marker1);
		osmDriverMarker.setIcon(getResources().getDrawable(R.drawable.driver_marker));
	}

	/**
	 * Moves fromMarker once it exists. updateMapState creates it only when the start latitude is
	 * non-zero.
	 */
	private void updateGoogleLocation(Location loc) {
		// currentLatLng is kept even when no marker exists yet, because fitMapBounds includes it
		// in the bounds.
		currentLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
		if (fromMarker != null) {
			fromMarker.setPosition(currentLatLng);
		}
	}

	/**
	 * Must run after onCreate has loaded the preferences, editors, views, duration and
	 * fareCalculator, since it uses all of them. Registers for location updates on the active map
	 * type, places the driver marker, shows the saved fare and distance, and then calls
	 * updateMapState.
	 */
	final void restoreTripState() {
		// Missing keys give bits 0, which decode to 0.0.
		gpsLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
		gpsLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
		if (mapType.equals("G")) {

			locationManager = (LocationManager) getApplicationContext()
					.getSystemService(LOCATION_SERVICE);
			lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			// A zero interval and zero distance ask for every GPS location update; each one
			// arrives in onLocationChanged.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);
			// Without a last known fix the position stored in GPSPref is taken.
			startLatLng = new LatLng(lastLocation != null ? lastLocation.getLatitude() : gpsLat,
					lastLocation != null ? lastLocation.getLongitude() : gpsLng);

		}
		if (mapType.equals("O")) {

			locationManager = (LocationManager) getApplicationContext()
					.getSystemService(LOCATION_SERVICE);
			lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0L,0.0F,this);

			// The map is centred at zoom 17 only when a last known location exists. With only the
			// stored position, the marker is placed below without moving the camera.
			if (lastLocation != null) {
				updateOsmLocation(lastLocation);
			}
			osmCurrentPoint = new GeoPoint(lastLocation != null ? lastLocation.getLatitude() : gpsLat,
					lastLocation != null ? lastLocation.getLongitude() : gpsLng);

			// showDriverMarker below clears every overlay and adds its own marker, so this marker
			// is replaced before it is shown. The tap listener set afterwards goes on the
			// replacement, overriding DriverMarkerTapListener.
			osmDriverMarker = new org.osmdroid.views.overlay.Marker(osmMapView);
			showDriverMarker(osmCurrentPoint);
			osmDriverMarker.setPosition(osmCurrentPoint);
			osmDriverMarker.setIcon(getResources().getDrawable(
					R.drawable.driver_marker));
			osmDriverMarker.setOnMarkerClickListener(new TrackingMarkerTapListener(this));

		}
		// Shows the strings last saved in TariffPref. Both default to empty, so the distance then
		// reads " km".
		totalFareStr = tariffPrefs.getString("TotalFareStr", "");
		packageKmStr = tariffPrefs.getString("TotalKmStr", "");
		tvTotalFare.setText(totalFareStr);
		tvDistance.setText(packageKmStr + " km");

		// Queues TripDisplayUpdater to run later on the UI thread instead of running it now.
		tvFare.post(new com.braravel.ambameter.packages.TripDisplayUpdater(this));
		updateMapState();

		// endTrip reads this value back, with "00:00" as its default.
		tariffEditor.putString("Duration", fareCalculator
				.formatDurationAlt(duration));
		tariffEditor.commit();

	}
	/**
	 * Places the start or driver marker for the chosen map and, on osmdroid, fits the view to the
	 * pickup and the destination. Every exception inside is caught and printed, so a failure
	 * leaves the map partly drawn without stopping the screen.
	 */
	private void updateMapState() {
		try {
			if (mapType.equals("G")) {

				tariffEditor.commit();
				// A latitude of exactly 0.0 stands for no known position, and then no marker is
				// placed and the camera does not move.
				if (startLatLng.latitude != 0.0) {
					// An existing marker moves to the stored GPSPref position. A new one is placed
					// at startLatLng, and its position is copied into currentLatLng for
					// fitMapBounds.
					if (fromMarker != null) {
						fromMarker.setPosition(new LatLng(gpsLat, gpsLng));
					} else {
						fromMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_trip_start)).position(
								startLatLng).title(myLocationLabel);
						fromMarker = googleMap.addMarker(fromMarkerOptions);
						currentLatLng = new LatLng(
								startLatLng.latitude, startLatLng.longitude);
					}
					cameraUpdate = new CameraPosition.Builder()
							.target(startLatLng).zoom(16f).build();
					googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraUpdate));
					googleMap.getUiSettings().setZoomControlsEnabled(true);
					// Opens the "My Location" title bubble above the marker.
					fromMarker.showInfoWindow();
				}

			}

			if (mapType.equals("O")) {
				// osmCurrentPoint was set in restoreTripState from the last known location or the
				// stored position.
				if (osmCurrentPoint.getLatitude() != 0.0) {

					if (fromMarker != null) {
						tariffEditor.commit();
						osmDriverMarker = new org.osmdroid.views.overlay.Marker(osmMapView);
						osmDriverMarker
								.setPosition(new GeoPoint(gpsLat, gpsLng));
						showDriverMarker(osmCurrentPoint);

						locationManager = (LocationManager) getApplicationContext()
								.getSystemService(LOCATION_SERVICE);

						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0L,0.0F,this);
						osmDriverMarker.setPosition(osmCurrentPoint);
						osmDriverMarker.setIcon(getResources().getDrawable(
								R.drawable.driver_marker));
						osmDriverMarker.setOnMarkerClickListener(new MovedMarkerTapListener(this));
					} else {
						tariffEditor.commit();
						// showDriverMarker first puts the marker at the stored position;
						// setPosition below then moves it to osmCurrentPoint, which is also copied
						// into osmTripStartPoint.
						showDriverMarker(new GeoPoint(gpsLat, gpsLng));
						osmTripStartPoint = new GeoPoint(osmCurrentPoint.getLatitude(),
								osmCurrentPoint.getLongitude());

						locationManager = (LocationManager) getApplicationContext()
								.getSystemService(LOCATION_SERVICE);
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0L,0.0F,this);
						osmDriverMarker.setPosition(osmCurrentPoint);
						osmDriverMarker.setIcon(getResources().getDrawable(
								R.drawable.driver_marker));
						osmDriverMarker.setOnMarkerClickListener(new FirstMarkerTapListener(this));
					}

				}
				// With no destination or no stored position there is nothing to fit, so both
				// latitudes must be non-zero.
				if (toLat != 0.0 && gpsLat != 0.0) {
					fitMapBounds();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * On Google, moves the camera so that currentLatLng, the pickup and the destination all fit.
	 * It passes an explicit 250 by 250 pixel size with 10 pixel padding, which this overload of
	 * newLatLngBounds accepts before the map is laid out. currentLatLng must already be set. On
	 * osmdroid it animates to the pickup and then to the destination without changing the zoom.
	 */
	private void fitMapBounds() {
		if (mapType.equals("G")) {
			LatLngBounds.Builder boundsBuilder1 = new LatLngBounds.Builder();
			fromLatLng = new LatLng(fromLat, fromLng);
			destLatLng = new LatLng(toLat, toLng);
			boundsBuilder1.include(currentLatLng);
			boundsBuilder1.include(fromLatLng);
			boundsBuilder1.include(destLatLng);
			CameraUpdate bounds = CameraUpdateFactory.newLatLngBounds(
					boundsBuilder1.build(), 250, 250, 10);
			googleMap.moveCamera(bounds);
			googleMap.getUiSettings().setZoomControlsEnabled(true);
		}

		if (mapType.equals("O")) {
			osmFromPoint = new GeoPoint(fromLat, fromLng);
			osmDestPoint = new GeoPoint(toLat, toLng);
			osmController.animateTo(osmFromPoint);
			osmController.animateTo(osmDestPoint);

		}

	}

	/**
	 * Requests a route from the stored GPS position to the destination only when both latitudes
	 * are non-zero. PackageTariffRouteTask runs the request and is given this activity.
	 */
	private void fetchRoute() {
		if (toLat != 0.0 && gpsLat != 0.0) {
			RouteUrlBuilder routeUrlBuilder = new RouteUrlBuilder();
			String url = routeUrlBuilder.buildDirectionsUrl(gpsLat, gpsLng, toLat, toLng);

			new PackageTariffRouteTask(this).execute(url);

		}
	}

	/**
	 * Ends the trip: stops the distance services and computes the fare from TariffPref. It then
	 * saves the trip, clears stored customer details and shows the end dialog. The fromLat and
	 * fromLng parameters are the coordinates passed on to saveTripDetails.
	 */
	public void endTrip(Context context, long tripID, String deviceImeiNo,
			String tripDate, String tripTime, int tariffId,
			double fromLat, double fromLng, String bookingOid,
			Double couponFare, String cashCollect,double extraFare,
			double addtFare, double minKm, String tripDuration) {
		this.context = context;
		this.tripId = tripID;
		this.deviceImei = deviceImeiNo;
		this.tripDate = tripDate;
		this.tripTime = tripTime;
		this.tariffId = tariffId;
		this.endLat = fromLat;
		this.endLng = fromLng;
		this.bookingOid = bookingOid;
		this.couponFare = couponFare;
		this.cashCollect = cashCollect;
		this.extraFare = extraFare;
		this.addtFare = addtFare;
		this.minKm = minKm;
		this.tripDuration = tripDuration;

		tariffPrefs = context.getSharedPreferences("TariffPref",
				Context.MODE_PRIVATE);
		loginPrefs = context.getSharedPreferences("LoginPref",
				Context.MODE_PRIVATE);

		companyId = loginPrefs.getString("CompanyID", "");
		organizationId = loginPrefs.getString("OrganzId", "");
		userOid = loginPrefs.getString("UserOID", "");
		tokenId = loginPrefs.getString("TokenID", "");

		// Stops further runs of the one-second timer task before the stored values are read.
		timer.cancel();
		// All three distance services are stopped whichever one was started; stopService on a
		// service that is not running has no effect.
		context.stopService(new Intent(context, MeterDistanceCalcService.class));
		context.stopService(new Intent(context, PackageDistanceCalcService.class));
		context.stopService(new Intent(context,OSDistanceCalcService.class));
		this.meterType = loginPrefs.getString("Metertype", "");

		// Each stored double is read back from its raw long bits, and a missing key decodes to
		// 0.0.
		manualFare = Double.longBitsToDouble(tariffPrefs.getLong("manually", 0));
		this.tripDuration = tariffPrefs.getString("Duration", "00:00");
		this.waitingTime = tariffPrefs.getString("WaitingTime", "00:00");
		totalWaitFare = Double.longBitsToDouble(tariffPrefs.getLong("TotalWaitFare", 0));
		this.packageKmStr = tariffPrefs.getString("packageKm", "0");
		NumberFormat.getInstance(new Locale("en", "US"));
		totalFare = Double.longBitsToDouble(tariffPrefs.getLong("TotalFare", 0));
		totalRideFare = Double.longBitsToDouble(tariffPrefs.getLong("TotalRideFareStr", 0));
		this.addtFare = Double.longBitsToDouble(tariffPrefs.getLong("addtFare", 0));
		this.minKm = Double.longBitsToDouble(tariffPrefs.getLong("MinKm", 0));
		// Only meter types "A" and "M" set totalFareStr here; any other value leaves totalFareStr
		// as it was.
		if(meterType.equals("A") ){
			totalFareStr = ""+String.format(Locale.ENGLISH, "%.1f",this.totalFare);
		}else if (meterType.equals("M")){
			totalFareStr = ""+String.format(Locale.ENGLISH, "%.1f",this.manualFare);
		}
		// Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, so 12.36
		// formats as "12.4".
		String couponFareStr = ""+String.format(Locale.ENGLISH, "%.1f", couponFare);
		String totalWaitFareStr = ""+String.format(Locale.ENGLISH, "%.1f", totalWaitFare);
		String totalRideFareStr = ""+String.format(Locale.ENGLISH, "%.1f", totalRideFare);
		String extraFareStr = ""+String.format(Locale.ENGLISH, "%.1f", extraFare);
		// The unqualified addtFare, minKm, extraFare and couponFare here are the method
		// parameters, not the fields. So the dialog shows the caller's addtFare and minKm, not the
		// values just reloaded from preferences into this.addtFare and this.minKm.
		String addtFareStr = ""+String.format(Locale.ENGLISH, "%.1f", addtFare);
		String minKmStr = ""+String.format(Locale.ENGLISH, "%.1f", minKm);

		// With tripID 42, packageKmStr "12.5" and totalFareStr "500.0", the saved value reads
		// "TripID - 42, Kms - 12.5, Fare - " followed by the amountFormat string and "500.0". This
		// fare is the one before the coupon is taken off.
		String str1 = "TripID - " + tripID + "";
		String str2 = "Kms" + " - " + packageKmStr;
		String str3 = "Fare - "
				+ getString(R.string.amountFormat) + totalFareStr;

		tripEndPrefs = this.getApplicationContext().getSharedPreferences("TripEndDetails",MODE_PRIVATE);
		tripEndEditor = tripEndPrefs.edit();
		tripEndEditor.putString("tripEndVal",str1 + ", " + str2 + ", " + str3);
		tripEndEditor.commit();
		// The "TotalKmStr" value is copied into the tripInfo preferences under "baseKMstr".
		baseKmStr = tariffPrefs.getString("TotalKmStr", "");
		Log.d("baseKmStr",baseKmStr);
		tripInfoPrefs = this.getApplicationContext().getSharedPreferences("tripInfo",MODE_PRIVATE);
		tripInfoEditor = tripInfoPrefs.edit();
		tripInfoEditor.putString("baseKMstr", baseKmStr);
		tripInfoEditor.commit();
		// packageFares comes from the intent extra read in onCreate.
		Double baseFare = packageFares;
		Log.d("baseFare",String.valueOf(baseFare));
		String baseFareStr = ""+String.format(Locale.ENGLISH, "%.1f", baseFare);
		// Net fare for meter type "A" is stored total minus coupon plus extraFare. For
		// example 500.0 - 50.0 + 0.0 = 450.0, which formats as "450.0". Every caller shown passes
		// 0.0 for extraFare. Meter type "M" shows the manual fare as entered, with no
		// coupon taken off.
		totalFare = (totalFare - couponFare);
		totalFare += extraFare;
		// netFareStr stays null for meter types other than "A" and "M", and is passed on as null.
		String netFareStr = null;
		if(meterType.equals("A") ){
			netFareStr = ""+String.format(Locale.ENGLISH, "%.1f",this.totalFare);
		}else if (meterType.equals("M")){
			netFareStr = ""+String.format(Locale.ENGLISH, "%.1f",this.manualFare);
		}

		// The trip is saved before the customer details are cleared and before the dialog opens.
		tripSaver.saveTripDetails(context, tripID, deviceImei, tripDate, tripTime,
				tariffId, tripDuration, packageKmStr, netFareStr, fromLat,
				fromLng, bookingOid, waitingTime, baseFareStr,totalWaitFare, couponFare,
				companyId,totalRideFareStr, userOid, tokenId, organizationId,extraFare);

		// Clearing CustomerDetailsPref removes every key stored there once the trip is saved.
		customerPrefs = this.getApplicationContext().getSharedPreferences(
				"CustomerDetailsPref", MODE_PRIVATE);

		customerEditor = customerPrefs.edit();
		customerEditor.clear();
		customerEditor.commit();

		fragmentManager = getSupportFragmentManager();
		TripEndDialog tripEndDialog = new TripEndDialog();
		// A non-cancelable dialog cannot be closed with Back or an outside touch.
		tripEndDialog.setCancelable(false);
		tripEndDialog.setTripData(packageKmStr, waitingTime, baseFareStr, netFareStr, couponFareStr, bookingOid, totalWaitFareStr, cashCollect,totalRideFareStr,extraFareStr,addtFareStr,minKmStr,tripDuration);
		tripEndDialog.setCancelable(false);
		tripEndDialog.show(fragmentManager, "TripEndDialog");
	}
	/**
	 * Shows the given distance text and draws the route after decoding it with PolylineDecoder. On
	 * Google it adds two markers, both titled "End Location", at the stored position and at the
	 * destination, then draws the path and fits the camera. On osmdroid each marker call clears
	 * the overlays, so only the destination marker and the path remain.
	 */
	public void showRoute(String route, String distance) {
		tvDistance.setText(distance);

		if (mapType.equals("G")) {
			endMarkerOptions = new MarkerOptions().position(
					new LatLng(gpsLat, gpsLng)).title("End Location");
			endMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.fromtomarker));
			endMarker = googleMap.addMarker(endMarkerOptions);
			// Google Maps shows one info window at a time, so the destination marker's
			// showInfoWindow below leaves that window as the one open.
			endMarker.hideInfoWindow();
			endMarker.showInfoWindow();

			destMarkerOptions = new MarkerOptions()
					.position(new LatLng(toLat, toLng)).title(
							"End Location");
			destMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.fromtomarker));
			destMarker = googleMap.addMarker(destMarkerOptions);
			destMarker.hideInfoWindow();
			destMarker.showInfoWindow();
			tvDistance.setText(distance);
			List<LatLng> encodedPath = PolylineDecoder
					.decodeGoogleMapsPolyline(route);
			PolylineOptions polylineOptions = new PolylineOptions();
			polylineOptions.color(Color.BLUE);
			polylineOptions.width(5.0F);
			polylineOptions.addAll(encodedPath);
			googleMap.addPolyline(polylineOptions);
			// fitMapBounds needs currentLatLng, which is set once a location update or the start
			// marker has been handled.
			fitMapBounds();
		}
		if (mapType.equals("O")) {
			osmStartPoint = new GeoPoint(gpsLat, gpsLng);
			osmController.animateTo(osmStartPoint);
			showDriverMarker(osmStartPoint);

			osmEndPoint = new GeoPoint(toLat, toLng);
			osmController.animateTo(osmEndPoint);
			// showStartMarker puts the trip-start icon on the destination point and clears the
			// overlays first, so the driver marker placed just above is removed.
			showStartMarker(osmEndPoint);

			tvDistance.setText(distance);
			List<GeoPoint> path = PolylineDecoder
					.decodeOsmPolyline(route);

			org.osmdroid.views.overlay.Polyline pathOverlay = new org.osmdroid.views.overlay.Polyline(
					osmMapView);
			pathOverlay.setPoints(path);
			pathOverlay.setColor(Color.BLUE);
			pathOverlay.setGeodesic(true);
			pathOverlay.setWidth(5.0F);
			// The path is added after both marker calls, so their clearing does not remove it. A
			// later showDriverMarker call, as on each osmdroid location update, removes it again.
			osmMapView.getOverlays().add(pathOverlay);

		}

	}
	/**
	 * Replaces every overlay on the osmdroid map with a single driver marker at driverPoint. The
	 * marker is anchored at the icon's bottom centre, so its tip sits on the point. Callers that
	 * need other overlays must add them after this call.
	 */
	public void showDriverMarker(GeoPoint driverPoint) {
		osmDriverMarker = new org.osmdroid.views.overlay.Marker(osmMapView);
		osmDriverMarker.setPosition(driverPoint);
		osmDriverMarker.setAnchor(0.5f, 1.0f);
		osmDriverMarker.setIcon(getResources().getDrawable(
				R.drawable.driver_marker));
		osmDriverMarker.setEnabled(true);
		osmDriverMarker.setOnMarkerClickListener(new DriverMarkerTapListener(this));
		osmMapView.getOverlays().clear();
		osmMapView.getOverlays().add(osmDriverMarker);
		osmMapView.invalidate();
	}



	/**
	 * Works like showDriverMarker but uses the trip-start icon and StartMarkerTapListener. It also
	 * clears every overlay and leaves osmDriverMarker pointing at this marker.
	 */
	public void showStartMarker(GeoPoint driverPoint) {
		osmDriverMarker = new org.osmdroid.views.overlay.Marker(osmMapView);
		osmDriverMarker.setPosition(driverPoint);
		osmDriverMarker.setAnchor(0.5f, 1.0f);
		osmDriverMarker.setIcon(getResources().getDrawable(
				R.drawable.marker_trip_start));
		osmDriverMarker.setEnabled(true);
		osmDriverMarker.setOnMarkerClickListener(new StartMarkerTapListener(this));
		osmMapView.getOverlays().clear();
		osmMapView.getOverlays().add(osmDriverMarker);
		osmMapView.invalidate();

	}
	/**
	 * Handles the fare keypad, the stop button and the other views registered in onCreate. Ids
	 * with no case, such as the map, video and menu views, only run the two lines before the
	 * switch.
	 */
	@Override
	public void onClick(View v) {
		// TYPE_NULL keeps the soft keyboard from opening, so the amount is entered only through
		// these buttons.
		rupeesInput.setInputType(InputType.TYPE_NULL);
		// Every click re-enables the stop button; the tv_stop case disables it again before
		// acting.
		tvStop.setEnabled(true);
		editableText = rupeesInput.getText();

		switch (v.getId()) {
		case R.id.one:
			// Digit and dot keys append to the field's own Editable, so pressing 2, 5, dot, 5
			// builds "25.5".
			editableText = editableText.append(buttonOne.getText());
			rupeesInput.setText(editableText);
			break;
		case R.id.two:
			editableText = editableText.append(buttonTwo.getText());
			rupeesInput.setText(editableText);
			break;
		case R.id.three:
			editableText = editableText.append(buttonThree.getText());
			rupeesInput.setText(editableText);
			break;
		case R.id.ten:
			// The 10, 15 and 20 keys replace the whole text instead of appending, so 10 followed
			// by 5 gives "105".
			rupeesInput.setText(buttonTen.getText());
			break;
		case R.id.four:
			editableText = editableText.append(buttonFour.getText());
			rupeesInput.setText(editableText);
			break;
		case R.id.five:
			editableText = editableText.append(buttonFive.getText());
			rupeesInput.setText(editableText);
			break;
		case R.id.six:
			editableText = editableText.append(buttonSix.getText());
			rupeesInput.setText(editableText);
			break;
		case R.id.fifteen:
			rupeesInput.setText(buttonFifteen.getText());
			break;
		case R.id.seven:
			editableText = editableText.append(buttonSeven.getText());
			rupeesInput.setText(editableText);
			break;
		case R.id.eight:
			editableText = editableText.append(buttonEight.getText());
			rupeesInput.setText(editableText);
			break;
		case R.id.nine:
			editableText = editableText.append(buttonNine.getText());
			rupeesInput.setText(editableText);
			break;
		case R.id.twenty:
			rupeesInput.setText(buttonTwenty.getText());
			break;
		case R.id.Zero:
			editableText = editableText.append(buttonZero.getText());
			rupeesInput.setText(editableText);
			break;
		case R.id.dot_button:
			editableText = editableText.append(buttonDot.getText());
			rupeesInput.setText(editableText);
			break;
		case R.id.clear_Button:
			// Deletes the last character; on an empty field nothing happens.
			editable = rupeesInput.getEditableText();
			textLength = editable.length();
			if (textLength > 0) {
				editable.delete(textLength - 1, textLength);
			}
			break;
		case R.id.OK_Button:
			String Amount = rupeesInput.getText().toString()
					.trim();
			if ((Amount.isEmpty()) || (Amount.length() == 0) || Amount.equals("") || Amount == null) {
				Toast.makeText(getApplicationContext(),
						"Please Enter Amount", Toast.LENGTH_LONG).show();
			} else {
				Double amount;
				try {
					// Input such as "." or "1.2.3" fails to parse and stays in the field after the
					// toast, while "5." parses as 5.0.
					amount = Double.parseDouble(Amount);
				} catch (NumberFormatException e) {
					Toast.makeText(getApplicationContext(),
							"Please Enter Amount", Toast.LENGTH_LONG).show();
					break;
				}
				// doubles are kept in preferences as their raw long bits
				tariffEditor.putLong("manually", Double.doubleToLongBits(amount));
				tariffEditor.commit();
				// The field is emptied before the trip ends so the next entry starts blank.
				rupeesInput.setText("");
				// On Google the trip start position is passed. Otherwise the last known fix is
				// passed, or the position stored in GPSPref when there is none.
				if (mapType.equals("G")) {
					endTrip(this, tripId, deviceImei, tripDate,
							tripTime, tariffId, startLatLng.latitude, startLatLng.longitude,
							bookingOid, couponFare, "1", 0.0, addtFare, minKm, tripDuration);
				} else if (mapType.equals("O")) {
					endTrip(this, tripId, deviceImei, tripDate,
							tripTime, tariffId, lastLocation != null ? lastLocation.getLatitude() : gpsLat,
							lastLocation != null ? lastLocation.getLongitude() : gpsLng,
							bookingOid, couponFare, "1", 0.0, addtFare, minKm, tripDuration);
				} else {
					endTrip(this, tripId, deviceImei, tripDate,
							tripTime, tariffId, lastLocation != null ? lastLocation.getLatitude() : gpsLat,
							lastLocation != null ? lastLocation.getLongitude() : gpsLng,
							bookingOid, couponFare, "1", 0.0, addtFare, minKm, tripDuration);
				}

			}

			break;

		case R.id.tv_stop:
			tvStop.setEnabled(false);
			// Google with any meter type but "M" ends the trip at once with startLatLng. Google
			// with "M", and osmdroid with any meter type, go to the branch below. There "A" hides
			// the six layouts and ends the trip with the last known location or the stored
			// position, while "M" only makes the layouts visible without ending the trip. Other
			// map types only disable the button.
			if (mapType.equals("G") && !meterType.equals("M")) {
				tariffEditor.commit();
				endTrip(this, tripId, deviceImei, tripDate, tripTime,
						tariffId, startLatLng.latitude, startLatLng.longitude, bookingOid,couponFare, "1",0.0,addtFare, minKm, tripDuration);
			} else if (mapType.equals("O") || mapType.equals("G")) {
				tariffEditor.commit();
				if (meterType.equals("A")) {

					allLayout.setVisibility(View.GONE);
					fareLayout.setVisibility(View.GONE);
					waitLayout.setVisibility(View.GONE);
					distanceLayout.setVisibility(View.GONE);
					durationLayout.setVisibility(View.GONE);
					menuLayout.setVisibility(View.GONE);

					endTrip(this, tripId, deviceImei, tripDate,
							tripTime, tariffId, lastLocation != null ? lastLocation.getLatitude() : gpsLat,
							lastLocation != null ? lastLocation.getLongitude() : gpsLng,
							bookingOid, couponFare, "1", 0.0, addtFare, minKm, tripDuration);
				} else if (meterType.equals("M")) {
					allLayout.setVisibility(View.VISIBLE);
					fareLayout.setVisibility(View.VISIBLE);
					waitLayout.setVisibility(View.VISIBLE);
					distanceLayout.setVisibility(View.VISIBLE);
					durationLayout.setVisibility(View.VISIBLE);
					menuLayout.setVisibility(View.VISIBLE);
				}
			}

			break;
		default:

			break;
		}

	}

	/**
	 * Sets up the screen in a fixed order. Preferences and views come first, then the map chosen
	 * by mapType and the keypad listeners. Next the intent extras are copied into TariffPref, the
	 * timer starts and restoreTripState runs, followed by the route or the first location, the
	 * poll task and the distance service. The intent must carry extras, since getExtras is read
	 * directly.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.pack_tariff);
		tripInfoPrefs = this.getApplicationContext().getSharedPreferences("tripInfo",MODE_PRIVATE);
		gpsPrefs = getSharedPreferences("GPSPref", MODE_PRIVATE);
		loginPrefs = getSharedPreferences("LoginPref", MODE_PRIVATE);
		tariffPrefs = getSharedPreferences("TariffPref", MODE_PRIVATE);

		allLayout = (LinearLayout) this
				.findViewById(R.id.AlllinearLayout);
		fareLayout = (LinearLayout) this.findViewById(R.id.linearLayout);
		waitLayout = (LinearLayout) this.findViewById(R.id.linearLayout1);
		distanceLayout = (LinearLayout) this
				.findViewById(R.id.linearLayout2);
		durationLayout = (LinearLayout) this
				.findViewById(R.id.linearLayout3);
		menuLayout = (LinearLayout) this
				.findViewById(R.id.linearLayout4);
		rupeesInput = (EditText) this.findViewById(R.id.Rupees);
		displayBalanceLayout = (LinearLayout) this
				.findViewById(R.id.display_balance);

		buttonOne = (Button) this.findViewById(R.id.one);
		buttonTwo = (Button) this.findViewById(R.id.two);
		buttonThree = (Button) this.findViewById(R.id.three);
		buttonFour = (Button) this.findViewById(R.id.four);
		buttonFive = (Button) this.findViewById(R.id.five);
		buttonSix = (Button) this.findViewById(R.id.six);
		buttonSeven = (Button) this.findViewById(R.id.seven);
		buttonEight = (Button) this.findViewById(R.id.eight);
		buttonNine = (Button) this.findViewById(R.id.nine);
		buttonTen = (Button) this.findViewById(R.id.ten);
		buttonFifteen = (Button) this.findViewById(R.id.fifteen);
		buttonTwenty = (Button) this.findViewById(R.id.twenty);
		buttonZero = (Button) this.findViewById(R.id.Zero);
		buttonDot = (Button) this.findViewById(R.id.dot_button);
		buttonOk = (Button) this.findViewById(R.id.OK_Button);
		buttonClear = (Button) this.findViewById(R.id.clear_Button);
		buttonCloseKeypad = (Button) this.findViewById(R.id.closeKeypad);

		tariffEditor = tariffPrefs.edit();
		gpsEditor = gpsPrefs.edit();

		deviceImei = gpsPrefs.getString("DeviceImeiNo", "");
		driverName = loginPrefs.getString("DriverName", "");
		vehicleNo = loginPrefs.getString("VehicleNo", "");
		companyId = loginPrefs.getString("CompanyID", "");
		organizationId = loginPrefs.getString("OrganzId", "");
		userOid = loginPrefs.getString("UserOID", "");
		tokenId = loginPrefs.getString("TokenID", "");
		mapType = loginPrefs.getString("Maptype", "");
		meterType = loginPrefs.getString("Metertype", "");
		tvTotalFare = (TextView) findViewById(R.id.tv_total_fare);
		tvFare = (TextView) findViewById(R.id.tv_fare);
		tvDuration = (TextView) findViewById(R.id.tv_duration);
		tvDistance = (TextView) findViewById(R.id.tv_distance);
		tvDriverName = (TextView) findViewById(R.id.tv_driver_name);
		tvMap = (TextView) findViewById(R.id.tv_map);
		tvVideo = (TextView) findViewById(R.id.tv_video);
		tvStop = (ImageView) findViewById(R.id.tv_stop);
		ibMenu = (ImageButton) findViewById(R.id.ib_menu);
		ibPanic = (TextView) findViewById(R.id.ib_panic);
		driverImageView = (ImageView) findViewById(R.id.iv_driver);
		vvAds = (VideoView) findViewById(R.id.vv_ads);
		svMenu = (ScrollView) findViewById(R.id.sv_menu);
		tvDurationTitle = (TextView) findViewById(R.id.tv_duration_title);
		tvFareTitle = (TextView) findViewById(R.id.tv_fare_title);
		tvVehNo = (TextView) findViewById(R.id.tv_veh_no);
		extras = getIntent().getExtras();
		selectCheckId = extras.getInt("selectcheckId");
		radioButtonOne = (RadioButton) this
				.findViewById(R.id.radioButton1);
		radioButtonTwo = (RadioButton) this
				.findViewById(R.id.radioButton2);
		osmMapView = (MapView) findViewById(R.id.osmmap);

		supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.google_map);
		googleMap = supportMapFragment.getMap();
		fromMarkerOptions = new MarkerOptions();

		if (mapType.equals("G")) {
			osmMapView.setVisibility(View.GONE);
			supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
			googleMap = supportMapFragment.getMap();
			supportMapFragment.getView().setVisibility(View.VISIBLE);
		}
		if (mapType.equals("O")) {
			supportMapFragment.getView().setVisibility(View.GONE);
			osmMapView = (MapView) findViewById(R.id.osmmap);
			osmMapView.setVisibility(View.VISIBLE);
			osmMapView.setBuiltInZoomControls(true);
			osmMapView.setMultiTouchControls(true);
			osmMapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
			// With the data connection off, osmdroid draws only tiles already available on the
			// device and downloads none.
			osmMapView.setUseDataConnection(false);
			osmController = (MapController) osmMapView.getController();
			osmMapView.setOnTouchListener(new HideViewsOnTouchListener(this));
		}

		try {
			buttonOne.setOnClickListener(this);
			buttonTwo.setOnClickListener(this);
			buttonThree.setOnClickListener(this);
			buttonFour.setOnClickListener(this);
			buttonFive.setOnClickListener(this);
			buttonSix.setOnClickListener(this);
			buttonSeven.setOnClickListener(this);
			buttonEight.setOnClickListener(this);
			buttonNine.setOnClickListener(this);
			buttonZero.setOnClickListener(this);
			buttonDot.setOnClickListener(this);
			buttonTen.setOnClickListener(this);
			buttonFifteen.setOnClickListener(this);
			buttonTwenty.setOnClickListener(this);
			buttonOk.setOnClickListener(this);
			buttonClear.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		tripSaver = new BookingService();
		tariffId = extras.getInt("tariffId");
		savedTariff = tripInfoPrefs.getInt("tariff", 0);
		startFare = extras.getDouble("StartFare");
		duration = extras.getLong("Duration");
		waitFare = extras.getDouble("WaitFare");
		nightAddtFare = extras.getDouble("NightAddtFare");
		couponFare = extras.getDouble("CouponFare");
		addtFare = extras.getDouble("addtFare");
		rideFare = extras.getDouble("RideFare");
		minKm = extras.getDouble("MinKm");
		tripId = extras.getLong("tripId");
		bookingOid = extras.getString("BookingOID");
		fromLat = extras.getDouble("FromLat");
		fromLng = extras.getDouble("FromLng");
		toLat = extras.getDouble("toLat");
		toLng = extras.getDouble("toLng");
		totalKm = extras.getDouble("TotalKm");
		couponFare = extras.getDouble("CouponFare");
		packageKm = extras.getString("packageKm");
		packageHrs = extras.getInt("packageHrs");
		packageFares = extras.getDouble("packageFares");
		addtFareValue = extras.getDouble("addtFare");
		addtHour = extras.getDouble("addtHour");

		// Multiplied as an int before widening to long, so 4 hours gives 14400 seconds.
		selectedHourSec = packageHrs * 3600;
		gpsEditor.putLong("RunningTripID", tripId);
		gpsEditor.commit();

		// With 4 hours, packageKm "40", addtFareValue 12.0 and addtHour 100.0 this builds "4 Hrs -
		// 40 Kms (Rs 12.0/addtKm - Rs 100.0/addtHr)".
		packageDisplay = packageHrs + " Hrs" + " - " + packageKm + " Kms "
				+ "(Rs " + addtFareValue + "/addtKm" + " - Rs " + addtHour
				+ "/addtHr)";
		tvFareTitle.setText( packageHrs + " hrs" + " - " + packageKm+" Kms");
		tvFare.setText("Rs " + addtFare + "/Km");
		tvDriverName.setText(driverName);
		tvVehNo.setText(vehicleNo);
		tariffEditor.putString("PackageDisplay", packageDisplay);
		// Doubles go into TariffPref as raw long bits, matching the longBitsToDouble reads in
		// endTrip.
		tariffEditor.putLong("TotalKm", Double.doubleToLongBits(totalKm));
		tariffEditor.putLong("packageFares", Double.doubleToLongBits(packageFares));
		tariffEditor.putString("packageKm", packageKm);
		tariffEditor.putInt("packageHrs", packageHrs);
		tariffEditor.putLong("SelectedHourinSec", selectedHourSec);
		tariffEditor.putLong("addtFare", Double.doubleToLongBits(addtFareValue));
		tariffEditor.putLong("addtHour", Double.doubleToLongBits(addtHour));
		tariffEditor.putLong("WaitFare", Double.doubleToLongBits(waitFare));
		tariffEditor.putLong("RunningTripID", tripId);
		tariffEditor.commit();
		tripSaver = new BookingService();
		fareCalculator = new com.braravel.ambameter.util.TimeFormatter();
		timer = new Timer();
		// TravelTimerTask first runs one second from now and then every second on the Timer's own
		// background thread, not on the UI thread. endTrip and onDestroy cancel it.
		timer.scheduleAtFixedRate(new com.braravel.ambameter.packages.TravelTimerTask(this),1000, 1000);
		// Called only after fareCalculator and the timer exist, because restoreTripState uses
		// fareCalculator.
		restoreTripState();
		// On Google, startLatLng is reset to the stored GPSPref position after restoreTripState
		// chose it from the last known location. The stop button later ends the trip with this
		// position, and the route is requested from it.
		if (mapType.equals("G")) {
			gpsLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
			gpsLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
			startLatLng = new LatLng(gpsLat,gpsLng);
			fetchRoute();
		}
		// On osmdroid the last known location, if any, recentres the map once more after
		// restoreTripState.
		if (mapType.equals("O")) {
			locationManager = (LocationManager) getApplicationContext()
					.getSystemService(LOCATION_SERVICE);
			Location lastKnownLocation = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);
			if (lastKnownLocation != null) {
				updateOsmLocation(lastKnownLocation);
			}

		}
		buttonCloseKeypad.setOnClickListener(new HideViewsOnClickListener(this));
		// The Handler is created on the main thread, so LocationPollTask runs there when onResume
		// posts it.
		handler = new Handler();
		refreshRunnable = new LocationPollTask(this);
		// endTrip stops this service again.
		startService(new Intent(getApplicationContext(), PackageDistanceCalcService.class));
		tvMap.setOnClickListener(this);
		tvStop.setOnClickListener(this);
		tvVideo.setOnClickListener(this);
		ibMenu.setOnClickListener(this);
		ibPanic.setOnLongClickListener(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (mapType.equals("G")) {
			updateGoogleLocation(location);
		}
		if (mapType.equals("O")) {
			updateOsmLocation(location);
		}
	}

	/**
	 * Provider on/off and status changes are not acted on.
	 */
	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Schedules one LocationPollTask run five seconds after the screen returns to the foreground,
	 * and onStop removes any pending run.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		handler.postDelayed(refreshRunnable, 5*1000);
	}
	@Override
	protected void onStop() {
		super.onStop();
		handler.removeCallbacks(refreshRunnable);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The trip end has cancelled the timer already; a screen destroyed mid-trip stops it here.
		timer.cancel();
		// locationManager stays null when mapType is neither "G" nor "O", since only those paths
		// request updates.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	/**
	 * Vibrates for 250 ms and sends a panic alert with the stored GPSPref coordinates read at
	 * start-up, not the latest location update. Returning true consumes the press, so no click
	 * follows.
	 */
	@Override
	public boolean onLongClick(View v) {
		Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibe.vibrate(250);
		tripSaver.sendPanicAlert(
				this.getApplicationContext(), tripId, deviceImei,
				tripDate, tripTime, gpsLat, gpsLng, companyId,
				userOid, tokenId, organizationId);
		// The toast appears as soon as sendPanicAlert returns.
		Toast.makeText(this.getApplicationContext(), "Panic Alert Sent",
				Toast.LENGTH_LONG).show();
		return true;
	}

}
