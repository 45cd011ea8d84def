/*
 * Runs a package-tariff meter that reads the latest GPS fix and the travelled seconds from shared
 * preferences every 5 seconds. It filters the fixes into a running distance, prices the trip
 * against the package and any extra tiers, and writes the totals back to TariffPref. onCreate must
 * load the tariff settings and tier lists before the first updateTripFare call, then starts the
 * PeriodicUpdateTask loop that onDestroy stops. Every second update also sends the fix, speed and
 * heading through BookingService.
 */
package com.braravel.ambameter.packages;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.braravel.ambameter.util.BearingCalculator;
import com.braravel.ambameter.util.DateUtils;
import com.braravel.ambameter.util.DistanceCalculator;
import com.braravel.ambameter.support.BookingService;
import com.braravel.ambameter.support.TimeFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PackageDistanceCalcService extends Service {

    private String companyId, deviceImei;
    private Double gpsLat, gpsLng, prevLat = 0.0, prevLng = 0.0;

    private String currentDate, currentTime;
    private String totalKmStr;
    private String totalFareStr;
    private String packageDisplay;
    private String waitSecondsStr;
    private String waitMinutesStr;
    private long tripId;
    private long travelledSec, tierStartSec, tierEndSec;
    private Double totalKm = 0.0, totalFare = 0.0, tierStartKm, tierEndKm = 0.0, segmentDistance = 0.0, stepDistance = 0.0;
    private Double speed, heading = 0.0, addtKmFare, addtHourFare, waitFare, waitFareRate;
    private Double packageFare = 0.0, tierBaseFare = 0.0;
    /**
     * Nearest whole kilometre at the last bump. It starts at 0 even when TotalKm is restored, so
     * with a restored 3.2 the first accepted segment also gets the 0.02 bump.
     */
    private long lastRoundedKm = 0;
    private int batteryStatus, updateCounter = 0, packageHours, packStatus, waitMinutes, waitSeconds = 0;
    /**
     * idleTicks is reset only when it reaches 11, so stationary ticks build up across stretches of
     * movement instead of starting over.
     */
    private int tierIndex = 0, tierCount = 0, idleTicks = 0, waitSecondsPart;
    private BookingService bookingService;
    private SharedPreferences.Editor tariffEditor;
    private SharedPreferences tariffPrefs, gpsPrefs, loginPrefs, packagePrefs;

    // Dynamic tier lists
    List hourList, kmList, amountList;

    /**
     * anchorPoint is the last accepted position. Each segment is measured from it rather than from
     * the previous fix, so small moves add up until one segment clears LOW_RATE.
     */
    private com.google.android.gms.maps.model.LatLng anchorPoint, previousPoint, currentPoint;

    Handler handler;
    Runnable updateTask;

    /**
     * Used only for fixed packages: the first limit exceeded, distance or time, clears the other
     * flag and fixes the charging mode for the life of this service.
     */
    boolean kmTierPending = true, hourTierPending = true;

    final void updateTripFare() {
        if (gpsLat != null) {
            prevLat = gpsLat;
            prevLng = gpsLng;
        }

        gpsLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
        gpsLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));
        travelledSec = tariffPrefs.getLong("TravelledHourinSec", 0);
        packageDisplay = tariffPrefs.getString("PackageDisplay", "");
        batteryStatus = gpsPrefs.getInt("BatteryStatus", 0);

        if (anchorPoint == null) {
            anchorPoint = new com.google.android.gms.maps.model.LatLng(gpsLat, gpsLng);
            previousPoint = anchorPoint;
        } else {
            previousPoint = anchorPoint;
        }
        currentPoint = new com.google.android.gms.maps.model.LatLng(gpsLat, gpsLng);

        segmentDistance = DistanceCalculator.calculateDistance(previousPoint.latitude, previousPoint.longitude, currentPoint.latitude, currentPoint.longitude);
        // Segments strictly between LOW_RATE and BASE_MULTIPLIER count as travel. Segments below
        // STEP_RATE feed the idle counter, and jumps of BASE_MULTIPLIER or more move the anchor
        // without adding distance.
        if (segmentDistance > TimeFormatter.LOW_RATE && segmentDistance < TimeFormatter.BASE_MULTIPLIER) {
            totalKm = totalKm + segmentDistance;
            // A new whole number adds 0.02. With lastRoundedKm 1, a total of 1.48 plus a 0.03
            // segment gives 1.51, which rounds to 2, so the total becomes 1.53 and lastRoundedKm
            // becomes 2.
            if (Math.round(totalKm) != lastRoundedKm) {
                totalKm = totalKm + 0.02;
                lastRoundedKm = Math.round(totalKm);
            }
            anchorPoint = currentPoint;
        } else if (segmentDistance < TimeFormatter.STEP_RATE) {
            // Stationary: every 11 idle ticks count as one waiting unit
            idleTicks++;
            // At one call per 5 seconds, waitSeconds rises by one for each 55 or so seconds spent
            // stationary, and WaitingTime is rewritten only then.
            if (idleTicks == 11) {
                waitSeconds++;
                idleTicks = 0;
                updateWaitingTime();
            }
            previousPoint = anchorPoint;
        } else if (segmentDistance < TimeFormatter.LOW_RATE) {
            anchorPoint = previousPoint;
        } else if (segmentDistance >= TimeFormatter.BASE_MULTIPLIER) {
            anchorPoint = currentPoint;
        }

        // Uses the raw previous fix, not the anchor, so speed and heading follow the GPS even when
        // the filter rejects the segment; 0.05 covered in 5 seconds gives a speed of 36 per hour.
        stepDistance = DistanceCalculator.calculateDistance(prevLat, prevLng, gpsLat, gpsLng);
        // Distance covered in the 5-second interval scaled to an hourly rate
        speed = stepDistance / (5.0 / 3600);
        heading = BearingCalculator.calculateBearing(prevLat, prevLng, gpsLat, gpsLng);

        // packStatus is the number of tier rows the accept reply brought; any tier steps through
        // the lists loaded in onCreate. 0 uses a single fixed package.
        if (packStatus > 0) {
            // Dynamic package: iterate through tiers
            // Wait fare = waitSeconds * waitFareRate
            waitFare = waitSeconds * waitFareRate;

            // Distance charge: base fare plus the excess over tierStartKm at addtKmFare, so base
            // 1000, start 80, rate 10 and 85 travelled give 1050. onCreate sets tierEndKm equal to
            // tierStartKm, so the first excess also loads tier row 0.
            if (totalKm > tierStartKm) {
                totalFare = tierBaseFare + (totalKm - tierStartKm) * addtKmFare;
                // Loading a row moves the start to the old end and takes the row's kilometres and
                // hours as absolute ends. Once tierIndex reaches tierCount, the last tier keeps
                // charging.
                if (totalKm > tierEndKm && tierIndex >= 0 && tierIndex < tierCount) {
                    tierStartKm = tierEndKm;
                    tierStartSec = tierEndSec;
                    tierBaseFare = Double.parseDouble((String) amountList.get(tierIndex));
                    packageHours = Integer.parseInt((String) hourList.get(tierIndex));
                    tierEndSec = packageHours * 3600;
                    tierEndKm = Double.parseDouble((String) kmList.get(tierIndex));
                    packageDisplay = packageHours + " Hrs - " + tierEndKm + " Kms " + "(Rs " + addtKmFare + "/addtKm - Rs " + addtHourFare + "/addtHr)";
                    tierIndex++;
                }
            }
            // This block runs after the distance block, so when both are exceeded the hourly
            // charge overwrites the distance charge: base 1000, rate 100 and 5400 s past
            // tierStartSec give 1150.
            if (travelledSec > tierStartSec) {
                totalFare = tierBaseFare + (travelledSec - tierStartSec) / 3600.0 * addtHourFare;
                if (travelledSec > tierEndSec && tierIndex >= 0 && tierIndex < tierCount) {
                    tierStartSec = tierEndSec;
                    tierStartKm = tierEndKm;
                    tierBaseFare = Double.parseDouble((String) amountList.get(tierIndex));
                    packageHours = Integer.parseInt((String) hourList.get(tierIndex));
                    tierEndSec = packageHours * 3600;
                    tierEndKm = Double.parseDouble((String) kmList.get(tierIndex));
                    packageDisplay = packageHours + " Hrs - " + tierEndKm + " Kms " + "(Rs " + addtKmFare + "/addtKm - Rs " + addtHourFare + "/addtHr)";
                    tierIndex++;
                }
            }
        } else {
            // Fixed package
            // Wait fare = waitSeconds * waitFareRate
            waitFare = waitSeconds * waitFareRate;

            // Distance wins a tie: if both limits are first passed on the same update, this block
            // clears hourTierPending and the hourly block never runs again.
            if (kmTierPending && totalKm > tierStartKm) {
                totalFare = tierBaseFare + (totalKm - tierStartKm) * addtKmFare;
                hourTierPending = false;
            }
            if (hourTierPending && travelledSec > tierStartSec) {
                totalFare = tierBaseFare + (travelledSec - tierStartSec) / 3600.0 * addtHourFare;
                kmTierPending = false;
            }
        }

        // Rounds to at most two decimals and drops trailing zeros, so 3.456 shows as 3.46 and
        // 12.50 as 12.5.
        totalKmStr = new DecimalFormat("##.##").format(totalKm);
        totalFareStr = "Rs." + new DecimalFormat("##.##").format(totalFare);

        tariffEditor.putString("PackageDisplay", packageDisplay);
        tariffEditor.putLong("TotalFare", Double.doubleToLongBits(totalFare));
        tariffEditor.putLong("TotalKm", Double.doubleToLongBits(totalKm));
        tariffEditor.putString("TotalFareStr", totalFareStr);
        tariffEditor.putString("TotalKmStr", totalKmStr);
        tariffEditor.putLong("TotalWaitFare", Double.doubleToLongBits(waitFare));
        Log.d("ToWaitFare", String.valueOf(waitFare));
        tariffEditor.commit();

        // Report the location on every second update
        if (updateCounter == 1) {
            currentDate = DateUtils.getDate();
            currentTime = DateUtils.getTime();
            bookingService.sendLocationUpdate(getApplicationContext(), tripId, deviceImei, gpsLat, gpsLng, currentDate, currentTime, speed, heading,
                    batteryStatus, companyId);
            // updateCounter alternates between 0 and 1. The onCreate call leaves it at 1, so the
            // first 5-second tick sends a report.
            updateCounter = 0;
        } else {
            updateCounter++;
        }
    }

    /**
     * Formats waitSeconds as zero-padded minutes and seconds, so 75 gives 01:15. Past 99 minutes
     * the minutes part grows to three digits.
     */
    private void updateWaitingTime() {
        waitMinutes = waitSeconds / 60;
        waitSecondsPart = waitSeconds % 60;

        if (waitMinutes < 10) {
            waitMinutesStr = "0" + waitMinutes;
        } else {
            waitMinutesStr = String.valueOf(waitMinutes);
        }
        if (waitSecondsPart < 10) {
            waitSecondsStr = "0" + waitSecondsPart;
        } else {
            waitSecondsStr = String.valueOf(waitSecondsPart);
        }
        String waitingTime = waitMinutesStr + ":" + waitSecondsStr;

        tariffEditor.putString("WaitingTime", waitingTime);
        tariffEditor.commit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        gpsPrefs = getSharedPreferences("GPSPref", MODE_PRIVATE);
        tariffPrefs = getSharedPreferences("TariffPref", MODE_PRIVATE);
        loginPrefs = getSharedPreferences("LoginPref", MODE_PRIVATE);
        packagePrefs = getSharedPreferences("PackageInfo", MODE_PRIVATE);

        deviceImei = gpsPrefs.getString("DeviceImeiNo", "");
        tripId = tariffPrefs.getLong("RunningTripID", 0);
        companyId = loginPrefs.getString("CompanyID", "");
        totalKm = Double.longBitsToDouble(tariffPrefs.getLong("TotalKm", 0));

        packageFare = Double.longBitsToDouble(tariffPrefs.getLong("packageFares", 0));
        String packageKmStr = tariffPrefs.getString("packageKm", "0");
        Log.d("packalong", packageKmStr);
        tierStartKm = Double.parseDouble(packageKmStr);
        Log.d("packalong", String.valueOf(tierStartKm));
        tierStartSec = tariffPrefs.getLong("SelectedHourinSec", 0);
        packageHours = tariffPrefs.getInt("packageHrs", 0);
        addtKmFare = Double.longBitsToDouble(tariffPrefs.getLong("addtFare", 0));
        addtHourFare = Double.longBitsToDouble(tariffPrefs.getLong("addtHour", 0));
        waitFareRate = Double.longBitsToDouble(tariffPrefs.getLong("WaitFare", 0));

        // The trip starts at the package fare, with each tier end equal to its start, so any
        // excess distance or time starts extra charging.
        totalFare = packageFare;
        tierBaseFare = packageFare;
        tierEndKm = tierStartKm;
        tierEndSec = tierStartSec;

        // Read package status and initialize dynamic tier lists
        packStatus = packagePrefs.getInt("PackStatus", 0);
        hourList = new ArrayList();
        kmList = new ArrayList();
        amountList = new ArrayList();

        int packageSize = packagePrefs.getInt("PackSize", 0);
        // The lists stay empty unless the status and the size are positive. tierCount then
        // stays 0 and no tier is ever loaded.
        if (packStatus > 0 && packageSize > 0) {
            tierCount = packageSize;
            // Rows come from the keys PackHour0, PackKm0, PackAmount0 and so on. Each row is kept
            // as a string and parsed only when its tier loads.
            for (int i = 0; i < packageSize; i++) {
                hourList.add(packagePrefs.getString("PackHour" + i, ""));
                kmList.add(packagePrefs.getString("PackKm" + i, ""));
                amountList.add(packagePrefs.getString("PackAmount" + i, ""));
            }
        }

        tariffEditor = tariffPrefs.edit();
        bookingService = new BookingService();
        gpsLat = Double.longBitsToDouble(gpsPrefs.getLong("GPSLat", 0));
        gpsLng = Double.longBitsToDouble(gpsPrefs.getLong("GPSLng", 0));

        updateTripFare();

        handler = new Handler();
        updateTask = new PeriodicUpdateTask(this);
        handler.postDelayed(updateTask, 5000L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(updateTask);
        // clear removes every key in TariffPref, not only the ones written here, including TotalKm
        // and TravelledHourinSec, so the next service starts from zero.
        tariffEditor.clear();
        tariffEditor.commit();
    }
}
