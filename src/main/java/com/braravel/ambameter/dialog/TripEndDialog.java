/*
 * Shows the end-of-trip summary in a fixed-size dialog: distance, wait time, duration, the
 * separate fare parts, a computed total and the current date and time. When the OK image is
 * tapped, it returns to HomeActivity. The thirteen trip strings arrive through setTripData or the
 * saved state and are held in fields that onViewCreated reads. onCreateView only chooses and sizes
 * the layout. Fare parts are kept as strings and parsed with Double.parseDouble wherever a sum or
 * difference is needed, so every value used in a meter type "A" branch must be a parseable number.
 */
package com.braravel.ambameter.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.R;
import com.braravel.ambameter.support.TimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Trip summary dialog. Call setTripData before the view is created, because onViewCreated parses
 * those strings and a null one throws there; a dialog recreated after rotation or a process
 * restore gets them again in onCreate from the saved state. The "Metertype" login preference
 * ("A" or "M") and the stored tariff code decide the layout and which fare rows appear.
 */
public class TripEndDialog extends DialogFragment implements
    View.OnClickListener {

  private String ratePerKm;
  private String duration;
  private String date;
  private String bookingId;
  private String waitStatus;
  private String waitTime;
  /**
   * Starts at "0.0" so the total still parses when no extra distance is charged; a branch
   * overwrites it only when it computes an extra.
   */
  private String extraFare = "0.0";
  private String manuallyValue;
  private String manualFare;
  private String meterType;
  private String waitFare;
  private String time;
  private String fare;
  private String distance;
  private String kmTravelled;
  private String fare3;
  private String rideFare;
  private String baseKm;
  private String couponFare;
  private TextView durationView;
  private TextView distanceView;
  private TextView fare2View;
  private TextView fareView;
  private TextView couponFareView;
  private TextView finalFareView;
  private TextView extraFareView;
  private TextView manualFareView;
  /**
   * Read from an int preference and compared against the int codes set in onViewCreated. Code 1
   * picks the meter header, 2 the package header, and 3 or 4 the tr_header_os_up_down header. Any
   * other code falls back to the tariff 1 display.
   */
  private long tariff;
  private String totalFareStr;
  private SharedPreferences.Editor prefEdit;
  private int tariffOneCode;
  private int tariffTwoCode;
  private int tariffThreeCode;
  private int tariffFourCode;
  private TextView waitFareView;
  private TextView totalFareView;
  private SharedPreferences tarrifPrefs;
  private View rootView;
  private SharedPreferences loginPrefs;
  private SharedPreferences tripInfoPrefs;
  private SimpleDateFormat timeFormat;
  private SimpleDateFormat dateFormat;
  private TextView minKmView;
  private ImageView okButton;
  private TextView waitTimeView;
  private TableRow meterHeaderRow;
  private TableRow packageHeaderRow;
  private TableRow osHeaderRow;
  private TextView minKm2View;
  private TextView minKm3View;
  private TextView fare3View;
  private TextView extraTitle1;
  private TextView extraTitle2;
  private TextView rideFareView;
  /**
   * Holds the last computed sum as Double.toString text; only the meter type "A" branches set it,
   * so it stays null for "M".
   */
  String totalFare;

  private TextView bookingIdView;
  private TextView dateView;
  private TextView timeView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A non-null distance means setTripData already ran on this instance, so the saved copy is
    // used only when the framework rebuilt the fragment without it. The argument order here must
    // match setTripData's parameter list.
    if (savedInstanceState != null && distance == null) {
      setTripData(savedInstanceState.getString("distance"), savedInstanceState.getString("waitTime"),
          savedInstanceState.getString("fare"), savedInstanceState.getString("manualFare"),
          savedInstanceState.getString("couponFare"), savedInstanceState.getString("bookingId"),
          savedInstanceState.getString("waitFare"), savedInstanceState.getString("waitStatus"),
          savedInstanceState.getString("rideFare"), savedInstanceState.getString("fare3"),
          savedInstanceState.getString("ratePerKm"), savedInstanceState.getString("kmTravelled"),
          savedInstanceState.getString("duration"));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These keys match the ones read back in onCreate, so a new trip field needs both a put here
    // and a get there or it is lost on recreation. extraFare and totalFare are not saved because
    // onViewCreated derives them again.
    outState.putString("distance", distance);
    outState.putString("waitTime", waitTime);
    outState.putString("fare", fare);
    outState.putString("manualFare", manualFare);
    outState.putString("couponFare", couponFare);
    outState.putString("bookingId", bookingId);
    outState.putString("waitFare", waitFare);
    outState.putString("waitStatus", waitStatus);
    outState.putString("rideFare", rideFare);
    outState.putString("fare3", fare3);
    outState.putString("ratePerKm", ratePerKm);
    outState.putString("kmTravelled", kmTravelled);
    outState.putString("duration", duration);
  }

  /**
   * On Create view
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The preferences are opened here because the layout choice needs the meter type before
    // anything is inflated.
    tarrifPrefs = getActivity().getSharedPreferences("TariffPref",
        Context.MODE_PRIVATE);
    prefEdit = tarrifPrefs.edit();
    loginPrefs = getActivity().getSharedPreferences("LoginPref",
        Context.MODE_PRIVATE);

    // SharedPreferences has no double type, so the value is stored as its raw long bits and
    // converted back here before being turned into text.
    manuallyValue = String.valueOf(Double.longBitsToDouble(tarrifPrefs.getLong("manually", 0)));
    meterType = loginPrefs.getString("Metertype", "");
    meterType = loginPrefs.getString("Metertype", "");

    // The meter type picks between the two dialog layouts, and onViewCreated looks up the same
    // view ids in whichever one is inflated.
    if (meterType.equals("A")) {
      // Inflating with a null parent drops the root's layout params, so the window size set below
      // decides how large the dialog is.
      rootView = inflater.inflate(R.layout.trip_end_dialog, null);
    } else if (meterType.equals("M")) {

      rootView = inflater.inflate(R.layout.trip_end_dialog1, null);
    }

    // Both sizes come from dimension resources already converted to pixels, and setLayout applies
    // them straight to the dialog window.
    int width = getResources().getDimensionPixelSize(R.dimen.trip_width);
    int height = getResources().getDimensionPixelSize(R.dimen.trip_height);
    getDialog().getWindow().setLayout(width, height);
    // A window feature only takes effect before the dialog's content is set, which DialogFragment
    // does after onCreateView returns.
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

    return rootView;
  }

  /**
   * ON View Created
   */

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    tarrifPrefs = getActivity().getSharedPreferences("TariffPref",
        Context.MODE_PRIVATE);
    tripInfoPrefs = getActivity().getSharedPreferences("tripInfo",
        Context.MODE_PRIVATE);
    loginPrefs = getActivity().getSharedPreferences("LoginPref",
        Context.MODE_PRIVATE);
    manuallyValue = String.valueOf(Double.longBitsToDouble(tarrifPrefs.getLong("manually", 0)));
    meterType = loginPrefs.getString("Metertype", "");
    prefEdit = tarrifPrefs.edit();
    bookingIdView = (TextView) view.findViewById(R.id.tv_bookingID);
    distanceView = (TextView) view.findViewById(R.id.tv_distance);
    fareView = (TextView) view.findViewById(R.id.tv_fare);
    fare2View = (TextView) view.findViewById(R.id.tv_fare2);
    fare3View = (TextView) view.findViewById(R.id.tv_fare3);
    rideFareView = (TextView) view.findViewById(R.id.tv_ridefare);
    minKmView = (TextView) view.findViewById(R.id.tv_min_km);
    minKm2View = (TextView) view.findViewById(R.id.tv_min_km2);
    minKm3View = (TextView) view.findViewById(R.id.tv_min_km3);
    extraFareView = (TextView) view.findViewById(R.id.tv_extra_fare);
    durationView = (TextView) view.findViewById(R.id.tv_duration_time);
    extraTitle1 = (TextView) view.findViewById(R.id.extratitle1);
    extraTitle2 = (TextView) view.findViewById(R.id.extratitle2);
    waitFareView = (TextView) view.findViewById(R.id.tv_waitFare);
    totalFareView = (TextView) view.findViewById(R.id.tv_total_fare);
    couponFareView = (TextView) view.findViewById(R.id.tv_coupon_fare);
    finalFareView = (TextView) view.findViewById(R.id.tv_final_fare);
    manualFareView = (TextView) view.findViewById(R.id.tv_manually_fare);
    okButton = (ImageView) view.findViewById(R.id.tv_ok);
    waitTimeView = (TextView) view.findViewById(R.id.tv_wait_time);
    dateView = (TextView) view.findViewById(R.id.tv_date);
    timeView = (TextView) view.findViewById(R.id.tv_time);
    meterHeaderRow = (TableRow) view.findViewById(R.id.tr_header_meter);
    packageHeaderRow = (TableRow) view.findViewById(R.id.tr_header_package);
    osHeaderRow = (TableRow) view.findViewById(R.id.tr_header_os_up_down);

    // Both values come from the tripInfo preferences. baseKm defaults to "0" and is used only by
    // tariff 2. A missing tariff reads as 0, which matches no code and so takes the final else
    // branch.
    baseKm = tripInfoPrefs.getString("baseKMstr", "0");
    Log.d("baseKmStr", baseKm);
    tariff = tripInfoPrefs.getInt("tariff", 0);
    Log.d("tariff", String.valueOf(tariff));
    totalFareStr = tarrifPrefs.getString("TotalFareStr", "0.0");

    tariffOneCode = 1;
    tariffTwoCode = 2;
    tariffThreeCode = 3;
    tariffFourCode = 4;

    // For meter type "A" the wait fare row starts hidden, and each branch shows it again only when
    // waitStatus is "1".
    if (meterType.equals("A")) {
      waitFareView.setVisibility(View.GONE);
    }
    // In tariff 1, meter type "A" shows the meter header row, and any distance beyond kmTravelled
    // is charged at ratePerKm.
    if (tariff == tariffOneCode) {
      bookingIdView.setText(bookingId);

      if (meterType.equals("A")) {
        meterHeaderRow.setVisibility(View.VISIBLE);
        packageHeaderRow.setVisibility(View.GONE);
        osHeaderRow.setVisibility(View.GONE);
        extraTitle1.setVisibility(View.VISIBLE);
        extraTitle2.setVisibility(View.GONE);
        distanceView.setText(distance + " Km");
        // Extra fare is charged only for distance past kmTravelled. For example, distance 12.5,
        // kmTravelled 10 and ratePerKm 8 give (12.5 - 10) * 8 = 20, shown as "20.0". Otherwise
        // extraFare keeps its current value, which is "0.0" unless an earlier run set it.
        if (Double.parseDouble(kmTravelled) < Double.parseDouble(distance)) {
          double fareExtra = ((Double.parseDouble(distance) - Double
              .parseDouble(kmTravelled)) * Double.parseDouble(ratePerKm));
          extraFare = "" + String.format(Locale.ENGLISH, "%.1f", (fareExtra));
          extraFareView.setText(extraFare + " "
              + getString(R.string.amountFormat));
        }
        extraFareView.setText(extraFare + " "
            + getString(R.string.amountFormat));
        minKmView.setText(kmTravelled + " " + getString(R.string.KiloMeter));
        waitTimeView.setText(waitTime + "");
        durationView.setText(duration + "");
        fareView.setText(fare + " " + getString(R.string.amountFormat));
        rideFareView.setText(rideFare + " " + getString(R.string.amountFormat));
        couponFareView.setText(couponFare + " "
            + getString(R.string.amountFormat));

      }
      if (meterType.equals("A")) {
        // The total is fare + extraFare + rideFare + waitFare - couponFare, turned into text by
        // Double.toString with no rounding. For example, 100 + 20.0 + 0 + 5 - 10 gives "115.0". A
        // null or non-numeric part throws here.
        totalFare = Double.valueOf((Double.parseDouble(fare)
            + Double.parseDouble(extraFare) + Double.parseDouble(rideFare)
            + Double.parseDouble(waitFare) - Double.parseDouble(couponFare)))
            + "";
        totalFareView.setText(totalFare + " "
            + getString(R.string.amountFormat));

      }

      // Meter type "M" shows only the manual fare and never parses the other amounts; meter type
      // "A" shows the computed total in the final fare row.
      if (meterType.equals("M")) {
        manualFareView.setText(getString(R.string.amountFormat) + " "
            + manualFare);
      } else if (meterType.equals("A")) {
        finalFareView.setText(getString(R.string.amountFormat) + " "
            + totalFare);
      }
      if (meterType.equals("A")) {
        // For meter type "A", waitStatus must be non-null, since equals is called on it.
        if (waitStatus.equals("1")) {

          waitFareView.setVisibility(View.VISIBLE);
          waitFareView.setText(waitFare + " "
              + getString(R.string.amountFormat));
        }
      }
      if (meterType.equals("A")) {
        if (waitStatus.equals("3")) {

        }
      }
      if (meterType.equals("A")) {
        if (waitStatus.equals("4")) {

        }
      }

    } else if (tariff == tariffTwoCode) {
      // Tariff 2 switches to the package header before the meter type is checked, so these rows
      // change for both meter types.
      meterHeaderRow.setVisibility(View.GONE);
      packageHeaderRow.setVisibility(View.VISIBLE);
      osHeaderRow.setVisibility(View.GONE);
      extraTitle1.setVisibility(View.VISIBLE);
      extraTitle2.setVisibility(View.GONE);
      bookingIdView.setText(bookingId);

      if (meterType.equals("A")) {
        // Here baseKm is compared with distance. When distance already exceeds baseKm, kmTravelled
        // becomes "0" and the extra fare "0.0". Otherwise the shortfall is charged: baseKm 40,
        // distance 30 and ratePerKm 10 give kmTravelled "10.0" and extraFare "100.0".
        if (Double.parseDouble(baseKm) < Double.parseDouble(distance)) {
          kmTravelled = "0";
          extraFare = ""
              + String.format(Locale.ENGLISH, "%.1f", (0.0));
          extraFareView.setText(extraFare + " "
              + getString(R.string.amountFormat));
        } else {
          double doubleKmTravelled = (Double.parseDouble(baseKm) -
              Double.parseDouble(distance));
          double fareExtra =
              (Double.parseDouble(ratePerKm) * doubleKmTravelled);
          kmTravelled = ""
              + String.format(Locale.ENGLISH, "%.1f", (doubleKmTravelled));
          extraFare = ""
              + String.format(Locale.ENGLISH, "%.1f", (fareExtra));
          extraFareView.setText(extraFare + " "
              + getString(R.string.amountFormat));
        }
        // In this branch the distance cell shows the recomputed kmTravelled and minKm2View shows
        // distance, the reverse of the tariff 1 cells.
        distanceView.setText(kmTravelled + " " + getString(R.string.KiloMeter));
        extraFareView.setText(extraFare + " "
            + getString(R.string.amountFormat));
        minKm2View.setText(distance + " " + getString(R.string.KiloMeter));
        waitTimeView.setText(waitTime + "");
        durationView.setText(duration + "");
        // Tariff 2 writes the base fare to fare2View rather than fareView.
        fare2View.setText(fare + " " + getString(R.string.amountFormat));
        rideFareView.setText(rideFare + " " + getString(R.string.amountFormat));
        couponFareView.setText(couponFare + " "
            + getString(R.string.amountFormat));

      }
      if (meterType.equals("A")) {
        // This is the same sum as tariff 1, but extraFare now comes from the baseKm comparison
        // above.
        totalFare = Double.valueOf((Double.parseDouble(fare)
            + Double.parseDouble(extraFare) + Double.parseDouble(rideFare)
            + Double.parseDouble(waitFare) - Double.parseDouble(couponFare)))
            + "";
        totalFareView.setText(totalFare + " "
            + getString(R.string.amountFormat));

      }

      if (meterType.equals("M")) {
        manualFareView.setText(getString(R.string.amountFormat) + " "
            + manualFare);
      } else if (meterType.equals("A")) {
        finalFareView.setText(getString(R.string.amountFormat) + " "
            + totalFare);
      }

      if (meterType.equals("A")) {
        if (waitStatus.equals("1")) {

          waitFareView.setVisibility(View.VISIBLE);
          waitFareView.setText(waitFare + " "
              + getString(R.string.amountFormat));
        }
      }
      if (meterType.equals("A")) {
        if (waitStatus.equals("3")) {

        }
      }
      if (meterType.equals("A")) {
        if (waitStatus.equals("4")) {

        }
      }
    } else if (tariff == tariffThreeCode || tariff == tariffFourCode) {
      // Tariffs 3 and 4 share one display: the tr_header_os_up_down row and the second extra title
      // are shown in place of the others.
      meterHeaderRow.setVisibility(View.GONE);
      packageHeaderRow.setVisibility(View.GONE);
      osHeaderRow.setVisibility(View.VISIBLE);
      extraTitle1.setVisibility(View.GONE);
      extraTitle2.setVisibility(View.VISIBLE);
      bookingIdView.setText(bookingId);

      if (meterType.equals("A")) {

        distanceView.setText(distance + " Km");
        // The extra fare is worked out as in tariff 1, but the total below adds fare3 instead of
        // extraFare.
        if (Double.parseDouble(kmTravelled) < Double.parseDouble(distance)) {
          double fareExtra = ((Double.parseDouble(distance) - Double
              .parseDouble(kmTravelled)) * Double.parseDouble(ratePerKm));
          extraFare = "" + String.format(Locale.ENGLISH, "%.1f", (fareExtra));
          extraFareView.setText(extraFare + " "
              + getString(R.string.amountFormat));
        }
        extraFareView.setText(fare + " " + getString(R.string.amountFormat));
        minKm3View.setText(kmTravelled + " " + getString(R.string.KiloMeter));
        waitTimeView.setText(waitTime + "");
        durationView.setText(duration + "");
        // fare3 gets its own cell and takes the place of extraFare in the total.
        fare3View.setText(fare3 + " " + getString(R.string.amountFormat));
        rideFareView.setText(rideFare + " " + getString(R.string.amountFormat));
        couponFareView.setText(couponFare + " "
            + getString(R.string.amountFormat));

      }
      if (meterType.equals("A")) {
        // The total is fare + fare3 + rideFare + waitFare - couponFare. For example, 200 + 50 + 0
        // + 0 - 20 gives "230.0".
        totalFare = Double.valueOf((Double.parseDouble(fare)
            + Double.parseDouble(fare3) + Double.parseDouble(rideFare)
            + Double.parseDouble(waitFare) - Double.parseDouble(couponFare)))
            + "";
        totalFareView.setText(totalFare + " "
            + getString(R.string.amountFormat));

      }

      if (meterType.equals("M")) {
        manualFareView.setText(getString(R.string.amountFormat) + " "
            + manualFare);
      } else if (meterType.equals("A")) {
        finalFareView.setText(getString(R.string.amountFormat) + " "
            + totalFare);
      }
      if (meterType.equals("A")) {
        if (waitStatus.equals("1")) {

          waitFareView.setVisibility(View.VISIBLE);
          waitFareView.setText(waitFare + " "
              + getString(R.string.amountFormat));
        }
      }
      if (meterType.equals("A")) {
        if (waitStatus.equals("3")) {

        }
      }
      if (meterType.equals("A")) {
        if (waitStatus.equals("4")) {

        }
      }
    } else {
      // Any other tariff code, including the default 0, repeats the tariff 1 display and sum.
      bookingIdView.setText(bookingId);

      if (meterType.equals("A")) {
        meterHeaderRow.setVisibility(View.VISIBLE);
        packageHeaderRow.setVisibility(View.GONE);
        osHeaderRow.setVisibility(View.GONE);
        extraTitle1.setVisibility(View.VISIBLE);
        extraTitle2.setVisibility(View.GONE);
        distanceView.setText(distance + " Km");
        if (Double.parseDouble(kmTravelled) < Double.parseDouble(distance)) {
          double fareExtra = ((Double.parseDouble(distance) - Double
              .parseDouble(kmTravelled)) * Double.parseDouble(ratePerKm));
          extraFare = "" + String.format(Locale.ENGLISH, "%.1f", (fareExtra));
          extraFareView.setText(extraFare + " "
              + getString(R.string.amountFormat));
        }
        extraFareView.setText(extraFare + " "
            + getString(R.string.amountFormat));
        minKmView.setText(kmTravelled + " " + getString(R.string.KiloMeter));
        waitTimeView.setText(waitTime + "");
        durationView.setText(duration + "");
        fareView.setText(fare + " " + getString(R.string.amountFormat));
        rideFareView.setText(rideFare + " " + getString(R.string.amountFormat));
        couponFareView.setText(couponFare + " "
            + getString(R.string.amountFormat));

      }
      if (meterType.equals("A")) {
        totalFare = Double.valueOf((Double.parseDouble(fare)
            + Double.parseDouble(extraFare) + Double.parseDouble(rideFare)
            + Double.parseDouble(waitFare) - Double.parseDouble(couponFare)))
            + "";
        totalFareView.setText(totalFare + " "
            + getString(R.string.amountFormat));

      }

      if (meterType.equals("M")) {
        manualFareView.setText(getString(R.string.amountFormat) + " "
            + manualFare);
      } else if (meterType.equals("A")) {
        finalFareView.setText(getString(R.string.amountFormat) + " "
            + totalFare);
      }
      if (meterType.equals("A")) {
        if (waitStatus.equals("1")) {

          waitFareView.setVisibility(View.VISIBLE);
          waitFareView.setText(waitFare + " "
              + getString(R.string.amountFormat));
        }
      }
      if (meterType.equals("A")) {
        if (waitStatus.equals("3")) {

        }
      }
      if (meterType.equals("A")) {
        if (waitStatus.equals("4")) {

        }
      }

    }
    // The date and time shown are read from the device clock when the view is built, not taken
    // from the trip data, so a recreated dialog shows the time it was recreated.
    Date today = Calendar.getInstance().getTime();
    // Locale.ENGLISH keeps ASCII digits and an English AM/PM marker whatever the device language.
    // "hh" is the 12-hour clock, paired with the "a" marker.
    dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
    timeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH);
    date = dateFormat.format(today);
    time = timeFormat.format(today);

    dateView.setText(date);
    timeView.setText(time);
    // The dialog itself handles the OK tap through onClick below.
    okButton.setOnClickListener(this);

  }

  /**
   * To set data for Trip End Dialog
   */
  public void setTripData(String distance, String waitTime, String fare,
      String manualFare, String couponFare, String transactionId,
      String waitFare, String waitStatus, String rideFare, String fare3,
      String ratePerKm, String kmTravelled, String duration) {
    // distance.toString() throws a NullPointerException when distance is null, so that argument
    // must be set. The other arguments are stored as given and only fail later, when a meter type
    // "A" branch parses or compares them.
    this.distance = distance.toString();
    this.fare = fare;
    this.manualFare = manualFare;
    this.couponFare = couponFare;
    this.waitTime = waitTime;
    // The transaction id becomes the booking id that is shown in the dialog and saved under
    // "bookingId".
    this.bookingId = transactionId;
    this.waitFare = waitFare;
    this.waitStatus = waitStatus;
    this.rideFare = rideFare;
    this.fare3 = fare3;
    this.ratePerKm = ratePerKm;
    this.kmTravelled = kmTravelled;
    this.duration = duration;

  }

  /**
   * On Click of Ok button
   */
  @Override
  public void onClick(View view) {
    Intent home = new Intent(getActivity(), HomeActivity.class);
    // With FLAG_ACTIVITY_CLEAR_TOP, if HomeActivity is already in the task, the activities above
    // it are closed rather than a new copy being stacked on top of them.
    home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Sends TimeFormatter.TOTAL_FARE under "avilEmptyKm", the same extra that HomeClickListener
    // adds.
    home.putExtra("avilEmptyKm", TimeFormatter.TOTAL_FARE);
    startActivity(home);
    // Finishing the host activity as well closes the screen that opened this dialog, so pressing
    // back does not return to it.
    getActivity().finish();
  }

}
