/*
 * Asks the user to confirm the end of a trip and, on yes, closes the trip out. setTripData
 * supplies the trip details and the login and tariff prefs; after a restore, onCreate supplies
 * them from the state written by onSaveInstanceState. onActivityCreated wires the buttons. onClick
 * then stops the three distance services, reads the final figures from the tariff prefs, records
 * the trip through BookingService, clears the customer prefs, and hands the formatted values to
 * TripEndDialog before dismissing itself.
 */
package com.braravel.ambameter.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.braravel.ambameter.R;
import com.braravel.ambameter.meter.MeterDistanceCalcService;
import com.braravel.ambameter.osupdown.OSDistanceCalcService;
import com.braravel.ambameter.packages.PackageDistanceCalcService;
import com.braravel.ambameter.support.BookingService;

import java.text.DecimalFormat;

public class TripEndAlertDialogFragment extends DialogFragment implements View.OnClickListener
{
	/**
	 * companyId, organizationId, userOid and tokenId come from the login prefs in setTripData and
	 * are forwarded with the trip record.
	 */
	private String startTime,duration,organizationId,userOid,companyId,tokenId;
	private String totalKm,waitingTime,fareText;
	private int serviceType;
	/**
	 * discount and surcharge keep their setTripData values. dayAdditionalFare and minKm, like
	 * duration, are overwritten from the tariff prefs in onClick.
	 */
	private Double distanceRate,waitRate,manualFare,discount,totalFare,totalRideFare,totalWaitFare,
	surcharge,dayAdditionalFare,minKm;
	private View rootView;
	private long tripId;
	private String pickupLocation,dropLocation,pickupAddress,dropAddress,meterType;
	private Context context;
	private SharedPreferences loginPrefs,tripEndPrefs,customerPrefs,tariffPrefs;
	private SharedPreferences.Editor tripEndEditor,customerEditor;
	private BookingService tripEndRecorder;

	private ImageView yesButton,noButton;

	public TripEndAlertDialogFragment()
	{	

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootView = inflater.inflate(R.layout.trip_end_alert_dialog,container);

		// The window is sized from the popup_width and tripenddialog dimension resources rather
		// than wrapping its content.
		int width=getResources().getDimensionPixelSize(R.dimen.popup_width);
		int height=getResources().getDimensionPixelSize(R.dimen.tripenddialog);
		getDialog().getWindow().setLayout(width, height);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE); 

		return rootView;
	}

	/**
	 * Must be called before the dialog is shown. onClick needs the context, the tripId and the
	 * login and tariff prefs loaded here; a dialog recreated after rotation or a process restore
	 * gets them again in onCreate from the saved state.
	 */
	public void setTripData(Context context, long tripId, String pickupLocation,
			String dropLocation, String startTime, int serviceType,
			double distanceRate, double waitRate, String pickupAddress,
			Double discount, String dropAddress, double surcharge, double dayAdditionalFare , double minKm, String duration) {

		this.context = context;
		this.tripId = tripId;
		this.pickupLocation = pickupLocation;
		this.dropLocation = dropLocation;
		this.startTime = startTime;
		this.serviceType = serviceType;
		this.distanceRate = distanceRate;
		this.waitRate = waitRate;
		this.pickupAddress = pickupAddress;
		this.discount = discount;
		this.dropAddress = dropAddress;
		this.surcharge = surcharge;
		this.dayAdditionalFare = dayAdditionalFare;
		this.minKm = minKm;
		this.duration = duration;
		
		// Both prefs files are opened here so onClick can read the login ids, meter type and
		// tariff totals without another lookup.
		tariffPrefs = context.getSharedPreferences("TariffPref", Context.MODE_PRIVATE);
		loginPrefs = context.getSharedPreferences("LoginPref",Context.MODE_PRIVATE);
		companyId = loginPrefs.getString("CompanyID", "");
		organizationId = loginPrefs.getString("OrganzId", "");
		userOid = loginPrefs.getString("UserOID", "");
		tokenId = loginPrefs.getString("TokenID", "");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// context is null here only when the framework recreated the fragment without setTripData.
		// The saved values are then replayed through setTripData, with the host activity as
		// context.
		if (savedInstanceState != null && context == null) {
			setTripData(getActivity(), savedInstanceState.getLong("tripId"), savedInstanceState.getString("pickupLocation"),
					savedInstanceState.getString("dropLocation"), savedInstanceState.getString("startTime"),
					savedInstanceState.getInt("serviceType"), savedInstanceState.getDouble("distanceRate"),
					savedInstanceState.getDouble("waitRate"), savedInstanceState.getString("pickupAddress"),
					savedInstanceState.getDouble("discount"), savedInstanceState.getString("dropAddress"),
					savedInstanceState.getDouble("surcharge"), savedInstanceState.getDouble("dayAdditionalFare"),
					savedInstanceState.getDouble("minKm"), savedInstanceState.getString("duration"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Each value setTripData received is saved under its own key, matching the keys onCreate
		// reads back.
		outState.putLong("tripId", tripId);
		outState.putString("pickupLocation", pickupLocation);
		outState.putString("dropLocation", dropLocation);
		outState.putString("startTime", startTime);
		outState.putInt("serviceType", serviceType);
		outState.putDouble("distanceRate", distanceRate);
		outState.putDouble("waitRate", waitRate);
		outState.putString("pickupAddress", pickupAddress);
		outState.putDouble("discount", discount);
		outState.putString("dropAddress", dropAddress);
		outState.putDouble("surcharge", surcharge);
		outState.putDouble("dayAdditionalFare", dayAdditionalFare);
		outState.putDouble("minKm", minKm);
		outState.putString("duration", duration);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		noButton = (ImageView)rootView.findViewById(R.id.tv_no);
		yesButton = (ImageView)rootView.findViewById(R.id.tv_yes);
		
		// The BookingService and the customer prefs are prepared here; only the yes branch uses
		// them.
		tripEndRecorder = new BookingService();		
		customerPrefs = getActivity().getSharedPreferences("CustomerDetailsPref", Context.MODE_PRIVATE);
		customerEditor = customerPrefs.edit();

		noButton.setOnClickListener(this);
		yesButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.tv_no:
			// No only closes the dialog: the services keep running and nothing is saved.
			getDialog().dismiss();
			break;

		case R.id.tv_yes:

			// All three distance services are stopped whichever one is running; stopping a service
			// that is not running has no effect.
			Intent stopMeterIntent = new Intent(context,MeterDistanceCalcService.class);
			context.stopService(stopMeterIntent);
			Intent stopPackageIntent = new Intent(context,PackageDistanceCalcService.class);
			context.stopService(stopPackageIntent);
			Intent stopOutstationIntent = new Intent(context,OSDistanceCalcService.class);
			context.stopService(stopOutstationIntent);

			/** Creating the instance of DecimalFormat for displaying the amount with one decimal place**/ 
			DecimalFormat df  = new DecimalFormat("0.0");

			// meterType is read fresh from the login prefs on each press.
			meterType = loginPrefs.getString("Metertype", "");
			// Fare totals are stored in the tariff prefs as raw double bits in a long, so
			// Double.longBitsToDouble restores them. A missing key gives bits 0, which reads as
			// 0.0.
			manualFare = Double.longBitsToDouble(tariffPrefs.getLong("manually", 0));
			// This duration replaces the one passed to setTripData and defaults to 00:00.
			duration = tariffPrefs.getString("Duration", "00:00");
			waitingTime = tariffPrefs.getString("WaitingTime", "00:00");
			totalWaitFare = Double.longBitsToDouble(tariffPrefs.getLong("TotalWaitFare", 0));
			totalKm = tariffPrefs.getString("TotalKmStr", "0.0");
			totalFare = Double.longBitsToDouble(tariffPrefs.getLong("TotalFare", 0));
			totalRideFare = Double.longBitsToDouble(tariffPrefs.getLong("TotalRideFareStr", 0));
			dayAdditionalFare = Double.longBitsToDouble(tariffPrefs.getLong("DayAddtFare", 0));
			minKm = Double.longBitsToDouble(tariffPrefs.getLong("MinKm", 0));

			// Meter type "A" shows the computed totalFare and "M" shows the manual fare. For any
			// other value, fareText is left as it was.
			if(meterType.equals("A"))
			{
				fareText=df.format(totalFare);
			}
			else if(meterType.equals("M"))
			{
				fareText=new DecimalFormat("0.0").format(manualFare);
			}
			// Each figure is formatted to one decimal place, e.g. 12.46 becomes "12.5".
			String discountVal=new DecimalFormat("0.0").format(discount);
			String totalWaitVal=new DecimalFormat("0.0").format(totalWaitFare);
			String totalRideVal=new DecimalFormat("0.0").format(totalRideFare);
			String surchargeVal=new DecimalFormat("0.0").format(surcharge);
			String dayAdditionalFareVal=new DecimalFormat("0.0").format(dayAdditionalFare);
			String minKmVal=new DecimalFormat("0.0").format(minKm);

			String tid="TripID - "+tripId;
			String kms="Kms - "+totalKm;
			String Fare="Fare - RS"+fareText;

			// Saves a one-line summary such as "TripID - 42, Kms - 12.5, Fare - RS250.0" under
			// tripEndVal. This fare is before discount and surcharge.
			tripEndPrefs = getActivity().getSharedPreferences("TripEndDetails", Context.MODE_PRIVATE);
			tripEndEditor = tripEndPrefs.edit();
			tripEndEditor.putString("tripEndVal", tid+", "+kms+", "+Fare);
			tripEndEditor.commit();
			// The part left after the wait and ride fares comes from the unadjusted total, e.g.
			// 250 - (30 + 200) = 20.0. It must be worked out before the discount and surcharge
			// steps below.
			Double waitingFare = totalFare -(totalWaitFare+totalRideFare);
			String waitingFareVal=new DecimalFormat("0.0").format(waitingFare);

			// Continuing the example with discount 10 and surcharge 5, totalFare becomes 250 - 10
			// + 5 = 245.0, which fareVal shows for meter type A.
			totalFare=totalFare-discount;
			totalFare=totalFare+surcharge;

			// fareVal stays null when the meter type is neither A nor M.
			String fareVal = null;
			if(meterType.equals("A"))
			{
				fareVal=new DecimalFormat("0.0").format(totalFare);
			}
			else if(meterType.equals("M"))
			{
				// A manual fare is reported as entered, without discount or surcharge.
				fareVal=new DecimalFormat("0.0").format(manualFare);
			}

			/**Recording the trip end details*/
			tripEndRecorder.saveTripDetails(context,tripId, pickupLocation, dropLocation, startTime, serviceType, duration, totalKm, 
					fareVal, distanceRate, waitRate, pickupAddress, waitingTime, waitingFareVal, totalWaitFare, discount, companyId,totalRideVal,userOid,tokenId,organizationId, surcharge);

			//Clean up the customer data from shared preferences
			customerEditor.clear();
			// Customer details are cleared only after the trip has been passed to the recorder.
			customerEditor.commit();

			/** Show the Trip end dialog **/
			FragmentManager fm = getActivity().getSupportFragmentManager();

			TripEndDialog tripEndDialogFragment = new TripEndDialog();

			// Non-cancelable, so back presses and outside touches do not close the summary dialog.
			tripEndDialogFragment.setCancelable(false);
			/** Passing the trip end values into the Trip end dialog**/
			tripEndDialogFragment.setTripData(totalKm, waitingTime, waitingFareVal,fareVal,discountVal,pickupAddress,totalWaitVal,dropAddress,totalRideVal,surchargeVal,dayAdditionalFareVal,minKmVal,duration);
			tripEndDialogFragment.setCancelable(false);
			// The summary is shown through the host activity's manager before this confirmation
			// dialog dismisses itself.
			tripEndDialogFragment.show(fm, "TripEndDialog");

			getDialog().dismiss();
			break;

		default:
			break;
		}
	}

}
