package com.braravel.ambameter.meter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.braravel.ambameter.R;
import com.braravel.ambameter.support.BookingService;
import com.braravel.ambameter.support.TimeFormatter;
import com.braravel.ambameter.support.PolylineDecoder;
import com.braravel.ambameter.dialog.TripEndAlertDialogFragment;
import com.braravel.ambameter.tasks.MeterTariffAutoRouteTask;
import com.braravel.ambameter.util.BitmapLoader;
import com.braravel.ambameter.util.DateUtils;
import com.braravel.ambameter.util.RouteUrlBuilder;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.osmdroid.views.MapView;

/**
 * Trip meter screen that shows the running trip on either a Google map or an OSM map. The mode is
 * chosen by comparing selectCheckId with checkButton2Id (Google) or checkButton1Id (OSM).
 */
public class MeterTariffActivityAutoMatically extends android.support.v4.app.FragmentActivity implements LocationListener,
		View.OnClickListener, View.OnLongClickListener {

    /**
     * Text views showing fare, distance, duration, driver and vehicle details
     */
    TextView tvTotalFare, tvFare, tvDuration, tvDistance, tvDriverName, tvVehicleNo, tvDurationTitle,
			tvFareTitle;

    /**
     * ScrollView object to display menu
     */
    private ScrollView svMenu;

    /**
     * {@link VideoView} object to load trip ads
     */
    private VideoView vvAds;

    /**
     * Google map object
     */
    private com.google.android.gms.maps.GoogleMap googleMap;

    /**
     * Google {@link SupportMapFragment} object
     */
    SupportMapFragment mapFragment;

    /**
     * Marker objects drawn on the google map
     */
    private com.google.android.gms.maps.model.Marker startMarker, fromMarker, toMarker;

    /**
     * Camera position focusing the google map on the current location
     */
    private com.google.android.gms.maps.model.CameraPosition cameraPosition;

    /**
     * Marker options used to set markers on the google map with a title
     */
    private com.google.android.gms.maps.model.MarkerOptions startMarkerOptions, fromMarkerOptions, toMarkerOptions;

    /**
     * {@link ListView} object used to show list layout
     */
    private ListView customerList;

    private TextView tvMap, tvVideo, tvStop;

    private ImageButton ibMenu, ibPanic;

    private ImageView ivDriver;

    LocationManager locationManager;

    /**
     * {@link Double} objects holding fares, distances and coordinates of the trip
     */
    private Double availableEmptyKm, totalKm = 0.0, totalFare = 0.0, nightAddtFare, dayAddtFare, waitFare,
            couponFare, gpsLat, gpsLng, startFare, rideFare, fromLat, fromLng, toLat, toLng, minKm;

    String deviceImei, dateText, timeText, durationText, errorMessage, errorSource, meterFare, totalFareText,
            totalDistanceText;

    private String driverOid, bookingOid, vehicleNo, driverName, userOid, tokenId, companyId, organizationId,
			tripNoText, totalKmText, emptyKmText;

    /**
     * {@link SharedPreferences} object used to save data to sharedpreference
     */
    private SharedPreferences gpsPrefs, loginPrefs, tariffPrefs;

    /**
     * {@link SharedPreferences.Editor} object used to save data to
     * sharedpreference
     */
    private SharedPreferences.Editor gpsEditor, tariffEditor;

    public Handler handler;

    public Runnable refreshRunnable;

    private org.osmdroid.views.MapController mapController;

    private org.osmdroid.util.GeoPoint gpsPoint, lastPoint, currentPoint, fromPoint, toPoint, destPoint;

    private org.osmdroid.views.overlay.Marker markerOverlay;

    /** The current-location marker on the OSM map, which the next showGpsMarker replaces. */
    private org.osmdroid.views.overlay.Marker shownGpsMarker;

    private MapView osmMapView;

    private String defaultLocationTitle = "My Location";

    private long tripId, currentDateMillis;

    private int tripCount = 0;

	int selectCheckId, checkButton1Id, checkButton2Id;

	private int selectedTariffId;

    BookingService tripDataSender;

    RelativeLayout relativeLayout;

    private Date parsedDate;

    private Date storedDate;

    private int tripNo;

    private int meterTariffId;

    private Intent serviceIntent;

    /** {@link Bundle} object used to get data from other activity */
    Bundle extras = new Bundle();

    private com.google.android.gms.maps.model.LatLng toLatLng, fromLatLng, startLatLng, gpsLatLng;

	/**
	 * This method is used to send the trip details with the formatted distances
	 */
    private void sendTripDetails(){
		// Each distance is rounded to at most two decimals and parsed back, so the sent values
		// carry at most two decimals. For example, 3.14159 gives "3.14" and 7.0 gives "7". The
		// ENGLISH symbols keep "." as the separator that parseDouble reads on every device.
		totalKmText = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(totalKm);
		emptyKmText = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(availableEmptyKm);
		tripDataSender.sendTripDetails(getApplicationContext(), tripId, deviceImei,
				Double.parseDouble(emptyKmText), Double.parseDouble(totalKmText), dateText, timeText, selectedTariffId,
				toLat, toLng, driverOid, bookingOid, companyId,
				userOid, tokenId, organizationId);
	}

    /**
     * This method is used to initialize auto mapView and Google MapView
     */
	private void initLocation() {

		initMapAndLocation();
	   }


	/**
	 * This method is used to initialize auto mapView and Google MapView at the
	 * last stored GPS location and load the stored meter values
	 */
	final void initMapAndLocation() {

		// GPS coordinates are stored as the raw long bits of a double. A missing key reads as 0,
		// which decodes to 0.0.
		gpsLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
		gpsLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));

		// checkButton2Id selects the Google map and checkButton1Id the OSM map; each branch sets
		// up only its own map objects.
		if (selectCheckId == checkButton2Id) {

			gpsLatLng = new com.google.android.gms.maps.model.LatLng(gpsLat, gpsLng);

		}

		if (selectCheckId == checkButton1Id) {

			gpsPoint = new org.osmdroid.util.GeoPoint(gpsLat, gpsLng);

            markerOverlay = new org.osmdroid.views.overlay.Marker(osmMapView);

			showGpsMarker(gpsPoint);

            this.locationManager = (LocationManager) this
					.getSystemService(LOCATION_SERVICE);

			// A minimum time and distance of 0 asks for every GPS fix, and each fix is delivered
			// to onLocationChanged.
			this.locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0.0f,
					this);

			markerOverlay.setPosition(gpsPoint);

			Drawable markerDrawable = getResources().getDrawable(R.drawable.marker_normal);

			markerOverlay.setIcon(markerDrawable);

			markerOverlay.setOnMarkerClickListener(new AutoTrackingMarkerTapListener(this));
		}

		// Each value defaults to an empty string when its key was never written.
		meterFare = tariffPrefs.getString("MeterFare", "");
		totalFareText = tariffPrefs.getString("TotalFareStr", "");
		totalDistanceText = tariffPrefs.getString("TotalKmStr", "");
		durationText = tariffPrefs.getString("Duration", "");

		// post queues the update on the UI thread, so it runs after the current work and once the
		// view is attached.
		tvFare.post(new AutoDisplayUpdateTask(this));

		refreshDuration();
	}

	/**
	 * This method is used to refresh the duration text view
	 */
	private void refreshDuration() {

		tvDuration.post(new AutoVisibilityRefreshTask(this));
	}

	/**
	 * This method is used to redraw the main screen map
	 */
    final void updateMapView() {

        // Any exception in here, such as a map object not set up for the current mode, is only
        // printed, so the screen keeps running.
        try {
            if (selectCheckId == checkButton2Id) {

                if (gpsLatLng.latitude != 0.0) {
                    // The start marker is created once; later calls only move it to the stored GPS
                    // position.
                    if (startMarker != null) {
                        startMarker.setPosition(new com.google.android.gms.maps.model.LatLng(gpsLat, gpsLng));
                    } else {
                        startMarkerOptions.icon(
                                com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.marker_trip_start))
                                .position(gpsLatLng).title(defaultLocationTitle);
                        // Add start marker on map at the current location
                        startMarker = googleMap.addMarker(startMarkerOptions);
                        // startLatLng is set only here, when the start marker is first created.
                        // fitMapBounds passes it to the bounds builder together with the from and
                        // to points.
                        startLatLng = new com.google.android.gms.maps.model.LatLng(gpsLatLng.latitude, gpsLatLng.longitude);
                    }
                    // Construct a CameraPosition focusing on the current
                    // location and move the camera to that position
                    cameraPosition = new com.google.android.gms.maps.model.CameraPosition.Builder().target(gpsLatLng).zoom(16.0F)
							.build();
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                    startMarker.showInfoWindow();
                }
                // A coordinate of 0.0 counts as unset, so the view is fitted only once both a
                // destination and a GPS position exist.
                if ((toLat != 0.0) && (gpsLat != 0.0)) {
                    fitMapBounds();

                }
            }

            //Open Street Map (OSM)
            if (selectCheckId == checkButton1Id) {
                if (gpsPoint.getLatitude() != 0.0) {
                    if (startMarker != null) {
                        markerOverlay = new org.osmdroid.views.overlay.Marker(osmMapView);

                        markerOverlay.setPosition(new org.osmdroid.util.GeoPoint(gpsLat, gpsLng));

                        showGpsMarker(gpsPoint);

                        this.locationManager = (LocationManager) this
                                .getSystemService(LOCATION_SERVICE);

                        this.locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER, 0, 0.0f,
                                this);

                        markerOverlay.setPosition(gpsPoint);

                        Drawable markerDrawable = getResources().getDrawable(R.drawable.marker_normal);

                        markerOverlay.setIcon(markerDrawable);

                        markerOverlay.setOnMarkerClickListener(new AutoMovedMarkerTapListener(this));
                    } else {
                        showGpsMarker(new org.osmdroid.util.GeoPoint(gpsLat, gpsLng));

                        lastPoint = new org.osmdroid.util.GeoPoint(gpsPoint.getLatitude(), gpsPoint.getLongitude());

                        this.locationManager = (LocationManager) this
                                .getSystemService(LOCATION_SERVICE);

                        this.locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER, 0, 0.0f,
                                this);

                        markerOverlay.setPosition(gpsPoint);

                        Drawable markerDrawable = getResources().getDrawable(R.drawable.marker_normal);

                        markerOverlay.setIcon(markerDrawable);

                        markerOverlay.setOnMarkerClickListener(new AutoFirstMarkerTapListener(this));

                    }

                }
                if ((toLat != 0.0) && (gpsLat != 0.0)) {
                    fitMapBounds();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to set camera zooming between src and dest location
     * on mapView and google maps
     */
    private void fitMapBounds() {
        if (selectCheckId == checkButton2Id) {
            com.google.android.gms.maps.model.LatLngBounds.Builder builder = new com.google.android.gms.maps.model.LatLngBounds.Builder();
			fromLatLng = new com.google.android.gms.maps.model.LatLng(fromLat, fromLng);
			toLatLng = new com.google.android.gms.maps.model.LatLng(toLat, toLng);

            builder.include(startLatLng);
            builder.include(fromLatLng);
            builder.include(toLatLng);

            com.google.android.gms.maps.CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 250, 250, 10);
            googleMap.moveCamera(cameraUpdate);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
        }

        if (selectCheckId == checkButton1Id) {

            fromPoint = new org.osmdroid.util.GeoPoint(fromLat, fromLng);

            toPoint = new org.osmdroid.util.GeoPoint(toLat, toLng);

            mapController.animateTo(fromPoint);

            mapController.animateTo(toPoint);

        }
    }

    /**
     * This method is used to get drive url between source and destination
     */
    private void fetchRoute()
    {

        // Bundle.getDouble returns 0.0 for a missing key, so without a destination or a stored GPS
        // position no route is requested.
        if ((toLat != 0.0) && (gpsLat != 0.0))
        {
            RouteUrlBuilder pathMaker = new RouteUrlBuilder();
            String builtURL = pathMaker.getDirectionsUrl(gpsLat, gpsLng, toLat, toLng);
            new MeterTariffAutoRouteTask(this).execute(builtURL);
        }
    }

    /**
     * This method is used to get driver profile picture.
     */

    private void loadDriverPhoto() {
        // An empty or undecodable photo, or any other exception while loading it, falls back to
        // the default driver drawable.
        String driverImage = loginPrefs.getString("DriverPhoto", "");

        try {
            Bitmap bmp = BitmapLoader.decodeBitmap(driverImage);
            ivDriver.setImageBitmap(bmp);
        } catch (Exception e) {
            ivDriver.setImageResource(R.drawable.meter_driver);
            e.printStackTrace();
        }

    }

    /**
     * This method is used to draw the route and its end markers on the map and
     * show the route distance
     */
    public void drawRoute(String encodedPath, String distance) {

        // Takes an encoded route path and a ready-made distance text. The Google branch decodes
        // the path with the Google Maps decoder and the OSM branch with the OSM one.
        if (selectCheckId == checkButton2Id) {

            fromMarkerOptions = new com.google.android.gms.maps.model.MarkerOptions()
                    .position(new com.google.android.gms.maps.model.LatLng(gpsLat, gpsLng))
                    .title("End Location");

            fromMarkerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory
                    .fromResource(R.drawable.fromtomarker));

            fromMarker = googleMap.addMarker(fromMarkerOptions);
            fromMarker.hideInfoWindow();
            fromMarker.showInfoWindow();

            toMarkerOptions = new com.google.android.gms.maps.model.MarkerOptions()
                    .position(new com.google.android.gms.maps.model.LatLng(toLat, toLng))
                    .title("End Location");
            toMarkerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory
                    .fromResource(R.drawable.fromtomarker));

            toMarker = googleMap.addMarker(toMarkerOptions);
            toMarker.hideInfoWindow();
            toMarker.showInfoWindow();

            tvDistance.setText(distance);

            List list = PolylineDecoder.decodeGoogleMapsPolyline(encodedPath);

            com.google.android.gms.maps.model.PolylineOptions lineOptions = new com.google.android.gms.maps.model.PolylineOptions();
            lineOptions.color(Color.BLUE);
            lineOptions.width(5.0F);
            lineOptions.addAll(list);

            googleMap.addPolyline(lineOptions);

            // Refit after adding the markers and the line so the camera covers the trip points.
            fitMapBounds();

        }

        if (selectCheckId == checkButton1Id) {

            destPoint = new org.osmdroid.util.GeoPoint(gpsLat, gpsLng);

            mapController.animateTo(destPoint);

            showGpsMarker(destPoint);

            currentPoint = new org.osmdroid.util.GeoPoint(toLat, toLng);

            mapController.animateTo(currentPoint);

            // showDestMarker clears all overlays first, so after this line only the destination
            // marker is left on the OSM map.
            showDestMarker(currentPoint);

            tvDistance.setText(distance);

            List list = PolylineDecoder.decodeOsmPolyline(encodedPath);

            org.osmdroid.views.overlay.Polyline polyline = new org.osmdroid.views.overlay.Polyline(osmMapView);

            polyline.setPoints(list);

            polyline.setColor(Color.BLUE);

            polyline.setGeodesic(true);

            polyline.setWidth(5.0F);

            // The polyline must be added after showDestMarker; if added earlier, its clear() would
            // remove it.
            osmMapView.getOverlays().add(polyline);
        }
    }

    /**
     * This method is used to show the current location marker on the OSM map
     */

    public void showGpsMarker(org.osmdroid.util.GeoPoint gpsPoint) {

        markerOverlay = new org.osmdroid.views.overlay.Marker(osmMapView);

        markerOverlay.setPosition(gpsPoint);

        markerOverlay.setAnchor(0.5f, 1.0f);

        Drawable markerDrawable = getResources().getDrawable(R.drawable.marker_normal);

        markerOverlay.setIcon(markerDrawable);

        markerOverlay.setEnabled(true);

        markerOverlay.setOnMarkerClickListener(new AutoGpsMarkerTapListener(this));

        // Replaces only the previous current-location marker, so a route line and the
        // destination marker stay.
        osmMapView.getOverlays().remove(shownGpsMarker);
        shownGpsMarker = markerOverlay;

        osmMapView.getOverlays().add(markerOverlay);

        osmMapView.invalidate();

    }

    /**
     * This method is used to show the trip start marker on the OSM map
     */
    public void showDestMarker(org.osmdroid.util.GeoPoint destPoint) {

        markerOverlay = new org.osmdroid.views.overlay.Marker(osmMapView);

        markerOverlay.setPosition(destPoint);

        markerOverlay.setAnchor(0.5f, 1.0f);

        Drawable markerDrawable = getResources().getDrawable(R.drawable.marker_trip_start);

        markerOverlay.setIcon(markerDrawable);

        markerOverlay.setEnabled(true);

        markerOverlay.setOnMarkerClickListener(new AutoDestMarkerTapListener(this));

        osmMapView.getOverlays().clear();

        osmMapView.getOverlays().add(markerOverlay);

        osmMapView.invalidate();

    }

    /**
     * This method is used to generate trip details
     */
	public void prepareTrip() {

        // Every call generates a new trip id and advances the day's trip counter.
        this.tripId = generateTripId();

        extras.putLong("tripId", this.tripId);

        extras.putDouble("TotalKm", TimeFormatter.TOTAL_DISTANCE);

        extras.putDouble("TotalFare", TimeFormatter.TOTAL_FARE);

        sendTripDetails();
    }

    /**
     * This method is used to generate the trip id from the current date and
     * the trip number of the day
     */
	public Long generateTripId() {

        // Store Date and Trip Id details in shared preference
        SharedPreferences sharedpreferences = getSharedPreferences(
                "TripEndDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // A missing date reads as 0, the epoch, which differs from today, so the very first call
        // takes the reset branch.
        currentDateMillis = sharedpreferences.getLong("currentDate", 0);
        storedDate = new Date(currentDateMillis);

        // Holds the next trip number to hand out for the stored day; defaults to 1.
        tripNo = sharedpreferences.getInt("tripId", 1);

        // Get the current date
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        // Formatting to dd-MM-yyyy and parsing back drops the time of day. parsedDate is therefore
        // today's local midnight, and equality below means the same calendar day.
        String formattedDate = df.format(Calendar.getInstance().getTime());

        try {
            parsedDate = df.parse(formattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Store the date in milliseconds
        editor.putLong("currentDate", parsedDate.getTime());

        // Compare Stored Date and Current Date
        if (parsedDate.equals(storedDate)) {

            // Current date and stored date are same, so add next trip id number
            if (tripNo < 10) {
                // Pads to two digits: 7 gives "07" and 12 gives "12". From 100 on, three digits
                // are appended.
                tripNoText = "0" + tripNo;
            } else {
                tripNoText = String.valueOf(tripNo);
            }

            new DateUtils();
            tripId = Long.parseLong(DateUtils.getCompactDate()
                    + tripNoText);

            // Stores the next number, so the counter rises by one per trip within the same day.
            editor.putInt("tripId", tripNo + 1);

        } else {

            // Current date and stored date are not same, So start from trip id
            // 01
            editor.putInt("tripId", 1);
            // Resets to 1 and commits before re-reading, so tripNo is 1 here and the day's first
            // id ends in "01".
            editor.commit();

            tripNo = sharedpreferences.getInt("tripId", 1);

            if (tripNo < 10) {
                tripNoText = "0" + tripNo;
            } else {
                tripNoText = String.valueOf(tripNo);
            }

            new DateUtils();
            tripId = Long.parseLong(DateUtils.getCompactDate()
                    + tripNoText);

            editor.putInt("tripId", tripNo + 1);

        }

        // This also commits the new currentDate written above.
        editor.commit();

        return tripId;

    }

    /**
     * Back navigation is ignored on this screen
     */
    @Override
    public void onBackPressed() {
    }

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			// The end-trip dialog gets the position held by whichever map mode is active.
			case R.id.tv_stop:

				FragmentManager fm = getSupportFragmentManager();

				TripEndAlertDialogFragment tripFragment = new TripEndAlertDialogFragment();

                // Appends ":00" on every press, e.g. "00:12" becomes "00:12:00". An empty stored
                // duration gives ":00".
                durationText = durationText + ":00";

                if (selectCheckId == checkButton2Id) {
                    tripFragment.setTripData(this, tripId,
                            deviceImei, dateText, timeText, meterTariffId, gpsLatLng.latitude,
                            gpsLatLng.longitude, bookingOid, couponFare, "1", 0.0,
                            dayAddtFare, minKm, durationText);

                    tripFragment.setCancelable(false);
                    tripFragment.show(fm, "TripEndAlertDialog");
                }

                if (selectCheckId == checkButton1Id) {
                    tripFragment.setTripData(this, tripId,
                            deviceImei, dateText, timeText, meterTariffId,
                            gpsPoint.getLatitude(), gpsPoint.getLongitude(), bookingOid, couponFare, "1", 0.0,
                            dayAddtFare, minKm, durationText);

                    tripFragment.setCancelable(false);
                    tripFragment.show(fm, "TripEndAlertDialog");
                }

				break;
			// Menu, map and video clicks are registered in onCreate but land here and do nothing.
			default:
				break;
			}

		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen on while this activity's window is visible.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.meter_tariff_auto);

        // The activity must be started with extras: the reads below use this bundle without a
        // null check.
        extras = getIntent().getExtras();

		relativeLayout = (RelativeLayout) findViewById(R.id.relative);

        tvTotalFare = (TextView) findViewById(R.id.tv_total_fare);

		/** Initializing Text view controls */
		tvFare = (TextView) findViewById(R.id.tv_fare);

		tvDistance = (TextView) findViewById(R.id.tv_distance);

		tvDriverName = (TextView) findViewById(R.id.tv_driver_name);

		tvDuration = (TextView) findViewById(R.id.tv_duration);

		/** Initializing List view control */
		customerList = (ListView) findViewById(R.id.lv_customer_list);

		/** Initializing Text view controls */
		tvMap = (TextView) findViewById(R.id.tv_map);
		tvVideo = (TextView) findViewById(R.id.tv_video);
		tvStop = (TextView) findViewById(R.id.tv_stop);

		/** Initializing Button controls */
		ibMenu = (ImageButton) findViewById(R.id.ib_menu);
		ibPanic = (ImageButton) findViewById(R.id.ib_panic);

		/** Initializing ImageView controls */
		ivDriver = (ImageView) findViewById(R.id.iv_driver);

		/** Initializing VideoView controls */
		vvAds = (VideoView) findViewById(R.id.vv_ads);

		/** Initializing ScrollView controls */
		svMenu = (ScrollView) findViewById(R.id.sv_menu);

		/** Initializing TextView controls */
		tvDurationTitle = (TextView) findViewById(R.id.tv_duration_title);

		tvFareTitle = (TextView) findViewById(R.id.tv_fare_title);

		/** Initializing TextView controls */
		tvVehicleNo = (TextView) findViewById(R.id.tv_veh_no);

		/** Initializing sharedpreference controls */
		gpsPrefs = getSharedPreferences("GPSPref",
				Context.MODE_PRIVATE);
		loginPrefs = getSharedPreferences("LoginPref",
				Context.MODE_PRIVATE);
		tariffPrefs = getSharedPreferences("TariffPref",
				Context.MODE_PRIVATE);

		driverOid = loginPrefs.getString("DriverOID", "");

		/** Initializing sharedpreference editor controls */
		gpsEditor = gpsPrefs.edit();
		tariffEditor = tariffPrefs.edit();

		deviceImei = gpsPrefs.getString("DeviceImeiNo", "");

		driverName = loginPrefs.getString("DriverName", "");

		vehicleNo = loginPrefs.getString("VehicleNo", "");

		companyId = loginPrefs.getString("CompanyID", "");

		organizationId = loginPrefs.getString("OrganzId", "");

		userOid = loginPrefs.getString("UserOID", "");

		tokenId = loginPrefs.getString("TokenID", "");

		selectedTariffId = extras.getInt("tariffId");

		bookingOid = extras.getString("BookingOID");

		availableEmptyKm = extras.getDouble("avilEmptyKm");

		startMarkerOptions = new com.google.android.gms.maps.model.MarkerOptions();

		tvDriverName.setText(driverName);

		tvVehicleNo.setText(vehicleNo);

		// Later replaced by the stored Duration value in initMapAndLocation.
		durationText = "00:00";

		tvDuration.setText(durationText);

		extras = getIntent().getExtras();

		// A missing key reads as 0. If selectcheckId, checkbutton1 and checkbutton2 are all
		// missing, both map branches below run, and OSM, set up last, is the one left visible.
		selectCheckId = extras.getInt("selectcheckId");

		checkButton1Id = extras.getInt("checkbutton1");

		checkButton2Id = extras.getInt("checkbutton2");

		loadDriverPhoto();

		runOnUiThread(new ApplyFontsTask(this));

		//google map

		if (selectCheckId == checkButton2Id) {

            osmMapView = (MapView) findViewById(R.id.osm_map);

            osmMapView.setVisibility(View.GONE);

            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);

            googleMap = mapFragment.getMap();

            mapFragment.getView().setVisibility(View.VISIBLE);
		}

		//Open Street Map (OSM)

		if (selectCheckId == checkButton1Id) {

            // In OSM mode the Google fragment is still looked up, only hidden. mapController is
            // assigned only in this branch, so it stays null in Google mode.
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);

            googleMap = mapFragment.getMap();

            mapFragment.getView().setVisibility(View.GONE);

            osmMapView = (MapView) findViewById(R.id.osm_map);

            osmMapView.setVisibility(View.VISIBLE);

            osmMapView.setBuiltInZoomControls(true);

            osmMapView.setMultiTouchControls(true);

            osmMapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);

            mapController = (org.osmdroid.views.MapController) osmMapView.getController();

		}

		tripDataSender = new BookingService();

		/** Read variables posted from previous activity */
		meterTariffId = extras.getInt("tariffId");
		selectedTariffId = extras.getInt("tariffId");
		startFare = extras.getDouble("StartFare");
		dayAddtFare = extras.getDouble("DayAddtFare");
		waitFare = extras.getDouble("WaitFare");
		nightAddtFare = extras.getDouble("NightAddtFare");
		couponFare = extras.getDouble("CouponFare");
		rideFare = extras.getDouble("RideFare");
		minKm = extras.getDouble("MinKm");
		bookingOid = extras.getString("BookingOID");

		/**
		 * Read from and to location coordinates from intent, and use it to plot
		 * from and to markers on the map
		 */
		fromLat = extras.getDouble("FromLat");
		fromLng = extras.getDouble("FromLng");
		toLat = extras.getDouble("toLat");
		toLng = extras.getDouble("toLng");

		// The trip start is sent once the fields it reads are set, with the start's date and time.
		// Its generated trip id goes only into that record: the intent's trip id is read after it.
		dateText = DateUtils.getDate();
		timeText = DateUtils.getTime();
		prepareTrip();
		tripId = getIntent().getExtras().getLong("tripId");

		// The running trip id is stored in both GPSPref and TariffPref.
		gpsEditor.putLong("RunningTripID", tripId);
		gpsEditor.commit();

		/** Storing tariff values of the running trip */
		tariffEditor.putLong("DayAddtFare",
				Double.doubleToLongBits(dayAddtFare));
		// Fares are stored as the raw long bits of each double, the same encoding used for GPSLat
		// and GPSLng. Read them back with Double.longBitsToDouble.
		tariffEditor.putLong("NightAddtFare",
				Double.doubleToLongBits(nightAddtFare));
		tariffEditor.putLong("WaitFare", Double.doubleToLongBits(waitFare));
		tariffEditor.putLong("MinKm", Double.doubleToLongBits(minKm));
		tariffEditor.putLong("StartFare", Double.doubleToLongBits(startFare));
		tariffEditor.putLong("RideFare", Double.doubleToLongBits(rideFare));
		tariffEditor.putLong("RunningTripID", tripId);
		// commit() writes synchronously, so all of these values are stored before
		// MeterDistanceCalcService is started below.
		tariffEditor.commit();

		serviceIntent = new Intent(getApplicationContext(), MeterDistanceCalcService.class);

		startService(serviceIntent);

		// Reads the stored GPS position; initLocation below reads it again the same way.
		gpsLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));

		gpsLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));

		if (selectCheckId == checkButton2Id) {
			gpsLatLng = new com.google.android.gms.maps.model.LatLng(gpsLat, gpsLng);

		}

		if (selectCheckId == checkButton1Id) {

			gpsPoint = new org.osmdroid.util.GeoPoint(gpsLat, gpsLng);

			mapController.setCenter(gpsPoint);

			mapController.setZoom(17);

			osmMapView.invalidate();

			showGpsMarker(gpsPoint);

			locationManager = (LocationManager) this
					.getSystemService(LOCATION_SERVICE);

			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0.0f,
					this);

		}

		// Repeats the OSM location request and loads the stored fare, distance and duration texts.
		initLocation();

		fetchRoute();

		// handler and refreshRunnable must exist before onResume, which always follows onCreate
		// and posts refreshRunnable.
		handler = new Handler();
		refreshRunnable = new AutoPeriodicRefreshTask(this);

		// Runs after initLocation so gpsLatLng or gpsPoint is set for the active mode.
		updateMapView();

		ibMenu.setOnClickListener(this);
		tvMap.setOnClickListener(this);
		tvVideo.setOnClickListener(this);
		tvStop.setOnClickListener(this);
		ibPanic.setOnLongClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null in Google mode, where no location updates were requested.
		if(locationManager !=null){
			locationManager.removeUpdates(this);
		}
	}

	 /**
	  * Location updates are requested only in OSM mode, the only mode where mapController is set,
	  * so this callback runs only alongside an OSM map.
	  */
	 @Override
	    public void onLocationChanged(Location location) {

		 // The new position goes into a local that shadows the gpsPoint field. The field and
		 // gpsLat/gpsLng keep the stored startup values, which the panic alert and the stop dialog
		 // use.
		 org.osmdroid.util.GeoPoint gpsPoint = new org.osmdroid.util.GeoPoint(location.getLatitude(),location.getLongitude());
		 mapController.animateTo(gpsPoint);
		 showGpsMarker(gpsPoint);
	    }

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
	 * This method is used to send alert details when long press panic button
	 */

	@Override
	public boolean onLongClick(View v) {

		// Get instance of Vibrator from current Context
		Vibrator vibrator = (Vibrator) this
				.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 250ms
		vibrator.vibrate(250);

		/*
		 * Send the panic alert with the trip and current location
		 */
		tripDataSender.sendPanicAlert(getApplicationContext(), this.tripId, this.deviceImei,
				this.dateText, this.timeText, this.gpsLat, this.gpsLng, this.companyId,
				this.userOid, this.tokenId, this.organizationId);

		Toast.makeText(getApplicationContext(), "Panic Alert Sent",
				Toast.LENGTH_LONG).show();

		// Returning true consumes the long press, so no click is delivered for it.
		return true;
	}

	/**
	 * Starts the periodic refresh task after a delay of 5 seconds
	 */
    @Override
	protected void onResume() {
		super.onResume();

		handler.postDelayed(refreshRunnable, 5000);
	}

	/**
	 * Stops the periodic refresh task
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Removes any pending post so the refresh stops while the screen is stopped; onResume
		// posts it again.
		handler.removeCallbacks(refreshRunnable);
	}

}
