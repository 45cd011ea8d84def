/*
 * Shows a driver's position and a booking's pickup point on either a Google map or an osmdroid
 * map, chosen by the login preference Maptype ("G" or "O"), and draws the route between them.
 * onCreate must run first: it reads the trip extras and stored preferences, picks the map,
 * registers for GPS updates and fills the fields that every other method reads, mapType above all.
 * trackDistance turns successive positions into a running trip distance and, on every second call,
 * reports position, speed and bearing through BookingService. A long press on the panic view sends
 * an alert, and the start button sends the trip summary and opens the tariff screen chosen by
 * tariffId.
 */
package com.braravel.ambameter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.GoogleMap;
import com.braravel.ambameter.support.BookingService;
import com.braravel.ambameter.support.PolylineDecoder;
import com.braravel.ambameter.support.TimeFormatter;
import com.braravel.ambameter.meter.MeterTariffActivity;
import com.braravel.ambameter.meter.MeterTariffActivityAutoMatically;
import com.braravel.ambameter.osupdown.OSUpDownActivity;
import com.braravel.ambameter.packages.PackageTariffActivity;
import com.braravel.ambameter.tasks.RouteGeometryTask;
import com.braravel.ambameter.tasks.UserLocationRouteTask;
import com.braravel.ambameter.util.BearingCalculator;
import com.braravel.ambameter.util.DateUtils;
import com.braravel.ambameter.util.DistanceCalculator;
import com.braravel.ambameter.util.RouteUrlBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.MapView;

public class UserLocationActivity extends android.support.v4.app.FragmentActivity implements
		LocationListener, View.OnClickListener, View.OnLongClickListener {
	public static String statusText;
	/**
	 * The osmdroid view; onCreate hides it in "G" mode and shows it in "O" mode.
	 */
	MapView osmMap;
	public SupportMapFragment mapFragment;
	private TextView userNameView, userMobileView, fromLocView, toLocView,
			distanceView;
	private TextView panicView;
	private GoogleMap googleMap;

	private ImageButton startButton;
	private org.osmdroid.views.MapController osmController;
	private Marker driverMarker;
	private com.google.android.gms.maps.model.MarkerOptions customerMarkerOptions;
	private com.google.android.gms.maps.model.MarkerOptions myLocationMarkerOptions;
	private com.google.android.gms.maps.model.MarkerOptions driverFromMarkerOptions;
	private com.google.android.gms.maps.model.Marker customerMarker;
	private com.google.android.gms.maps.model.Marker myLocationMarker;

	private SharedPreferences gpsPrefs;
	private SharedPreferences loginPrefs;
	private SharedPreferences tripPrefs;
	private SharedPreferences.Editor loginPrefsEditor;
	private SharedPreferences.Editor tripPrefsEditor;

	private String username, userMobileNo, fromLoc, toLoc, driverOid;
	String bookingOid;
	private String distanceText, availableEmptyKmText;
	/**
	 * mapType holds "G" or "O"; nearly every method branches on it, and any other value skips both
	 * map set-ups.
	 */
	private String companyId, userOid, tokenId, organizationId, mapType;
	/**
	 * Read from tripInfo preferences in navigateToTariff, not from the extras.
	 */
	private long tripId;
	/**
	 * The launching intent's extras, read throughout onCreate and forwarded, with tripId added, to
	 * the tariff screen.
	 */
	private Bundle tripExtras;

	/**
	 * Google-mode position, read from GPSPref where each coordinate is stored as a double's bit
	 * pattern in a long.
	 */
	private double gpsLat, gpsLng;
	/**
	 * Osmdroid-mode position, taken from the LocationManager's last GPS fix.
	 */
	private double currentLat, currentLng;
	private int tariffId;
	private int batteryStatus;
	private String currentDate, currentTime, deviceImei;
	private double osmFromLat, osmFromLng;

	Handler handler;
	private BookingService dataSender;
	private Runnable locationTask;

	/**
	 * lastLatLng is the last accepted point of the Google trail and prevLatLng the start of the
	 * segment being measured; both stay null until the first trackDistance call.
	 */
	private com.google.android.gms.maps.model.LatLng prevLatLng, currentLatLng, lastLatLng, gpsLatLng, fromLatLng;
	private org.osmdroid.util.GeoPoint currentGeoPoint, prevGeoPoint, newGeoPoint, lastGeoPoint;
	private Double segmentDistance, avgSpeed, bearing, availableEmptyKm;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;

	LocationManager locationManager;

	int selectCheckId;
	RadioButton radioButtonTwo;
	RadioButton radioButtonOne;
	Location lastLocation;

	ConnectivityManager connectivityManager;
	NetworkInfo networkInfo;

	org.osmdroid.util.GeoPoint geoPoint = null, tempGeoPoint = null;
	private org.osmdroid.views.overlay.OverlayItem centerMarker = null;
	/**
	 * Pickup coordinates from the extras; a latitude of 0 is treated as no pickup, which skips the
	 * customer marker and the route.
	 */
	private double googleFromLat = 0, googleFromLng = 0;
	// location and route handling variables
	private Double totalDistance = 0.0d, pendingDistance = 0.0d;
	/**
	 * sendCounter alternates between 0 and 1 across trackDistance calls, so a report goes out on
	 * every second call; totalDistance keeps the whole trip's km and pendingDistance only the km
	 * since the last report.
	 */
	private int sendCounter = 0;
	private String defaultFlag = "1";

	protected String accessKey = "YOUR_ACCESS_KEY";

	protected String sessionKey = "YOUR_SESSION_KEY";

	/**
	 * Raw list of osmdroid GeoPoints handed in through setPointList; filterPointsInView casts
	 * every element, so any other type fails there.
	 */
	ArrayList pointList = null;

	/**
	 * The sampling thread, kept so startBackgroundTaskIfIdle can tell whether one is still
	 * running.
	 */
	private Thread locationThread = null;
	org.osmdroid.views.overlay.Polyline mapOverlay = null;

	int maxPoints = 150;
	int minLat = Integer.MAX_VALUE;
	int maxLat= Integer.MIN_VALUE;
	int minLng= Integer.MAX_VALUE;
	int maxLng = Integer.MIN_VALUE;
	double scaleFactor = 1.5;

	// Called when receiving location is updated
	public void onLocationChanged(Location location) {
		// Get new latitude and longitude position

		refreshLocation(location);
	}

	private void refreshLocation(Location location) {
		int lat = (int) (location.getLatitude() * 1E6);
		int lng = (int) (location.getLongitude() * 1E6);

		org.osmdroid.util.GeoPoint geoPoint1 = new org.osmdroid.util.GeoPoint(lat, lng);
		org.osmdroid.util.GeoPoint geoPoint = new org.osmdroid.util.GeoPoint(osmFromLat,
				osmFromLng);

	}

	/**
	 * Static bridge that lets other classes in the package run the private in-place filter against
	 * this activity's map view.
	 */
	static void filterVisiblePoints(UserLocationActivity activity,
			MapView mapView, ArrayList points) {
		activity.filterPointsInView(mapView, points);
	}

	/**
	 * Removes, in place, every point not strictly inside the map's visible bounds, so a point
	 * exactly on an edge is removed too. Example: with north 12.0 and south 11.9, a point at
	 * latitude 12.0 fails the strict test and is dropped.
	 */
	private void filterPointsInView(MapView mapView, ArrayList points) {
		org.osmdroid.util.BoundingBox bounds = mapView.getBoundingBox(); // Get visible map area
		// Removing through the iterator keeps the loop valid while the list shrinks; calling
		// points.remove inside the loop would throw ConcurrentModificationException.
		Iterator iterator = points.iterator();

		while (iterator.hasNext()) {
			org.osmdroid.util.GeoPoint point = (org.osmdroid.util.GeoPoint) iterator.next();
			boolean inLatitude = point.getLatitude() < bounds.getLatNorth()
					&& point.getLatitude() > bounds.getLatSouth();
			boolean inLongitude = point.getLongitude() > bounds.getLonWest()
					&& point.getLongitude() < bounds.getLonEast();
			if (!inLatitude || !inLongitude) {
				iterator.remove(); // Remove point if it's outside the bounding
									// box
			}
		}
	}

	/**
	 * Starts a new sampling thread on every call; startBackgroundTaskIfIdle is the guarded entry
	 * that avoids a second live thread.
	 */
	private void startBackgroundTask(Context context, MapView mapView,
			int color) {
		locationThread = new Thread(new MarkerSamplingRunnable(this, mapView, context, color));
		locationThread.start();
	}

	
	/**
	 * A latitude of exactly 0 counts as no fix and does nothing. In Google mode the first call
	 * creates the marker and, when a pickup is known, adds the customer marker and requests the
	 * route; later calls only move the marker, so this path requests the route once. The camera is
	 * refit for either map type.
	 */
	private void showMyLocationMarker(Double latitude, Double longitude) {

		if (latitude != 0) {
			if (mapType.equals("G")) {
				if (myLocationMarker != null) {
					myLocationMarker.setPosition(new com.google.android.gms.maps.model.LatLng(latitude,
							longitude));
				} else {
					myLocationMarkerOptions = new com.google.android.gms.maps.model.MarkerOptions()
							.position(new com.google.android.gms.maps.model.LatLng(latitude, longitude))
							.title("My Location")
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_book_accept));
					myLocationMarker = googleMap
							.addMarker(myLocationMarkerOptions);
					myLocationMarker.showInfoWindow();
					if (googleFromLat != 0)
						showCustomerLocation(googleFromLat, googleFromLng);
				}
			}
			centerMapOnCurrentLocation();
		}
	}

	/**
	 * Rebuilds the osmdroid overlays from scratch: clearing them removes any earlier marker and
	 * route line before the new driver marker goes on. With a pickup set, showBookingMarker then
	 * adds the pickup marker and drawTripRoute starts a fresh route request, so each call here
	 * fetches the route again.
	 */
	private void showOsmDriverMarker(Double latitude, Double longitude) {
		if (latitude != 0) {
			if (mapType.equals("O")) {
				org.osmdroid.util.GeoPoint geoPoint = new org.osmdroid.util.GeoPoint(latitude, longitude);
				osmController.setCenter(geoPoint);
				driverMarker = new Marker(osmMap);
				driverMarker.setPosition(geoPoint);
				driverMarker.setAnchor(0.5f, 1.0f);
				driverMarker.setIcon(getResources().getDrawable(
						R.drawable.driver_marker));
				driverMarker.setEnabled(true);
				osmMap.getOverlays().clear();
				osmMap.getBoundingBox();
				osmMap.getOverlays().add(driverMarker);
				if (osmFromLat != 0)
					showBookingMarker(osmFromLat, osmFromLng);
			}
			// The center is moved by showBookingMarker and drawTripRoute first; this last call
			// animates to currentLat/currentLng, which is where the view ends up.
			centerMapOnCurrentLocation();
		}
	}

	/**
	 * Requests a route from the driver to the pickup and marks the driver's start point, only when
	 * a pickup latitude is set. Google mode builds the URL from the stored GPS position and hands
	 * it to UserLocationRouteTask; osmdroid mode starts the route from currentLat/currentLng and
	 * uses RouteGeometryTask, while its start marker sits at the stored GPS position.
	 */
	private void drawTripRoute() {
		// A missing key gives long 0, which decodes to 0.0.
		gpsLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat",
				(long) 0.000));
		gpsLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng",
				(long) 0.000));

		if (googleFromLat != 0) {
			if (mapType.equals("G")) {
				String url = new RouteUrlBuilder().buildGoogleRouteUrl(gpsLat, gpsLng,
						googleFromLat, googleFromLng);
				new UserLocationRouteTask(this).execute(url);
			}

			if (mapType.equals("G")) {
				driverFromMarkerOptions = new com.google.android.gms.maps.model.MarkerOptions()
						.position(new com.google.android.gms.maps.model.LatLng(gpsLat, gpsLng)).icon(
								BitmapDescriptorFactory.fromResource(R.drawable.driver_from));
				googleMap.addMarker(driverFromMarkerOptions);
			}
			if (mapType.equals("O")) {
				String url = new RouteUrlBuilder().buildOsmRouteUrl(currentLat, currentLng,
						osmFromLat, osmFromLng);
				new RouteGeometryTask(this).execute(url);
			}
			if (mapType.equals("O")) {
				driverMarker = new Marker(osmMap);
				org.osmdroid.util.GeoPoint geoPoint = new org.osmdroid.util.GeoPoint(gpsLat, gpsLng);
				osmController.setCenter(geoPoint);
				driverMarker = new Marker(osmMap);
				driverMarker.setPosition(geoPoint);
				driverMarker.setAnchor(0.5f, 1.0f);
				driverMarker.setIcon(getResources().getDrawable(
						R.drawable.driver_from));
				driverMarker.setEnabled(true);
				osmMap.getBoundingBox();
				osmMap.getOverlays().add(driverMarker);

			}
		}
	}

	/**
	 * Fits the Google camera around the stored GPS position and, when both pickup coordinates are
	 * nonzero, the pickup as well; in osmdroid mode it centers and animates to
	 * currentLat/currentLng.
	 */
	private void centerMapOnCurrentLocation() {
		if (mapType.equals("G")) {
			com.google.android.gms.maps.model.LatLngBounds.Builder latLngBounds = new com.google.android.gms.maps.model.LatLngBounds.Builder();
			gpsLatLng = new com.google.android.gms.maps.model.LatLng(gpsLat, gpsLng);
			latLngBounds.include(gpsLatLng);
			if (googleFromLat != 0) {
				if (googleFromLng != 0) {
					// fromLatLng is assigned in onCreate before the first showMyLocationMarker
					// call reaches this point.
					latLngBounds.include(fromLatLng);
				}
			}
			// The fixed 200 by 200 pixel size with 10 pixels of padding lets this run before the
			// map view has been laid out, which the padding-only overload does not allow.
			com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(
					latLngBounds.build(), 200, 200, 10);
			googleMap.moveCamera(cu);
			googleMap.getUiSettings().setZoomControlsEnabled(true);
		}
		if (mapType.equals("O")) {

			currentGeoPoint = new org.osmdroid.util.GeoPoint(currentLat, currentLng);
			osmController.setCenter(currentGeoPoint);
			centerMapOn(new org.osmdroid.util.GeoPoint(currentGeoPoint));
		}
	}

	/**
	 * Measures the move from the last accepted point to the newest position and keeps three cases
	 * apart. A segment strictly between LOW_RATE and BASE_MULTIPLIER counts toward both totals and
	 * becomes the new anchor. A shorter one is dropped while the anchor stays, so small steps add
	 * up until they pass LOW_RATE. A segment of BASE_MULTIPLIER or more is not counted, but the
	 * anchor jumps to it. A segment exactly equal to LOW_RATE matches no case and changes nothing.
	 */
	final void trackDistance() {
		gpsLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat",
				(long) 0.000));
		gpsLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng",
				(long) 0.000));

		if (mapType.equals("G")) {
			// The first call anchors at the current position, so its segment has zero length.
			if (lastLatLng == null) {
				lastLatLng = new com.google.android.gms.maps.model.LatLng(gpsLat, gpsLng);
				prevLatLng = lastLatLng;
			} else {
				prevLatLng = lastLatLng;
			}
			currentLatLng = new com.google.android.gms.maps.model.LatLng(gpsLat, gpsLng);

			segmentDistance = DistanceCalculator.calculateDistance(
					prevLatLng.latitude, prevLatLng.longitude, currentLatLng.latitude, currentLatLng.longitude);

			if ((segmentDistance > TimeFormatter.LOW_RATE)
					&& (segmentDistance < TimeFormatter.BASE_MULTIPLIER)) {
				totalDistance = totalDistance + segmentDistance;
				pendingDistance = pendingDistance + segmentDistance;
				lastLatLng = currentLatLng;
			} else if (segmentDistance < TimeFormatter.LOW_RATE) {
				prevLatLng = lastLatLng;
			} else if (segmentDistance >= TimeFormatter.BASE_MULTIPLIER) {
				lastLatLng = currentLatLng;
			}
			distanceText = totalDistance + " km";
			currentDate = DateUtils.getDate();
			currentTime = DateUtils.getTime();
			// Bearing runs from the anchor to the newest position, so after dropped short steps it
			// spans the whole uncounted move.
			bearing = BearingCalculator.calculateBearing(
					prevLatLng.latitude, prevLatLng.longitude, currentLatLng.latitude, currentLatLng.longitude);

			// Traced from onCreate: the first call finds 0 and raises it to 1, and the next call
			// reports and resets it to 0, so reports alternate with silent calls.
			if (sendCounter == 1) {
				batteryStatus = gpsPrefs.getInt("BatteryStatus", 0);
				// pendingDistance covers two 5 s calls, so dividing by 0.002777777777777778 h (10 s) gives
				// km/h. For example, 0.02 km pending gives 7.2.
				avgSpeed = pendingDistance / 0.002777777777777778;
				// Position, speed, bearing and battery go out together; pendingDistance is cleared
				// afterwards so the next report measures only new movement.
				dataSender.sendLocationUpdate(
						getApplicationContext(), 0L, deviceImei, currentLatLng.latitude,
						currentLatLng.longitude, currentDate, currentTime, avgSpeed,
						bearing, batteryStatus, companyId);
				showMyLocationMarker(currentLatLng.latitude,
						currentLatLng.longitude);
				pendingDistance = 0.0;
				sendCounter = 0;
			} else {
				sendCounter++;
			}
		}
		if (mapType.equals("O")) {
			lastLocation = locationManager.getLastKnownLocation("gps");
			// Unlike the Google branch, this branch reads the LocationManager's last GPS fix
			// instead of the stored preferences. Without a fix there is nothing to track yet.
			if (lastLocation == null) {
				return;
			}
			currentLat = lastLocation.getLatitude();
			currentLng = lastLocation.getLongitude();
			currentGeoPoint = new org.osmdroid.util.GeoPoint(currentLat, currentLng);

			if (lastGeoPoint == null) {
				lastGeoPoint = new org.osmdroid.util.GeoPoint(currentLat, currentLng);
				prevGeoPoint = lastGeoPoint;
			} else {
				prevGeoPoint = lastGeoPoint;
			}
			newGeoPoint = new org.osmdroid.util.GeoPoint(currentLat, currentLng);

			segmentDistance = DistanceCalculator.calculateDistance(
					prevGeoPoint.getLatitude(), prevGeoPoint.getLongitude(), newGeoPoint.getLatitude(),
					newGeoPoint.getLongitude());

			if ((segmentDistance > TimeFormatter.LOW_RATE)
					&& (segmentDistance < TimeFormatter.BASE_MULTIPLIER)) {
				totalDistance = totalDistance + segmentDistance;
				pendingDistance = pendingDistance + segmentDistance;
				lastGeoPoint = newGeoPoint;
			} else if (segmentDistance < TimeFormatter.LOW_RATE) {
				prevGeoPoint = lastGeoPoint;
			} else if (segmentDistance >= TimeFormatter.BASE_MULTIPLIER) {
				lastGeoPoint = newGeoPoint;
			}
			distanceText = totalDistance + " km";
			currentDate = DateUtils.getDate();
			currentTime = DateUtils.getTime();
			bearing = BearingCalculator.calculateBearing(
					prevGeoPoint.getLatitude(), prevGeoPoint.getLongitude(), newGeoPoint.getLatitude(),
					newGeoPoint.getLongitude());

			// Besides reporting, the osmdroid branch redraws the driver marker, which clears the
			// overlays and requests the route again.
			if (sendCounter == 1) {
				batteryStatus = gpsPrefs.getInt("BatteryStatus", 0);
				// Uses the same 10 s divisor as the Google branch, for example 0.05 km gives
				// 18.0.
				avgSpeed = pendingDistance / 0.002777777777777778;
				dataSender.sendLocationUpdate(
						getApplicationContext(), 0L, deviceImei, newGeoPoint.getLatitude(),
						newGeoPoint.getLongitude(), currentDate, currentTime, avgSpeed,
						bearing, batteryStatus, companyId);
				showOsmDriverMarker(currentLat, currentLng);
				pendingDistance = 0.0;
				sendCounter = 0;
			} else {
				sendCounter++;
			}
		}
	}

	/**
	 * Sends the trip summary using the distance, date, time and GPS position already held in
	 * fields; nothing is refreshed here, so the values come from the last trackDistance call or
	 * from onCreate.
	 */
	private void sendTripData() {
		// Turning each double into a String and back yields the same value for any finite number.
		distanceText = "" + totalDistance;
		availableEmptyKmText = "" + availableEmptyKm;

		dataSender.sendTripDetails(getApplicationContext(), tripId, deviceImei,
				Double.parseDouble(availableEmptyKmText),
				Double.parseDouble(distanceText), currentDate, currentTime,
				tariffId, gpsLat, gpsLng, driverOid, bookingOid, companyId,
				userOid, tokenId, organizationId);
	}

	/**
	 * LocationListener callbacks with nothing to do here; provider status and enable changes are
	 * ignored.
	 */
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}

	/**
	 * Stops GPS updates so the destroyed activity receives no more fixes; locationManager stays
	 * null when mapType is neither "G" nor "O", hence the check.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	/**
	 * Starts a sampling thread only when none was started or the last one has finished, so
	 * repeated calls while one runs start nothing.
	 */
	public void startBackgroundTaskIfIdle(Context context, MapView mapView,
			int color) {
		if (locationThread == null || !locationThread.isAlive()) {
			startBackgroundTask(context, mapView, color);
		}
	}

	/**
	 * In Google mode, adds a new customer marker on each call and forces its info window open; for
	 * either map type it then requests the route.
	 */
	public void showCustomerLocation(Double fromLat, Double fromLng) {
		if (mapType.equals("G")) {
			customerMarkerOptions = new com.google.android.gms.maps.model.MarkerOptions()
					.position(new com.google.android.gms.maps.model.LatLng(fromLat, fromLng)).title(
							"Customer Location");
			customerMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_booking));
			customerMarker = googleMap.addMarker(customerMarkerOptions);
			customerMarker.hideInfoWindow();
			customerMarker.showInfoWindow();
		}
		drawTripRoute();
	}

	/**
	 * Writes the route distance label, then draws: Google mode decodes the encoded polyline into a
	 * blue 5-pixel line, while osmdroid mode ignores encodedString and hands drawing to a
	 * RouteDrawRunnable thread.
	 */
	public void showRoute(String encodedString, String distanceText) {
		distanceView.setText(distanceText);
		if (mapType.equals("G")) {
			List<com.google.android.gms.maps.model.LatLng> list = PolylineDecoder.decodeGoogleMapsPolyline(encodedString);
			com.google.android.gms.maps.model.PolylineOptions options = new com.google.android.gms.maps.model.PolylineOptions();
			options.color(Color.BLUE);
			options.width(5.0f);
			options.addAll(list);
			googleMap.addPolyline(options);
		}
		if (mapType.equals("O")) {
			new Thread(new RouteDrawRunnable(this)).start();
		}
	}

	/**
	 * Keeps the given list itself, not a copy, and installs a MapEventListener on the osmdroid
	 * map.
	 */
	public void setPointList(ArrayList pointList) {
		this.pointList = pointList;
		osmMap.setMapListener(new MapEventListener(this));

	}

	public void centerMapOn(org.osmdroid.util.GeoPoint geoPoint) {
		centerMarker = new org.osmdroid.views.overlay.OverlayItem("Center", "Center", geoPoint);
		osmController.animateTo(geoPoint);
	}

	/**
	 * In osmdroid mode, adds the pickup marker by reusing the driverMarker field, so afterwards
	 * that field refers to the pickup marker; for either map type it then requests the route.
	 */
	public void showBookingMarker(Double fromLat, Double fromLng) {
		if (mapType.equals("O")) {
			org.osmdroid.util.GeoPoint geoPoint = new org.osmdroid.util.GeoPoint(fromLat, fromLng);
			osmController.setCenter(geoPoint);
			driverMarker = new Marker(osmMap);
			driverMarker.setPosition(geoPoint);
			driverMarker.setAnchor(0.5f, 1.0f);
			driverMarker.setIcon(getResources().getDrawable(
					R.drawable.driver_booking));
			driverMarker.setEnabled(true);
			osmMap.getBoundingBox();
			osmMap.getOverlays().add(driverMarker);
		}
		drawTripRoute();
	}

	/**
	 * The trip summary is sent before the next screen starts. Tariffs 3 and 4 open the same
	 * activity. Any other tariffId starts nothing and leaves this screen open. Tariff 1 opens the
	 * automatic meter for the login's meter type "A" and the meter screen otherwise.
	 */
	public void navigateToTariff() {

		// The trip id comes from tripInfo preferences rather than the extras, and is 0 when
		// absent.
		tripId = tripPrefs.getLong("TripId", 0);
		tripExtras.putLong("tripId", tripId);
		tripExtras.putDouble("TotalKm", TimeFormatter.TOTAL_FARE);
		tripExtras.putDouble("TotalFare", TimeFormatter.TOTAL_WAIT);
		// sendTripData runs for every tariffId, including ones that start no screen.
		sendTripData();
		switch (tariffId) {
		case 1:
			// Calling finish after startActivity removes this screen from the back stack, so going
			// back from the tariff screen does not return here.
			Intent i = new Intent(getApplicationContext(), "A".equals(loginPrefs.getString("Metertype", ""))
					? MeterTariffActivityAutoMatically.class : MeterTariffActivity.class);
			i.putExtras(tripExtras);
			startActivity(i);
			finish();
			break;
		case 2:
			Intent i2 = new Intent(getApplicationContext(), PackageTariffActivity.class);
			i2.putExtras(tripExtras);
			startActivity(i2);
			finish();
			break;
		case 3:
			Intent i3 = new Intent(getApplicationContext(), OSUpDownActivity.class);
			i3.putExtras(tripExtras);
			startActivity(i3);
			finish();
			break;
		case 4:
			Intent i4 = new Intent(getApplicationContext(), OSUpDownActivity.class);
			i4.putExtras(tripExtras);
			startActivity(i4);
			finish();
			break;
		}
	}

	/**
	 * The GPS decision rests on the IsGPSEnabled flag in GPSPref, not on a live LocationManager
	 * query. The start button is disabled before either path, so a second tap cannot begin
	 * navigation again.
	 */
	public void onClick(View view) {
		boolean isGpsEnabled = gpsPrefs.getBoolean("IsGPSEnabled", false);
		startButton.setEnabled(false);
		if (isGpsEnabled) {
			getSupportFragmentManager();
			navigateToTariff();
		} else {
			// Prepare and show dialog for location settings
			dialogBuilder
					.setTitle("Location settings");
			dialogBuilder.setMessage("Location settings is not enabled. Do you want to enable location?");
			dialogBuilder.setPositiveButton(
					"Go to Settings",
					new LocationSettingsDialogListener(this));
			dialog = dialogBuilder.create();
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
		}
	}

	/**
	 * The alert carries the date, time and GPS position last stored in fields, not a fresh
	 * reading. Returning true marks the long click as consumed.
	 */
	public boolean onLongClick(View view) {
		// Activate phone's vibrator
		((Vibrator) getSystemService("vibrator")).vibrate(250l);

		dataSender.sendPanicAlert(getApplicationContext(), 0L, deviceImei, currentDate, currentTime,
				gpsLat, gpsLng, companyId, userOid, tokenId, organizationId);

		// Confirm the alert with a long toast
		Toast.makeText(getApplicationContext(), "Panic Alert Sent", Toast.LENGTH_LONG)
				.show();
		return true;
	}

	/**
	 * Order matters here: extras and preferences come first because the map set-up, trackDistance
	 * and the marker code read the fields they fill.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_location);
		// The extras are required; without them the first getInt call on this bundle throws.
		tripExtras = getIntent().getExtras();
		startButton = (ImageButton) findViewById(R.id.ib_start);
		userNameView = (TextView) findViewById(R.id.tv_user_name);
		userMobileView = (TextView) findViewById(R.id.tv_user_mobile);
		fromLocView = (TextView) findViewById(R.id.tv_from_loc);
		toLocView = (TextView) findViewById(R.id.tv_to_loc);
		distanceView = (TextView) findViewById(R.id.tv_distance);
		panicView = (TextView) findViewById(R.id.ib_panic);
		selectCheckId = tripExtras.getInt("selectcheckId");
		radioButtonOne = (RadioButton) findViewById(R.id.radioButton1);
		radioButtonTwo = (RadioButton) findViewById(R.id.radioButton2);

		loginPrefs = getSharedPreferences("LoginPref", 0);
		loginPrefsEditor = loginPrefs.edit();
		mapType = loginPrefs.getString("Maptype", "");

		tripPrefs = getApplicationContext().getSharedPreferences("tripInfo", 0);
		tripPrefsEditor = tripPrefs.edit();

		osmMap = (MapView) findViewById(R.id.osmmap);

		// Looked up for both map types, because osmdroid mode has to hide the Google map's view.
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
				R.id.map);

		if (mapType.equals("G")) {
			osmMap.setVisibility(View.GONE);

			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
					R.id.map);
			googleMap = mapFragment.getMap();
			mapFragment.getView().setVisibility(View.VISIBLE);
			locationManager = (LocationManager) getSystemService("location");
			lastLocation = locationManager.getLastKnownLocation("gps");
			// A minimum time of 0 and a minimum distance of 0 deliver every GPS fix to
			// onLocationChanged.
			locationManager.requestLocationUpdates("gps", 0, (float) 0, this);

		}
		if (mapType.equals("O")) {
			mapFragment.getView().setVisibility(View.GONE);
			osmMap = (org.osmdroid.views.MapView) findViewById(R.id.osmmap);
			osmMap.setVisibility(View.VISIBLE);
			osmMap.setBuiltInZoomControls(true);
			osmMap.setMultiTouchControls(true);
			osmMap.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);

			osmController = (org.osmdroid.views.MapController) osmMap.getController();
			locationManager = (LocationManager) getSystemService("location");
			lastLocation = locationManager.getLastKnownLocation("gps");
			locationManager.requestLocationUpdates("gps", 0, (float) 0, this);

			if (lastLocation != null) {
				refreshLocation(lastLocation);
			}
		}
		dataSender = new BookingService();
		dialogBuilder = new AlertDialog.Builder(this);

		// gpsPrefs and dataSender are both set before trackDistance runs below, which reads both.
		gpsPrefs = getSharedPreferences("GPSPref", 0);
		loginPrefs = getSharedPreferences("LoginPref", 0);
		companyId = loginPrefs.getString("CompanyID", "");
		driverOid = loginPrefs.getString("DriverOID", "");
		tokenId = loginPrefs.getString("TokenID", "");
		organizationId = loginPrefs.getString("OrganzId", "");
		userOid = loginPrefs.getString("UserOID", "");
		deviceImei = gpsPrefs.getString("DeviceImeiNo", "");
		currentDate = DateUtils.getDate();
		currentTime = DateUtils.getTime();

		dataSender.initialize(getApplicationContext(), deviceImei, currentDate, currentTime,
				companyId, userOid, tokenId, organizationId);

		// Enable receiving long clicks on panic button
		panicView.setOnLongClickListener(this);
		// Both pickup pairs come from the same FromLat and FromLng extras; getDouble gives 0.0 for
		// a missing key, which the rest of the class treats as no pickup.
		googleFromLat = tripExtras.getDouble("FromLat");
		googleFromLng = tripExtras.getDouble("FromLng");

		osmFromLat = tripExtras.getDouble("FromLat");
		osmFromLng = tripExtras.getDouble("FromLng");

		username = tripExtras.getString("Username");
		userMobileNo = tripExtras.getString("UserMobileNo");
		fromLoc = tripExtras.getString("FromLoc");
		toLoc = tripExtras.getString("ToLoc");
		tariffId = tripExtras.getInt("tariffId");
		// Stores the tariff in tripInfo with commit, which writes synchronously before onCreate
		// continues.
		tripPrefsEditor.putInt("tariff", tariffId);
		tripPrefsEditor.commit();
		bookingOid = tripExtras.getString("BookingOID");
		availableEmptyKm = tripExtras.getDouble("avilEmptyKm");
		// Created even in Google mode; the osmdroid code replaces it as markers are drawn.
		driverMarker = new Marker(osmMap);

		connectivityManager = (ConnectivityManager) getSystemService("connectivity");
		// trackDistance runs only with an active network; otherwise the toast just warns and
		// set-up goes on.
		networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			Toast.makeText(getApplicationContext(), "No Internet Connection",
					Toast.LENGTH_SHORT).show();
		} else {
			trackDistance();
		}
		startButton.setEnabled(true);
		// handler and locationTask must exist before onResume, which posts the task on them.
		handler = new Handler();
		locationTask = new ConnectionCheckRunnable(this);
		userNameView.setText(username);
		userMobileView.setText(userMobileNo);
		fromLocView.setText(fromLoc);
		toLocView.setText(toLoc);
		if (mapType.equals("G")) {
			// Set before showMyLocationMarker below, because centerMapOnCurrentLocation includes
			// it when a pickup is known.
			fromLatLng = new com.google.android.gms.maps.model.LatLng(googleFromLat, googleFromLng);
		}
		if (mapType.equals("O")) {
			currentGeoPoint = new org.osmdroid.util.GeoPoint(osmFromLat,
					osmFromLng);
			osmController.setCenter(currentGeoPoint);
			// The view starts at the pickup at zoom 17; showOsmDriverMarker below moves it when a
			// current position is known.
			osmController.setZoom(17);
		}
		// Without a last GPS fix the marker uses the position already read, if any; a latitude of 0
		// draws nothing.
		if (mapType.equals("G")) {
			if (lastLocation != null) {
				gpsLat = lastLocation.getLatitude();
				gpsLng = lastLocation.getLongitude();
			}
			showMyLocationMarker(gpsLat, gpsLng);
			// The start button gets its click handler only in the two known map modes.
			startButton.setOnClickListener(this);
		}
		if (mapType.equals("O")) {
			if (lastLocation != null) {
				currentLat = lastLocation.getLatitude();
				currentLng = lastLocation.getLongitude();
				currentGeoPoint = new org.osmdroid.util.GeoPoint(lastLocation.getLatitude(),
						lastLocation.getLongitude());
			}
			showOsmDriverMarker(currentLat, currentLng);
			startButton.setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs the connection-check task once, 5 seconds after each resume; any repetition is up
		// to the task itself.
		handler.postDelayed(locationTask, 5000l);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels a still-pending post so the task does not run while the screen is stopped;
		// onResume posts it again.
		handler.removeCallbacks(locationTask);
	}

}
