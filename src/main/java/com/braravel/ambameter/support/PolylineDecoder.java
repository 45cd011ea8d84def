package com.braravel.ambameter.support;

import com.google.android.gms.maps.model.LatLng;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Both methods decode the standard encoded polyline format and differ only in the point type they
 * return.
 */
public class PolylineDecoder {
	
	
	/**
	 * Decoding the map directions formated in Polyline format .
	 * 
	 * 
	 * @param encodedPolyline comprises of the encoded polyline .
	 * 

	 * @return Returns the list of LatLng consisting of latitudes and longitudes.
	 */
	public static List decodeGoogleMapsPolyline(String encodedPolyline) {
	
		List<LatLng> locations = new ArrayList();
		int index = 0;
		int len = encodedPolyline.length();
		int lat = 0, lng = 0;

		while (index < len) {
			int shift = 0;
			int result = 0;
			int b;
			do {
				// Each char minus 63 holds 5 value bits; 0x20 marks that another chunk follows. A
				// string cut mid-value throws StringIndexOutOfBoundsException.
				b = encodedPolyline.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);

			// Odd values are negative: result 3 gives -2, result 4 gives 2. Each delta adds to the
			// previous point.
			int deltaLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lat += deltaLat;

			shift = 0;
			result = 0;
			do {
				b = encodedPolyline.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);

			int deltaLng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lng += deltaLng;

			// Coordinates carry five decimals: 3850000 becomes 38.5.
			LatLng position = new LatLng((double) lat / 1E5, (double) lng / 1E5);

			locations.add(position);

		}
		return locations;

	}

	/**
	 * Decoding the map directions formatted in Polyline format .
	 * 
	 * @param encodedPolyline comprises of the encoded polyline .
	 * @return Returns the list of GeoPoint consisting of latitudes and longitudes.
	 */
	public static List decodeOsmPolyline(String encodedPolyline) {

		List<GeoPoint> locations = new ArrayList();
		int index = 0;
		int len = encodedPolyline.length();
		int lat = 0, lng = 0;

		while (index < len) {
			int shift = 0;
			int result = 0;
			int b;
			do {
				b = encodedPolyline.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);

			int deltaLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lat += deltaLat;

			shift = 0;
			result = 0;
			do {
				b = encodedPolyline.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);

			int deltaLng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lng += deltaLng;

			GeoPoint position = new GeoPoint((double) lat / 1E5, (double) lng / 1E5);

			locations.add(position);

		}
		return locations;

	}
}
