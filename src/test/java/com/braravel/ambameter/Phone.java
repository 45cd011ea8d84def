package com.braravel.ambameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.braravel.ambameter.support.DatabaseHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import fleetserver.FleetServer;

/**
 * The host's part of a phone for the start and the tests: the server replacement on loopback,
 * the permissions the manifest asks for granted at install, Google Play services present, a
 * device IMEI and a last known GPS fix.
 */
public class Phone {

	public static final String IMEI = "356938035643809";

	/** Starts the server replacement on free loopback ports and points the app at it. */
	public static FleetServer serve() throws Exception {
		FleetServer server = FleetServer.start(0, 0);
		System.setProperty("ambameter.server", server.baseUrl());
		return server;
	}

	/** As serve(), on a copy of the server's data file with an edit made to it. */
	public static FleetServer serve(UnaryOperator<String> edit) throws Exception {
		Path data = Files.createTempFile("fleet", ".txt");
		data.toFile().deleteOnExit();
		Files.writeString(data, edit.apply(Files.readString(Paths.get("stubs/server/fleet-data.txt"))));
		FleetServer server = FleetServer.start(0, 0, data);
		System.setProperty("ambameter.server", server.baseUrl());
		return server;
	}

	/** Sets up the device as a phone has it after install, with a GPS fix at lat, lng. */
	public static Application setUp(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.INTERNET",
				"android.permission.ACCESS_NETWORK_STATE", "android.permission.READ_PHONE_STATE",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.VIBRATE", "android.permission.WAKE_LOCK",
				"android.permission.SYSTEM_ALERT_WINDOW");
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location fix = new Location(provider);
			fix.setLatitude(lat);
			fix.setLongitude(lng);
			fix.setTime(System.currentTimeMillis());
			shadowOf(locationManager).setLastKnownLocation(provider, fix);
		}
		return app;
	}

	/**
	 * Stores a signed-in driver of the server's data in LoginPref and GPSPref, as LoginActivity
	 * does on a good sign-in.
	 */
	public static void signedIn(FleetServer server, String user) {
		Map<String, String> driver = null;
		for (Map<String, String> each : server.drivers()) {
			if (each.get("user").equals(user)) driver = each;
		}
		android.content.SharedPreferences.Editor login = RuntimeEnvironment.getApplication()
				.getSharedPreferences("LoginPref", 0).edit().putBoolean("isLoggedIn", true);
		for (String key : new String[] {"DriverOID", "UserOID", "CompanyID", "OrganzId", "DriverName",
				"DriverMobileNo", "VehicleNo", "TokenID", "DriverPhoto", "Maptype", "Metertype", "Cartype",
				"companyname", "AMBATAXI", "languages", "assignBooking"}) {
			login.putString(key, driver.get(key));
		}
		String[] buttons = (driver.get("Buttons").isEmpty() ? "0,0,0" : driver.get("Buttons")).split(",");
		login.putString("button1", buttons[0]).putString("button2", buttons[1]).putString("button3", buttons[2])
				.putString("TcpIp", "127.0.0.1").putInt("TcpPort", server.tcpPort()).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("GPSPref", 0).edit()
				.putString("DeviceImeiNo", driver.get("imei")).commit();
	}

	/** Stores a GPS position in GPSPref as LocSaveService and GpsTracker do, GPS on. */
	public static void at(double lat, double lng) {
		RuntimeEnvironment.getApplication().getSharedPreferences("GPSPref", 0).edit()
				.putLong("GPSLat", Double.doubleToLongBits(lat)).putLong("GPSLng", Double.doubleToLongBits(lng))
				.putBoolean("IsGPSEnabled", true).commit();
	}

	/** Stores a network position in GPSPref as LocSaveService does; Home's map shows the driver there. */
	public static void netPosition(double lat, double lng) {
		RuntimeEnvironment.getApplication().getSharedPreferences("GPSPref", 0).edit()
				.putLong("NetLat", Double.doubleToLongBits(lat)).putLong("NetLng", Double.doubleToLongBits(lng)).commit();
	}

	/** Stores each position (at lng) in turn, letting the meters' 5-second tick run after each. */
	public static void drive(double lng, double... lats) {
		for (double lat : lats) {
			at(lat, lng);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
	}

	/** Runs the main looper in real time until the condition holds or the time is up. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		return until(condition, timeoutMillis, 20);
	}

	/** Runs the main looper with its clock going 25 times faster than real time until the condition holds. */
	public static boolean fastUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		return until(condition, timeoutMillis, 500);
	}

	private static boolean until(BooleanSupplier condition, long timeoutMillis, long stepMillis)
			throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
			org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
		}
		return true;
	}

	/** Runs the looper until the app starts an activity (20 s at most) and returns its intent. */
	public static Intent nextActivity() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
		return shadowOf(app).getNextStartedActivity();
	}

	/** Opens Home as a good sign-in does. */
	public static ActivityController<HomeActivity> home() {
		return Robolectric.buildActivity(HomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("avilEmptyKm", 0.0)).setup();
	}

	/** Taps the button and opens the screen it starts, which must be of that class. */
	public static <T extends Activity> T open(View button, Class<T> screen) {
		button.performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** The text of the TextView of that id under root. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of the TextView of that id on the screen. */
	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The Google map of the screen's map fragment. */
	public static GoogleMap googleMap(FragmentActivity screen) {
		return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.google_map)).getMap();
	}

	/** Runs the looper until the screen holds the dialog of that tag (or the time is up) and returns it. */
	public static DialogFragment dialog(FragmentActivity screen, String tag, long timeoutMillis)
			throws InterruptedException {
		assertTrue(runUntil(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null, timeoutMillis));
		return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The number of packets waiting in that queue table of the app's database. */
	public static long queued(String table) {
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		long rows = DatabaseUtils.queryNumEntries(db, table);
		db.close();
		return rows;
	}

	/** Starts DataSendService as a good sign-in does. */
	public static void startSendService() {
		Robolectric.buildService(DataSendService.class,
				new Intent(RuntimeEnvironment.getApplication(), DataSendService.class)).create().startCommand(0, 1);
	}

	/**
	 * Starts DataSendService as a good sign-in does and runs the main looper, its clock going 25
	 * times faster than real time, until the server holds count packets of the code; returns them.
	 */
	public static java.util.List<FleetServer.Packet> uplink(FleetServer server, String code, int count)
			throws InterruptedException {
		startSendService();
		fastUntil(() -> server.packets(code).size() >= count, 30000);
		return server.packets(code);
	}

	/** Long-presses the screen's panic button, checks its toast and returns the alert as the server got it. */
	public static FleetServer.Packet panic(Activity screen, FleetServer server) throws InterruptedException {
		assertTrue(screen.findViewById(R.id.ib_panic).performLongClick());
		assertEquals("Panic Alert Sent", ShadowToast.getTextOfLatestToast());
		return uplink(server, "03", 1).get(0);
	}

	/**
	 * Opens Home as a good sign-in does, waits for the booking in its list and taps its accept
	 * button; returns the intent that Home then starts the drive-to-pickup screen with (null if none).
	 */
	public static android.content.Intent acceptBooking(FleetServer server, String bookingId)
			throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<HomeActivity> controller = home();
		HomeActivity home = controller.get();
		android.widget.ListView list = home.findViewById(R.id.lv_customer_list);
		String name = server.booking(bookingId).get("CustomerName");
		runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			if (name.equals(text(row, R.id.tv_customer_name))) {
				row.findViewById(R.id.ib_accept).performClick();
			}
		}
		android.content.Intent[] next = new android.content.Intent[1];
		runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
				&& next[0].getComponent().getClassName().equals(UserLocationActivity.class.getName()), 20000);
		controller.pause().stop();
		return next[0] != null && next[0].getComponent().getClassName().equals(UserLocationActivity.class.getName())
				? next[0] : null;
	}
}
