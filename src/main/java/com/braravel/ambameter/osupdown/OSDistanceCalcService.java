/*
 * Started service that, every five seconds, reads the latest GPS fix from shared preferences and
 * adds accepted movement to a running distance. From that distance it derives fare, speed and
 * bearing, then writes the totals and elapsed duration back to TariffPref for other components to
 * read. onCreate loads rates and identifiers, runs updateTrip once and starts the handler loop, in
 * which DistanceCalcTask calls updateDuration, then updateTrip, then reposts itself. Every second
 * updateTrip call sends a location update through BookingService. onDestroy stops the loop and
 * clears all of TariffPref.
 */
package com.braravel.ambameter.osupdown;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import com.braravel.ambameter.util.BearingCalculator;
import com.braravel.ambameter.util.DateUtils;
import com.braravel.ambameter.util.DistanceCalculator;
import com.braravel.ambameter.util.MinutesFormatter;
import com.braravel.ambameter.support.BookingService;
import com.braravel.ambameter.support.TimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OSDistanceCalcService extends Service {
    /**
     * Running trip distance in the units DistanceCalculator returns; it only grows, and only
     * inside updateTrip.
     */
    private Double totalKmDisplay = 0.0;
    private BookingService tripStore;
    private SharedPreferences tariffPrefs, gpsPrefs, loginPrefs;
    private SharedPreferences.Editor prefsEditor;
    private int batteryStatus;
    private Double bearing, segmentMeters, speed, segmentDistance, latitude, longitude, dayAddtFare,
            nightAddtFare, osUpDownFare, waitFare,
            driverBatta, minKm, dayRate,
            totalFare, startFare,
            previousLatitude = 0.0, previousLongitude = 0.0;
    /**
     * Previous value of Math.round(totalKmDisplay), used to detect when the rounded distance
     * changes.
     */
    private long lastRoundedKm = 0;
    private long runningTripId;
    private String totalFareStr, totalKmStr, companyId, deviceImei, dateStr, timeStr, duration;
    Handler handler;
    Runnable refreshTask;
    /**
     * Counts five-second ticks; 12 ticks make one elapsed minute.
     */
    private int tickCounter = 0;
    private int elapsedMinutes = 0;
    /**
     * Alternates between 0 and 1 to decide which updateTrip calls send a location update.
     */
    private int saveCounter = 0;
    /**
     * anchorPoint is the last accepted position that segments are measured from; previousPoint is
     * reset to it on each call.
     */
    private com.google.android.gms.maps.model.LatLng anchorPoint, previousPoint, currentPoint;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        gpsPrefs = getSharedPreferences("GPSPref", MODE_PRIVATE);
        tariffPrefs = getSharedPreferences("TariffPref", MODE_PRIVATE);
        loginPrefs = this.getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
        companyId = loginPrefs.getString("CompanyID", "");
        prefsEditor = tariffPrefs.edit();
        // Doubles are kept in preferences as raw long bits; a missing key yields 0 bits, which
        // decodes to 0.0.
        dayAddtFare = Double.longBitsToDouble(tariffPrefs.getLong("DayAddtFare", 0));
        nightAddtFare = Double.longBitsToDouble(tariffPrefs.getLong("NightAddtFare", 0));
        waitFare = Double.longBitsToDouble(tariffPrefs.getLong("WaitFare", 0));
        driverBatta = Double.longBitsToDouble(tariffPrefs.getLong("DriverBatta", 0));
        minKm = Double.longBitsToDouble(tariffPrefs.getLong("MinKm", 0));
        startFare = Double.longBitsToDouble(tariffPrefs.getLong("StartFare", 0));
        runningTripId = gpsPrefs.getLong("RunningTripID", 0);
        osUpDownFare = Double.longBitsToDouble(tariffPrefs.getLong("OSUpDownFare", 0));
        deviceImei = gpsPrefs.getString("DeviceImeiNo", "");
        latitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
        longitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
        tripStore = new BookingService();
        // This first call seeds anchorPoint and writes the totals before the loop starts; it also
        // moves saveCounter from 0 to 1.
        updateTrip();
        // duration starts at "00:00" and is only replaced once every 12 ticks in updateDuration.
        duration = "00:00";
        handler = new Handler();
        refreshTask = new DistanceCalcTask(this);
        // First tick after five seconds; from then on, DistanceCalcTask reposts this same task.
        handler.postDelayed(refreshTask, 5000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the callbacks breaks the repost chain; without this, the loop would keep
        // running after destroy.
        handler.removeCallbacks(refreshTask);
        // Clears every TariffPref key, including the rates read in onCreate, not only the totals
        // written here.
        prefsEditor.clear();
        prefsEditor.commit();
    }

    /**
     * Reads the current fix and adds the segment since the anchor when it falls within the
     * accepted band. It then recomputes fare, speed and bearing, saves the totals, and sends a
     * location update on alternate calls.
     */
    final void updateTrip(){
        // Keeps the prior fix for speed and bearing; on the first call this is the fix already
        // read in onCreate.
        if(latitude != null) {
            previousLatitude = latitude;
            previousLongitude = longitude;
        }
        latitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
        longitude = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
        batteryStatus = gpsPrefs.getInt("BatteryStatus", 0);

        // On the first call the anchor is the current fix, so the first segment is zero; after
        // that, segments are measured from the anchor, not from the previous fix.
        if (anchorPoint == null) {
            anchorPoint = new com.google.android.gms.maps.model.LatLng(latitude, longitude);
            previousPoint = anchorPoint;
        }else{
            previousPoint = anchorPoint;
        }

        currentPoint = new com.google.android.gms.maps.model.LatLng(latitude, longitude);
        segmentDistance = DistanceCalculator.calculateDistance(previousPoint.latitude, previousPoint.longitude, currentPoint.latitude, currentPoint.longitude);

        // Only segments strictly between LOW_RATE and BASE_MULTIPLIER are counted. Shorter ones,
        // and one exactly equal to LOW_RATE, leave the anchor in place so small moves can add up;
        // a segment of BASE_MULTIPLIER or more moves the anchor without being counted.
        if(segmentDistance > TimeFormatter.LOW_RATE && segmentDistance < TimeFormatter.BASE_MULTIPLIER){
            totalKmDisplay = totalKmDisplay + segmentDistance;
            // Each change in the rounded total adds 0.02 once. For example, going from 0.48 to
            // 0.53 changes the rounded value from 0 to 1, so the total becomes 0.55 and
            // lastRoundedKm becomes 1.
            if(Math.round(totalKmDisplay) != lastRoundedKm) {
                totalKmDisplay = totalKmDisplay + 0.02;
                lastRoundedKm = Math.round(totalKmDisplay);
            }
            anchorPoint = currentPoint;
        } else if(segmentDistance < TimeFormatter.LOW_RATE){
            anchorPoint = previousPoint;
        }else if(segmentDistance >= TimeFormatter.BASE_MULTIPLIER) {
            anchorPoint = currentPoint;
        }
        String timeOfDay = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
        Integer.parseInt(timeOfDay.substring(0, 2));
        // The day additional fare is the per-distance rate at every hour of the day.
        dayRate = dayAddtFare;
        // Speed and bearing use the raw previous fix, while the distance total uses the anchor
        // instead.
        segmentMeters = DistanceCalculator.calculateDistance(previousLatitude, previousLongitude, latitude, longitude);  // calculate distance between previous & current location
        // Dividing by this constant equals multiplying by 720, so a segment of 0.01 gives a speed
        // of 7.2.
        speed = segmentMeters / 0.001388888888888889;  // calculate Auto Running Speed by Calculate Distance
        bearing = BearingCalculator.calculateBearing(previousLatitude, previousLongitude, latitude, longitude);
        // Fare is distance times rate only; for example, 2.5 at a rate of 12.0 gives 30.0, stored
        // as "30.0".
        totalFare = totalKmDisplay * dayRate;
        totalFareStr = String.format(Locale.ENGLISH, "%.1f", totalFare);
        totalKmStr = String.format(Locale.ENGLISH, "%.1f", totalKmDisplay);
        // Totals are saved both as raw double bits and as one-decimal strings, and committed
        // synchronously on every call.
        prefsEditor.putLong("TotalFare", Double.doubleToLongBits(totalFare));
        prefsEditor.putLong("TotalKm", Double.doubleToLongBits(totalKmDisplay));
        prefsEditor.putString("TotalFareStr", totalFareStr);
        prefsEditor.putString("TotalKmStr", totalKmStr);
        prefsEditor.commit();

        // The call from onCreate moves the counter from 0 to 1, so the first send happens on the
        // first loop tick.
        if(saveCounter == 1) {  // Save Every 10 Sec Records
            dateStr = DateUtils.getDate();
            timeStr = DateUtils.getTime();
            tripStore.sendLocationUpdate(getApplicationContext(), runningTripId, deviceImei, latitude, longitude, dateStr, timeStr, speed, bearing, batteryStatus, companyId);
            saveCounter = 0;
        } else {
            saveCounter++;
        }
    }

    /**
     * Every 12th call adds one minute and reformats duration, so with five-second ticks it
     * advances once a minute. The current duration is written on every call, even when it has not
     * changed.
     */
    final void updateDuration(){
        tickCounter ++;
        if(tickCounter == 12) {
            elapsedMinutes ++;
            tickCounter = 0;
            duration = MinutesFormatter.formatMinutes(elapsedMinutes);
        }
        prefsEditor.putString("Duration", duration);
        prefsEditor.commit();
    }
}
