/*
 * Shows pending ride bookings as rows with accept and reject buttons, and turns a chosen booking
 * into a Bundle of trip and fare values for HomeActivity. The constructor takes many parallel
 * lists, with one entry per booking at the same index. It also reads driver and device details
 * from LoginPref and GPSPref, and, when bookings exist, turns IsShowList off and plays a tone.
 * Each row's buttons get AcceptClickListener and RejectClickListener built with that row's
 * position. acceptRequest sends the accept URL through AcceptTripTask, cancelBooking sends a
 * reject URL, and showRequests turns the list flag back on and reloads the bookings.
 */
package com.braravel.ambameter.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.R;
import com.braravel.ambameter.util.RouteUrlBuilder;
import com.braravel.ambameter.support.TimeFormatter;
import com.braravel.ambameter.tasks.AcceptTripTask;
import com.braravel.ambameter.tasks.RejectBookingTask;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CustomerRequestAdapter extends BaseAdapter {
    /**
     * bookingIds sets getCount, so every other per-booking list must hold at least as many
     * entries, indexed the same way.
     */
    List<String> bookingIds;
    private SharedPreferences loginPrefs;
    private SharedPreferences gpsPrefs;
    /**
     * CustomerDetailsPref; applyTariff saves the chosen booking's customer number here.
     */
    private SharedPreferences customerPrefs;
    private SharedPreferences.Editor loginEditor, customerEditor;
    private List<String> usernames;
    private List<String> customerNos;
    private List<String> fromLocs;
    private List<String> toLocs;
    private List<String> distances;
    private List<String> fromLats;
    private List<String> fromLngs;
    private List<String> toLats;
    private List<String> toLngs;
    private List<String> landmarks;
    private List<String> tariffIds;
    private List<String> minKms;
    private List<String> startFares;
    private List<String> dayFares;
    private List<String> nightFares;
    private List<String> waitFares;
    private List<String> packageFares;
    private List<String> packageHours;
    private List<String> packageKms;
    private List<String> couponFares;
    private List<String> rideFares;
    private List<String> addtHours;
    private List<String> driverBattas;
    private ListView listView;
    /**
     * Driver and device details are read once in the constructor, and are empty text when a
     * preference is missing; acceptRequest puts them into the accept URL.
     */
    private String driverMobileNo;
    private String vehicleNo;
    String driverOid;
    private String deviceImei;
    private String driverName;
    private String companyId;
    private String userOid, tokenId;
    private String currentDate;
    private String currentTime;
    /**
     * Built by acceptRequest; if the current time fails to parse, it keeps its previous value,
     * which is null before the first success.
     */
    private String tripTimestamp;
    /**
     * Scratch copies of the chosen booking's fare texts, overwritten on each applyTariff call.
     */
    private String minKm;
    private String startFare;
    private String dayAddtFare;
    private String nightAddtFare;
    private String waitFare;
    private String rideFare;
    HomeActivity activity;
    /**
     * Assigned only when the constructor sees at least one booking, so it may be null when
     * cancelBooking passes it on.
     */
    Ringtone ringtone;

    /**
     * The lists are kept by reference, not copied, so later changes made by the caller show up in
     * the rows; userOid and tokenId go into both the accept and reject URLs.
     */
    public CustomerRequestAdapter(HomeActivity activity, ListView listView,
                                  List<String> bookingIds, List<String> usernames, List<String> customerNos,
                                  List<String> fromLocs, List<String> toLocs, List<String> distances,
                                  List<String> fromLats, List<String> fromLngs, List<String> unusedList,
                                  List<String> tariffIds, List<String> minKms, List<String> startFares,
                                  List<String> dayFares, List<String> nightFares, List<String> waitFares,
                                  List<String> packageFares, List<String> packageHours, List<String> packageKms,
                                  List<String> couponFares, List<String> toLats, List<String> toLngs,
                                  List<String> rideFares, String userOid, String tokenId,
                                  List<String> landmarks, List<String> addtHours, List<String> driverBattas) {
        this.activity = activity;
        this.listView = listView;
        this.bookingIds = bookingIds;
        this.usernames = usernames;
        this.customerNos = customerNos;
        this.fromLocs = fromLocs;
        this.toLocs = toLocs;
        this.distances = distances;
        this.fromLats = fromLats;
        this.fromLngs = fromLngs;
        this.tariffIds = tariffIds;
        this.minKms = minKms;
        this.startFares = startFares;
        this.dayFares = dayFares;
        this.nightFares = nightFares;
        this.waitFares = waitFares;
        this.packageFares = packageFares;
        this.packageHours = packageHours;
        this.packageKms = packageKms;
        this.couponFares = couponFares;
        this.toLats = toLats;
        this.toLngs = toLngs;
        this.rideFares = rideFares;
        this.userOid = userOid;
        this.tokenId = tokenId;
        this.landmarks = landmarks;
        this.addtHours = addtHours;
        this.driverBattas = driverBattas;
        // The two editors stay in fields and are reused by later commits in this adapter.
        loginPrefs = activity.getSharedPreferences("LoginPref", Activity.MODE_PRIVATE);
        gpsPrefs = activity.getSharedPreferences("GPSPref", Activity.MODE_PRIVATE);
        customerPrefs = activity
                .getSharedPreferences("CustomerDetailsPref", Activity.MODE_PRIVATE);
        loginEditor = loginPrefs.edit();
        customerEditor = customerPrefs.edit();
        driverMobileNo = loginPrefs.getString("DriverMobileNo", "");
        vehicleNo = loginPrefs.getString("VehicleNo", "");
        driverOid = loginPrefs.getString("DriverOID", "");
        deviceImei = gpsPrefs.getString("DeviceImeiNo", "");
        driverName = loginPrefs.getString("DriverName", "");
        companyId = loginPrefs.getString("CompanyID", "");
        // IsShowList false is committed before the tone starts, so the flag is set even when
        // loading or playing the tone fails; such a failure, a null Ringtone included, is printed
        // and the adapter is still built.
        if (bookingIds.size() > 0) {
            loginEditor.putBoolean("IsShowList", false);
            loginEditor.commit();
            try {
                ringtone = RingtoneManager.getRingtone(activity, Uri.parse("android.resource://"
                        + activity.getPackageName() + "/" + R.raw.booking_tone));
                ringtone.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public int getCount() {
        return this.bookingIds.size();
    }

    /**
     * Rows are identified only by position; no item object or id is exposed.
     */
    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated once and its views are cached in a ViewHolder tag; a reused row
        // skips the lookups.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.customer_list_adapter, parent,
                    false);

            holder = new ViewHolder(this);
            holder.customerNameView = ((TextView) view
                    .findViewById(R.id.tv_customer_name));
            holder.mobileNoView = ((TextView) view.findViewById(R.id.tv_mobile_no));
            holder.fromLocView = ((TextView) view.findViewById(R.id.tv_from_loc));
            holder.landmarkView = ((TextView) view.findViewById(R.id.tv_landmark));
            holder.acceptButton = (ImageView) view.findViewById(R.id.ib_accept);
            holder.rejectButton = (ImageView) view.findViewById(R.id.ib_reject);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.customerNameView.setText((CharSequence) this.usernames.get(position));
        holder.mobileNoView.setText((CharSequence) this.customerNos.get(position));
        // Every ", India" is removed and the result trimmed, e.g. "Anna Nagar, Chennai, India"
        // shows as "Anna Nagar, Chennai".
        holder.fromLocView.setText(((String) this.fromLocs.get(position))
                .replace(", India", "").trim());
        // An empty landmark hides the line; otherwise VISIBLE is set again, because a reused row
        // may have been hidden.
        if (this.landmarks.get(position).isEmpty() || this.landmarks.get(position) == null) {
            holder.landmarkView.setVisibility(View.GONE);
        } else {
            holder.landmarkView.setVisibility(View.VISIBLE);
            holder.landmarkView.setText("LandMark: " + (String) this.landmarks.get(position));
        }
        // Listeners are recreated on every bind so a reused row acts on its new position.
        holder.acceptButton.setOnClickListener(new AcceptClickListener(this, position));
        holder.rejectButton.setOnClickListener(new RejectClickListener(this, position));
        return view;

    }

    /**
     * Copies the booking's coordinates and text details into a new Bundle. The coordinates are
     * parsed from text, so a non-numeric value throws NumberFormatException and no bundle is
     * returned. Keys are case-sensitive: the destination uses toLat and toLng, while the origin
     * uses FromLat and FromLng.
     */
    final Bundle buildBundle(int position) {
        Bundle bundle = new Bundle();
        Double fromLat = Double.parseDouble((String) fromLats.get(position));
        Double fromLng = Double.parseDouble((String) fromLngs.get(position));
        Double toLat = Double.parseDouble((String) toLats.get(position));
        Double toLng = Double.parseDouble((String) toLngs.get(position));
        String username = (String) usernames.get(position);
        String userMobileNo = (String) customerNos.get(position);
        String fromLoc = (String) fromLocs.get(position);
        String toLoc = (String) toLocs.get(position);
        String distance = (String) distances.get(position);
        String tariff = (String) tariffIds.get(position);

        bundle.putDouble("FromLat", fromLat);
        bundle.putDouble("FromLng", fromLng);
        bundle.putDouble("toLat", toLat);
        bundle.putDouble("toLng", toLng);
        bundle.putString("Username", username);
        bundle.putString("UserMobileNo", userMobileNo);
        bundle.putString("FromLoc", fromLoc);
        bundle.putString("ToLoc", toLoc);
        bundle.putString("Distance", distance);
        bundle.putString("Tariff", tariff);
        return bundle;
    }

    /**
     * Adds the fare terms of the booking's tariff to the given bundle and hands it to
     * activity.openUserLocationScreen. The tariff id and coupon fare are parsed before anything is
     * stored, so bad text there throws with the bundle untouched. Tariff ids other than 1 to 4 get
     * only tariffId, BookingOID and CouponFare.
     */
    public void applyTariff(Bundle bundle, int position) {
        String tariffTxt = (String) this.tariffIds.get(position);
        String bookingOID = (String) this.bookingIds.get(position);
        int tariffId = Integer.parseInt(tariffTxt);
        Double couponFare = Double.parseDouble((String) this.couponFares
                .get(position));
        bundle.putInt("tariffId", tariffId);
        bundle.putString("BookingOID", bookingOID);
        // The customer number is committed before any fare is parsed, so it stays saved even if a
        // later parse throws.
        customerEditor.putString("CustomerNo",
                (String) this.customerNos.get(position));
        customerEditor.commit();
        switch (tariffId) {
            // Tariff 1 parses every fare as given, so an empty fare throws, except the ride fare,
            // which becomes 0 when empty.
            case 1:
                //Get tariff from list
                this.minKm = ((String) this.minKms.get(position));
                this.startFare = ((String) this.startFares.get(position));
                this.dayAddtFare = ((String) this.dayFares.get(position));
                this.nightAddtFare = ((String) this.nightFares.get(position));
                this.waitFare = ((String) this.waitFares.get(position));
                this.rideFare = ((String) this.rideFares.get(position));
                Log.d("WaitingFare-local", this.waitFare);
                if (this.rideFare.equals(""))
                    this.rideFare = "0";
                //Put all tariffs into the bundle
                bundle.putDouble("MinKm", Double.parseDouble(this.minKm));
                bundle.putDouble("StartFare", Double.parseDouble(this.startFare));
                bundle.putDouble("DayAddtFare",
                        Double.parseDouble(this.dayAddtFare));
                bundle.putDouble("NightAddtFare",
                        Double.parseDouble(this.nightAddtFare));
                bundle.putDouble("WaitFare", Double.parseDouble(this.waitFare));
                bundle.putDouble("RideFare", Double.parseDouble(this.rideFare));
                break;
            // Tariff 2 stores fares as doubles (PackageTariffActivity reads them with getDouble), with
            // empty treated as 0; RideFare alone is an int. packageKm stays a string, and addtFare reuses
            // the day fare list.
            case 2:
                String pkgFare = (String) this.packageFares.get(position);
                String pkgKms = (String) this.packageKms.get(position);
                String pkgHrs = (String) this.packageHours.get(position);
                String addtFare = (String) this.dayFares.get(position);
                String addtHrs = (String) this.addtHours.get(position);
                this.minKm = ((String) this.minKms.get(position));
                this.startFare = ((String) this.startFares.get(position));
                this.dayAddtFare = ((String) this.dayFares.get(position));
                this.nightAddtFare = ((String) this.nightFares.get(position));
                this.waitFare = ((String) this.waitFares.get(position));
                Log.d("WaitingFare-package", this.waitFare);
                this.rideFare = ((String) this.rideFares.get(position));
                // Each empty fare text is stored as 0.0, e.g. minKm "" gives MinKm 0.0 and "12.5"
                // gives 12.5.
                if (this.minKm.isEmpty()) {
                    bundle.putDouble("MinKm", Double.parseDouble("0"));
                } else {
                    bundle.putDouble("MinKm", Double.parseDouble(this.minKm));
                }
                if (this.startFare.isEmpty()) {
                    bundle.putDouble("StartFare", Double.parseDouble("0"));
                } else {
                    bundle.putDouble("StartFare", Double.parseDouble(this.startFare));
                }
                if (this.dayAddtFare.isEmpty()) {
                    bundle.putDouble("DayAddtFare", Double.parseDouble("0"));
                } else {
                    bundle.putDouble("DayAddtFare", Double.parseDouble(this.dayAddtFare));
                }
                if (this.nightAddtFare.isEmpty()) {
                    bundle.putDouble("NightAddtFare", Double.parseDouble("0"));
                } else {
                    bundle.putDouble("NightAddtFare", Double.parseDouble(this.nightAddtFare));
                }
                if (this.waitFare.isEmpty()) {
                    bundle.putDouble("WaitFare", Double.parseDouble("0"));
                } else {
                    bundle.putDouble("WaitFare", Double.parseDouble(this.waitFare));
                }
                if (this.rideFare.isEmpty()) {
                    bundle.putInt("RideFare", Integer.parseInt("0"));
                } else {
                    bundle.putInt("RideFare", Integer.parseInt(this.rideFare));
                }
                // Package fare, package hours and the additional fare have no empty check and must
                // parse; packageHrs must be a whole number, e.g. "4" but not "4.0".
                bundle.putDouble("packageFares", Double.parseDouble(pkgFare));
                bundle.putString("packageKm", pkgKms);
                bundle.putInt("packageHrs", Integer.parseInt(pkgHrs));
                bundle.putDouble("addtFare", Double.parseDouble(addtFare));
                if (addtHrs.isEmpty()) {
                    bundle.putDouble("addtHour", Double.parseDouble("0"));
                } else {
                    bundle.putDouble("addtHour", Double.parseDouble(addtHrs));
                }
                // This put replaces the int RideFare stored above, so the bundle ends with
                // RideFare as the double 0.0, and Duration starts at 0.
                bundle.putDouble("RideFare", Double.parseDouble("0.0"));
                bundle.putLong("Duration", 0);
                break;
            // Outstation tariffs 3 and 4 differ only in the OutStationType value; both take
            // OSUpDownFare from the start fare list, so it equals StartFare.
            case 3:
                this.minKm = ((String) this.minKms.get(position));
                this.startFare = ((String) this.startFares.get(position));
                this.dayAddtFare = ((String) this.dayFares.get(position));
                this.nightAddtFare = ((String) this.nightFares.get(position));
                this.waitFare = ((String) this.waitFares.get(position));
                this.rideFare = ((String) this.rideFares.get(position));
                String outStationTariff = (String) this.startFares
                        .get(position);
                String driverBatta = (String) this.driverBattas.get(position);
                bundle.putDouble("RideFare", Double.parseDouble("0.0"));
                // An empty driver batta is stored as 0.0.
                if (driverBatta.equals("")) {
                    bundle.putDouble("DriverBatta", Double.parseDouble("0.0"));
                } else {
                    bundle.putDouble("DriverBatta",
                            Double.parseDouble(driverBatta));
                }
                bundle.putDouble("OSUpDownFare",
                        Double.parseDouble(outStationTariff));
                // OutStationType is stored as a double, 3.0 here and 4.0 in the next case.
                bundle.putDouble("OutStationType", 3);
                bundle.putDouble("MinKm", Double.parseDouble(this.minKm));
                bundle.putDouble("StartFare", Double.parseDouble(this.startFare));
                bundle.putDouble("DayAddtFare",
                        Double.parseDouble(this.dayAddtFare));
                bundle.putDouble("NightAddtFare",
                        Double.parseDouble(this.nightAddtFare));
                bundle.putDouble("WaitFare", Double.parseDouble(this.waitFare));
                // This replaces the RideFare of 0.0 put earlier in the case; unlike tariff 1, an
                // empty ride fare is not turned into 0 and fails to parse.
                bundle.putDouble("RideFare", Double.parseDouble(this.rideFare));
                break;
            case 4:
                this.minKm = ((String) this.minKms.get(position));
                this.startFare = ((String) this.startFares.get(position));
                this.dayAddtFare = ((String) this.dayFares.get(position));
                this.nightAddtFare = ((String) this.nightFares.get(position));
                this.waitFare = ((String) this.waitFares.get(position));
                this.rideFare = ((String) this.rideFares.get(position));
                String outstationTariff = (String) this.startFares
                        .get(position);
                String batta = (String) this.driverBattas.get(position);
                if (batta.equals("")) {
                    bundle.putDouble("DriverBatta", Double.parseDouble("0.0"));
                } else {
                    bundle.putDouble("DriverBatta", Double.parseDouble(batta));
                }
                bundle.putDouble("RideFare", Double.parseDouble("0.0"));
                bundle.putDouble("OSUpDownFare",
                        Double.parseDouble(outstationTariff));
                bundle.putDouble("OutStationType", 4);
                bundle.putDouble("MinKm", Double.parseDouble(this.minKm));
                bundle.putDouble("StartFare", Double.parseDouble(this.startFare));
                bundle.putDouble("DayAddtFare",
                        Double.parseDouble(this.dayAddtFare));
                bundle.putDouble("NightAddtFare",
                        Double.parseDouble(this.nightAddtFare));
                bundle.putDouble("WaitFare", Double.parseDouble(this.waitFare));
                bundle.putDouble("RideFare", Double.parseDouble(this.rideFare));
                break;
        }

        // CouponFare is added after the switch, for every tariff id.
        bundle.putDouble("CouponFare", couponFare);
        this.activity.openUserLocationScreen(bundle);
    }

    /**
     * Sends the driver's acceptance of the booking at position. It builds a timestamp and an
     * escaped pickup text, puts them into the accept URL with the driver, device and fare-type
     * details, and runs AcceptTripTask with the bundle, position and package flag.
     */
    public void acceptRequest(Bundle bundle, int position) {
        this.currentDate = TimeFormatter.currentDate();
        this.currentTime = TimeFormatter.currentTime();
        // currentTime must read like "02:30 PM" in English. That text parses to 14:30,
        // java.sql.Time prints it as "14:30:00", and the colons become "$", giving the current
        // date text followed by " 14$30$00".
        try {
            SimpleDateFormat df = new SimpleDateFormat("hh:mm a",
                    Locale.ENGLISH);
            Date dt = df.parse(this.currentTime);
            Time toTime = new Time(df.parse(df.format(dt)).getTime());
            this.tripTimestamp = (this.currentDate + " " + toTime.toString()
                    .replace(":", "$"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Parsing and printing again gives a canonical decimal, e.g. "13" becomes "13.0".
        Double fromLat = Double.parseDouble((String) this.fromLats.get(position));
        Double fromLng = Double.parseDouble((String) this.fromLngs.get(position));

        String dataFromLat = String.valueOf(fromLat);
        String dataFromLng = String.valueOf(fromLng);

        String strTarif = (String) this.tariffIds.get(position);
        // The package flag is "1" only for tariff text exactly "2", and "0" for every other
        // tariff.
        String packageFlag = "0";
        if (strTarif.equals("2")) {
            packageFlag = "1";
        }

        String bookingId = (String) this.bookingIds.get(position);
        // The text "null" fills two of the URL's arguments.
        String str = "null";
        // Escaping maps "/" to "~", "?" to a space, "&" to "$" and ":" to "$$", e.g. "A/B: C&D?"
        // becomes "A~B$$ C$D ".
        String fromLoc = ((String) this.fromLocs.get(position)).replace("/",
                "~").replace("?", " ").replace("&", "$").replace(":", "$$");
        // Spaces anywhere in the finished URL, including those that came from "?", become %20.
        String acceptRequestUrl = RouteUrlBuilder.buildAcceptUrl(bookingId,
                deviceImei, str, str, dataFromLat, dataFromLng,
                this.tripTimestamp, strTarif, fromLoc, driverOid,
                driverMobileNo, vehicleNo, driverName, userOid, companyId, tokenId, packageFlag).replace(" ",
                "%20");
        new AcceptTripTask(this.activity, this, bundle, position, packageFlag).execute(new String[]{acceptRequestUrl});
    }

    /**
     * The driverOid parameter, not the field, goes into the reject URL; the task also receives the
     * list view and the ringtone field, which may be null.
     */
    public void cancelBooking(String bookingOID, String driverOid,
                              String reason) {
        String rejectBookingUrl = RouteUrlBuilder.buildRejectUrl(bookingOID,
                driverOid, reason, userOid, tokenId);
        new RejectBookingTask(activity, listView, ringtone).execute(new String[]{rejectBookingUrl});
    }

    /**
     * Turns the IsShowList flag back on and reloads the bookings through the activity.
     */
    public void showRequests() {
        this.loginEditor.putBoolean("IsShowList", true);
        this.loginEditor.commit();
        this.activity.fetchCustomerList();
        // A failed accept left the poll cancelled; it starts again as after a reject.
        this.activity.handler.postDelayed(this.activity.refreshTask, 5000);
    }
}
