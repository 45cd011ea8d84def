package com.braravel.ambameter.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the URLs of the fleet server and of the directions, route and address services, which
 * all sit at one base address: the system property "ambameter.server" (default
 * http://127.0.0.1:8080). Every value goes into the URL encoded.
 */
public class RouteUrlBuilder {

	private static final String SERVER_PROPERTY = "ambameter.server";
	private static final String DEFAULT_SERVER = "http://127.0.0.1:8080";

	/**
	 * The base address, read on every call so that a changed setting applies at once.
	 */
	private static String server() {
		String base = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base;
	}

	/**
	 * Builds base + path + "?name=value&..." from pairs of names and values. A "%20" that a caller
	 * already put in a value is kept as a space.
	 */
	private static String url(String path, String... pairs) {
		StringBuilder url = new StringBuilder(server()).append(path);
		for (int i = 0; i < pairs.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(pairs[i]).append('=')
					.append(encode(pairs[i + 1]));
		}
		return url.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("%2520", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String point(double lat, double lng) {
		return lat + "," + lng;
	}

	/** Version check: the server's DriverAppVersion for the app code. */
	public static String buildAppVersionUrl(String appCode) {
		return url("/appversion", "app", appCode);
	}

	/** Sign-in with user name, password and the device IMEI. */
	public static String buildLoginUrl(String userName, String password, String imei, String appCode) {
		return url("/login", "user", userName, "password", password, "imei", imei, "app", appCode);
	}

	/** Driver registration; dates are "yyyy-M-d". */
	public static String buildRegisterUrl(String userName, String password, String driverName,
			String vehicleName, String mobile, String imei, String phone, String email,
			String sizeCode, String validFrom, String validTo, String expiryDate,
			String experience, String address, String appCode) {
		return url("/register", "user", userName, "password", password, "name", driverName,
				"vehicle", vehicleName, "mobile", mobile, "imei", imei, "phone", phone,
				"email", email, "size", sizeCode, "validFrom", validFrom, "validTo", validTo,
				"expiry", expiryDate, "experience", experience, "address", address, "app", appCode);
	}

	/** The driver's open bookings. */
	public static String buildUrl(String driverOid, String userOid, String tokenId) {
		return url("/bookings", "driver", driverOid, "user", userOid, "token", tokenId);
	}

	/** Directions (Google Directions JSON) from one point to another. */
	public static String buildUrl(double fromLat, double fromLng, double toLat, double toLng) {
		return url("/directions", "origin", point(fromLat, fromLng), "destination", point(toLat, toLng));
	}

	/** Same as {@link #buildUrl(double, double, double, double)}. */
	public static String buildDirectionsUrl(double fromLat, double fromLng, double toLat, double toLng) {
		return buildUrl(fromLat, fromLng, toLat, toLng);
	}

	/** Same as {@link #buildUrl(double, double, double, double)}. */
	public static String getDirectionsUrl(double fromLat, double fromLng, double toLat, double toLng) {
		return buildUrl(fromLat, fromLng, toLat, toLng);
	}

	/** Same as {@link #buildUrl(double, double, double, double)}. */
	public static String buildGoogleRouteUrl(double fromLat, double fromLng, double toLat, double toLng) {
		return buildUrl(fromLat, fromLng, toLat, toLng);
	}

	/** OSRM-style route ({"route_geometry":[[lat,lng],...]}) from one point to another. */
	public static String buildOsmRouteUrl(double fromLat, double fromLng, double toLat, double toLng) {
		return url("/route", "origin", point(fromLat, fromLng), "destination", point(toLat, toLng));
	}

	/** Accepts a booking; flag "1" asks for the package rows of a package booking. */
	public static String buildAcceptUrl(String bookingId, String imei, String field3, String field4,
			String fromLat, String fromLng, String tripTime, String tariffId, String fromPlace,
			String driverOid, String driverMobile, String vehicleNo, String driverName,
			String userOid, String companyId, String tokenId, String packageFlag) {
		return url("/accept", "booking", bookingId, "imei", imei, "field3", field3, "field4", field4,
				"lat", fromLat, "lng", fromLng, "time", tripTime, "tariff", tariffId,
				"place", fromPlace, "driver", driverOid, "mobile", driverMobile,
				"vehicle", vehicleNo, "name", driverName, "user", userOid, "company", companyId,
				"token", tokenId, "flag", packageFlag);
	}

	/** Rejects a booking for the driver with the reason picked. */
	public static String buildRejectUrl(String bookingId, String driverOid, String reason,
			String userOid, String tokenId) {
		return url("/reject", "booking", bookingId, "driver", driverOid, "reason", reason,
				"user", userOid, "token", tokenId);
	}

	/** The packages of a car type. */
	public static String packageListUrl(String companyId, String userOid, String tokenId, String carType) {
		return url("/packages", "company", companyId, "user", userOid, "token", tokenId,
				"carType", carType);
	}

	/** Reverse geocode (Google Geocoding JSON) of a point. */
	public static String addressUrl(double lat, double lng) {
		return url("/geocode", "latlng", point(lat, lng));
	}

	/** A manual ("0") or self ("1") booking, which the server answers with its trip. */
	public static String bookingUrl(String mobile, String name, String carType, String bookingType,
			String packageId, String pickupFlag, String pickupPlace, String lat, String lng,
			String pickupTime, String companyId, String driverOid, String imei, String dropPlace,
			String fare, String distance, String userOid, String tokenId, String organizationId,
			String selfFlag) {
		return url("/book", "mobile", mobile, "name", name, "carType", carType,
				"bookingType", bookingType, "packageId", packageId, "pickupFlag", pickupFlag,
				"pickup", pickupPlace, "lat", lat, "lng", lng, "time", pickupTime,
				"company", companyId, "driver", driverOid, "imei", imei, "drop", dropPlace,
				"fare", fare, "distance", distance, "user", userOid, "token", tokenId,
				"org", organizationId, "self", selfFlag);
	}

	/** The driver's ended trips (TripHistoryTask). */
	public static String tripHistoryUrl(String driverOid, String userOid, String tokenId) {
		return url("/trips", "driver", driverOid, "user", userOid, "token", tokenId);
	}

	/** The driver's wallet balance and movements (BalanceHistoryTask). */
	public static String balanceHistoryUrl(String driverOid, String userOid, String tokenId) {
		return url("/balance", "driver", driverOid, "user", userOid, "token", tokenId);
	}
}
