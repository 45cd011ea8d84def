/*
 * Runs a taxi-style meter as a started Android service that turns GPS fixes into distance, waiting
 * time and a fare. It reads the latest fix, battery level, speed and direction from shared
 * preferences written elsewhere, and it reads the tariff from preferences too. Its running totals,
 * formatted texts and waiting time go back into TariffPref. Every second fare update also sends
 * the position to BookingService. onCreate loads the tariff, runs one fare update and posts a
 * DistanceCalcTask after five seconds. onDestroy cancels that task and wipes TariffPref.
 */
package com.braravel.ambameter.meter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.braravel.ambameter.R;
import com.braravel.ambameter.util.DateUtils;
import com.braravel.ambameter.util.DistanceCalculator;
import com.braravel.ambameter.util.MinutesFormatter;
import com.braravel.ambameter.support.BookingService;
import com.braravel.ambameter.support.TimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MeterDistanceCalcService extends Service {
    /**
     * anchorLatLng is the last point counted toward the distance, and each new fix is measured
     * against it rather than against the previous raw fix.
     */
    private com.google.android.gms.maps.model.LatLng referenceLatLng, currentLatLng, anchorLatLng;
    /**
     * Every coordinate and tariff value is kept in preferences as the raw bits of a double stored
     * with putLong, so it is read back with Double.longBitsToDouble.
     */
    private Double direction, longitude, latitude, speed, previousLatitude = 0.0,
            previousLongitude = 0.0, lastDistance;
    private Double totalKm = 0.0, currentAddtFare, dayAddtFare, nightAddtFare,
            waitingFare, startFare, minKm, extraFare = 0.0, rideFare,
            totalFare, totalRideFare = 0.0, waitFare, segmentDistance;
    Handler handler;
    Runnable tickRunnable;
    private SharedPreferences gpsPrefs, tariffPrefs, loginPrefs;
    private String totalKmText, companyId, durationText,
            totalFareText, meterFareText, waitMinutesText, waitSecondsText, deviceImei,
            currentDate, currentTime;
    private int saveCounter = 0, minuteCounter = 0, elapsedMinutes = 0, idleTicks = 0,
            waitMinutes, waitSeconds, totalWaitSeconds = 0, batteryStatus;
    private long runningTripId, lastRoundedKm = 0;
    private SharedPreferences.Editor tariffEditor;
    private BookingService tripUploader;

    /**
     * Recomputes distance, waiting time and fare from the newest stored fix, then publishes the
     * results. The stored fix is assumed to be fresh on each call.
     */
    final void updateFare() {
        // Keeps the prior fix for segmentDistance before overwriting it. In onCreate, latitude is
        // already loaded, so the first call makes previous and current the same point.
        if (latitude != null) {
            previousLatitude = latitude;
            previousLongitude = longitude;
        }
        latitude = Double.longBitsToDouble(
                gpsPrefs.getLong("GPSLat", Double.doubleToLongBits(0)));
        longitude = Double.longBitsToDouble(
                gpsPrefs.getLong("GPSLng", Double.doubleToLongBits(0)));
        batteryStatus = gpsPrefs.getInt("BatteryStatus", 0);

        // The first fix becomes the anchor, so the first measured distance is zero.
        if (anchorLatLng == null) {
            anchorLatLng = new com.google.android.gms.maps.model.LatLng(latitude, longitude);
            referenceLatLng = anchorLatLng;
        } else {
            referenceLatLng = anchorLatLng;
        }

        currentLatLng = new com.google.android.gms.maps.model.LatLng(latitude, longitude);

        lastDistance = DistanceCalculator.calculateDistance(
                referenceLatLng.latitude, referenceLatLng.longitude, currentLatLng.latitude, currentLatLng.longitude);

        // The distance is only counted when the jump from the anchor falls between STEP_RATE and
        // BASE_MULTIPLIER, and only then does the anchor move forward. A jump of BASE_MULTIPLIER
        // or more moves the anchor without adding distance. Any other case leaves both unchanged.
        if (lastDistance > TimeFormatter.STEP_RATE && lastDistance < TimeFormatter.BASE_MULTIPLIER) {
            totalKm += lastDistance;
            // each newly reached whole kilometre adds a small correction
            if (Math.round(totalKm) != lastRoundedKm) {
                totalKm += 0.02;
                lastRoundedKm = Math.round(totalKm);
            }
            anchorLatLng = currentLatLng;
        } else if (lastDistance < TimeFormatter.LOW_RATE) {
            idleTicks++;
            // Eleven near-stationary updates count as one waiting second, and the counter restarts
            // after each one.
            if (idleTicks == 11) {
                totalWaitSeconds++;
                idleTicks = 0;
                updateWaitingTime();
            }
            referenceLatLng = anchorLatLng;
        } else if (lastDistance >= TimeFormatter.BASE_MULTIPLIER) {
            anchorLatLng = currentLatLng;
        }

        Integer.parseInt(new SimpleDateFormat(
                "HH:mm:ss", Locale.ENGLISH)
                .format(new Date()).substring(0, 2));
        currentAddtFare = dayAddtFare;

        waitingFare = totalWaitSeconds * waitFare;

        // Below minKm only the start fare and waiting fare apply. With minKm 2, totalKm 3.5 and an
        // additional fare of 10, the extra is 15, so the total is start + wait + 15. extraFare is
        // reset afterwards so it never carries into the next update.
        if (totalKm < minKm) {
            totalFare = startFare + waitingFare;
        } else {
            extraFare = extraFare + ((totalKm - minKm) * currentAddtFare);
            totalFare = extraFare + waitingFare + startFare;
            extraFare = 0.0;
        }

        segmentDistance = DistanceCalculator.calculateDistance(previousLatitude, previousLongitude, latitude, longitude);
        speed = Double.longBitsToDouble(tariffPrefs.getLong("speed", Double.doubleToLongBits(0)));
        direction = Double.longBitsToDouble(tariffPrefs.getLong("direction", Double.doubleToLongBits(0)));
        Log.d("Speed value", String.valueOf(speed));
        Log.d("direction value", String.valueOf(direction));

        // The meter fare shows startFare alone, which updateDuration raises by rideFare over time.
        meterFareText = getString(R.string.amountFormat) + " " + String.format(Locale.ENGLISH, "%.1f", startFare);
        totalFareText = getString(R.string.amountFormat) + " " + String.format(Locale.ENGLISH, "%.1f", totalFare);
        totalKmText = "" + String.format(Locale.ENGLISH, "%.1f", totalKm);
        tariffEditor.putString("MeterFare", meterFareText);
        tariffEditor.putLong("TotalFare", Double.doubleToLongBits(totalFare));
        tariffEditor.putString("TotalFareStr", totalFareText);
        tariffEditor.putLong("TotalRideFareStr", Double.doubleToLongBits(totalRideFare));
        tariffEditor.putString("TotalKmStr", totalKmText);
        tariffEditor.putLong("TotalKm", Double.doubleToLongBits(totalKm));
        tariffEditor.putLong("TotalWaitFare", Double.doubleToLongBits(waitingFare));
        // commit writes synchronously, so readers of TariffPref see these values as soon as this
        // call returns.
        tariffEditor.commit();

        // saveCounter alternates between 0 and 1, so a location update is sent on every second
        // call only.
        if (saveCounter == 1) {
            currentDate = DateUtils.getDate();
            currentTime = DateUtils.getTime();
            tripUploader.sendLocationUpdate(
                    getApplicationContext(),
                    runningTripId,
                    deviceImei,
                    latitude,
                    longitude,
                    currentDate,
                    currentTime,
                    speed,
                    direction,
                    batteryStatus, companyId);
            saveCounter = 0;
        } else {
            saveCounter++;
        }
    }

    /**
     * Turns totalWaitSeconds into zero-padded mm:ss. For example, 75 seconds gives "01:15".
     * Minutes of 100 or more take three digits.
     */
    private void updateWaitingTime() {
        waitMinutes = totalWaitSeconds / 60;
        waitSeconds = totalWaitSeconds % 60;
        if (waitMinutes < 10) {
            waitMinutesText = "0" + waitMinutes;
        } else {
            waitMinutesText = String.valueOf(waitMinutes);
        }

        if (waitSeconds < 10) {
            waitSecondsText = "0" + waitSeconds;
        } else {
            waitSecondsText = String.valueOf(waitSeconds);
        }

        String waitingTimeText = waitMinutesText + ":" + waitSecondsText;
        tariffEditor.putString("WaitingTime", waitingTimeText);
        tariffEditor.commit();
    }

    /**
     * Every twelfth call adds one to elapsedMinutes and adds rideFare to both startFare and
     * totalRideFare. Between those calls, the last durationText is written again unchanged.
     */
    final void updateDuration() {
        minuteCounter++;
        if (minuteCounter == 12) {
            elapsedMinutes++;
            minuteCounter = 0;
            durationText = MinutesFormatter.formatMinutes(elapsedMinutes);
            startFare += rideFare;
            totalRideFare += rideFare;
        }
        tariffEditor.putString("Duration", durationText);
        tariffEditor.commit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        gpsPrefs = getSharedPreferences("GPSPref", Context.MODE_PRIVATE);
        tariffPrefs = getSharedPreferences("TariffPref", Context.MODE_PRIVATE);
        loginPrefs = getSharedPreferences("LoginPref", Context.MODE_PRIVATE);
        // The tariff values are read once here, so changes to TariffPref made during the trip are
        // not seen, apart from speed and direction, which updateFare reads again.
        companyId = loginPrefs.getString("CompanyID", "");
        tariffEditor = tariffPrefs.edit();
        dayAddtFare = Double.longBitsToDouble(
                tariffPrefs.getLong("DayAddtFare", Double.doubleToLongBits(0)));
        nightAddtFare = Double.longBitsToDouble(
                tariffPrefs.getLong("NightAddtFare", Double.doubleToLongBits(0)));
        waitFare = Double.longBitsToDouble(
                tariffPrefs.getLong("WaitFare", Double.doubleToLongBits(0)));
        minKm = Double.longBitsToDouble(
                tariffPrefs.getLong("MinKm", Double.doubleToLongBits(0)));
        startFare = Double.longBitsToDouble(
                tariffPrefs.getLong("StartFare", Double.doubleToLongBits(0)));
        rideFare = Double.longBitsToDouble(
                tariffPrefs.getLong("RideFare", Double.doubleToLongBits(0)));
        speed = Double.longBitsToDouble(
                tariffPrefs.getLong("speed", Double.doubleToLongBits(0)));
        direction = Double.longBitsToDouble(
                tariffPrefs.getLong("direction", Double.doubleToLongBits(0)));
        runningTripId = tariffPrefs.getLong("RunningTripID", 0);
        deviceImei = gpsPrefs.getString("DeviceImeiNo", "");
        latitude = Double.longBitsToDouble(
                gpsPrefs.getLong("GPSLat", Double.doubleToLongBits(0)));
        longitude = Double.longBitsToDouble(
                gpsPrefs.getLong("GPSLng", Double.doubleToLongBits(0)));

        tripUploader = new BookingService();

        // latitude and longitude must be loaded before this call, because updateFare copies them
        // into the previous position.
        updateFare();
        // durationText stays "00:00" until updateDuration reaches its twelfth call.
        durationText = "00" + ":" + "00";

        handler = new Handler();
        tickRunnable = new DistanceCalcTask(this);
        // The handler is bound to the looper of the thread running onCreate, and the first tick
        // runs five seconds later.
        handler.postDelayed(tickRunnable, 5 * 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the callback stops any pending tick from running after the service is gone.
        handler.removeCallbacks(tickRunnable);
        // clear removes every entry in TariffPref, including the tariff values loaded in onCreate,
        // not only the totals written by this service.
        tariffEditor.clear();
        tariffEditor.commit();
    }
}
