package com.braravel.ambameter.support;

import android.content.Context;

/**
 * Builds the packets for the fleet server and queues them in DatabaseHelper; DataSendService then
 * sends them over TCP.
 * 
 * Fields are comma-separated in the order of the arguments (the Context left out), after "##" and
 * the packet code: 01 status, 02 location, 03 panic, 04 trip start, 05 trip end, 07 error log.
 * Status and location rows get ",<OID>,@@" and panic rows ",<OID>" when they are sent, so only the
 * trip and error log packets carry the end marker here.
 */
public class BookingService {

	public BookingService() {
	}

	/**** Status events: each queues "##01,<status word>,imei,date,time,companyId,userOid,tokenId,organizationId".
	 * 
	 */
	public void saveSession(Context context, String imei, String date, String time, String companyId,
			String userOid, String tokenId, String organizationId) {
		sendStatus(context, "LOGIN", imei, date, time, companyId, userOid, tokenId, organizationId);
	}

	public void initialize(Context context, String imei, String date, String time, String companyId,
			String userOid, String tokenId, String organizationId) {
		sendStatus(context, "INIT", imei, date, time, companyId, userOid, tokenId, organizationId);
	}

	public void sendOnDuty(Context context, String imei, String date, String time, String companyId,
			String userOid, String tokenId, String organizationId) {
		sendStatus(context, "ONDUTY", imei, date, time, companyId, userOid, tokenId, organizationId);
	}

	public void sendOffDuty(Context context, String imei, String date, String time, String companyId,
			String userOid, String tokenId, String organizationId) {
		sendStatus(context, "OFFDUTY", imei, date, time, companyId, userOid, tokenId, organizationId);
	}

	public void sendExitStatus(Context context, String imei, String date, String time, String companyId,
			String userOid, String tokenId, String organizationId) {
		sendStatus(context, "EXIT", imei, date, time, companyId, userOid, tokenId, organizationId);
	}

	public void logout(Context context, String imei, String date, String time, String companyId,
			String userOid, String tokenId, String organizationId) {
		sendStatus(context, "LOGOUT", imei, date, time, companyId, userOid, tokenId, organizationId);
	}

	public void startBreak(Context context, String imei, String date, String time, String companyId,
			String userOid, String tokenId, String organizationId) {
		sendStatus(context, "BREAK", imei, date, time, companyId, userOid, tokenId, organizationId);
	}

	public void endBreak(Context context, String imei, String date, String time, String companyId,
			String userOid, String tokenId, String organizationId) {
		sendStatus(context, "CONTINUE", imei, date, time, companyId, userOid, tokenId, organizationId);
	}

	/**** Queues the position "##02,tripId,imei,lat,lng,date,time,speed,bearing,battery,companyId".
	 * 
	 */
	public void sendLocationUpdate(Context context, long tripId, String imei, Double lat, Double lng,
			String date, String time, Double speed, Double bearing, int battery, String companyId) {
		new DatabaseHelper(context).insertVehicleStatus(new VehicleStatusItem(
				packet("02", tripId, imei, lat, lng, date, time, speed, bearing, battery, companyId)));
	}

	/**** Queues the panic alert "##03,tripId,imei,date,time,lat,lng,companyId,userOid,tokenId,organizationId".
	 * 
	 */
	public void sendPanicAlert(Context context, long tripId, String imei, String date, String time,
			Double lat, Double lng, String companyId, String userOid, String tokenId, String organizationId) {
		new DatabaseHelper(context).insertPanicAlert(new PanicAlertItem(
				packet("03", tripId, imei, date, time, lat, lng, companyId, userOid, tokenId, organizationId)));
	}

	/**** Queues the trip start "##04,...,@@".
	 * 
	 */
	public void sendTripDetails(Context context, long tripId, String imei, Double emptyKm, Double totalKm,
			String date, String time, int tariffId, Double lat, Double lng, String driverOid,
			String bookingOid, String companyId, String userOid, String tokenId, String organizationId) {
		new DatabaseHelper(context).insertTaxiData(new TaxiDataItem(
				packet("04", tripId, imei, emptyKm, totalKm, date, time, tariffId, lat, lng, driverOid,
						bookingOid, companyId, userOid, tokenId, organizationId) + "," + TimeFormatter.PACKET_END));
	}

	/**** Queues the trip end "##05,...,@@".
	 * 
	 */
	public void saveTripDetails(Context context, long tripId, String imei, String date, String time,
			int tariffId, String duration, String totalKm, String fare, Double lat, Double lng,
			String bookingOid, String waitingTime, String baseFare, Double totalWaitFare,
			Double couponFare, String companyId, String rideFare, String userOid, String tokenId,
			String organizationId, Double extra) {
		new DatabaseHelper(context).insertTaxiData(new TaxiDataItem(
				packet("05", tripId, imei, date, time, tariffId, duration, totalKm, fare, lat, lng,
						bookingOid, waitingTime, baseFare, totalWaitFare, couponFare, companyId,
						rideFare, userOid, tokenId, organizationId, extra) + "," + TimeFormatter.PACKET_END));
	}

	/**** Queues the error log "##07,imei,date,time,source,message,@@".
	 * 
	 */
	public void sendErrorLog(Context context, String imei, String date, String time, String source,
			String message) {
		new DatabaseHelper(context).insertErrorLog(new ErrorLogItem(
				packet("07", imei, date, time, source, message) + "," + TimeFormatter.PACKET_END));
	}

	private void sendStatus(Context context, String status, String imei, String date, String time,
			String companyId, String userOid, String tokenId, String organizationId) {
		new DatabaseHelper(context).insertVehicleStatus(new VehicleStatusItem(
				packet("01", status, imei, date, time, companyId, userOid, tokenId, organizationId)));
	}

	/**
	 * "##" and the code, then each value after a comma. A comma inside a value (an error message,
	 * a fare written as "1,250.0") becomes a space, so the fields after it keep their places.
	 */
	private static String packet(String code, Object... values) {
		StringBuilder packet = new StringBuilder(TimeFormatter.PACKET_START).append(code);
		for (Object value : values) {
			packet.append(',').append(String.valueOf(value).replace(',', ' '));
		}
		return packet.toString();
	}
}
