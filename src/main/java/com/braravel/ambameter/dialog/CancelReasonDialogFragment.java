/*
 * Lets the user pick a reason for cancelling a booking and submit it. ReasonCheckedListener stores
 * the preset text in the shared reason field as the radio buttons change. onClick reads that
 * field, or the free-text box for the fifth option, and passes it to the adapter's cancelBooking
 * with the ids from setTripDetails. The no button, and a yes press with an option chosen, post the
 * activity's refresh task after five seconds.
 */
package com.braravel.ambameter.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.braravel.ambameter.HomeActivity;
import com.braravel.ambameter.R;
import com.braravel.ambameter.adapter.CustomerRequestAdapter;

public class CancelReasonDialogFragment extends DialogFragment implements View.OnClickListener 
{

	private View rootView;
	private ImageView yesButton, noButton;
	EditText otherReasonEdit;
	RadioGroup reasonGroup;
	private CustomerRequestAdapter reasonSubmitter;
	/**
	 * reason starts empty. ReasonCheckedListener sets it for the preset options, and onClick
	 * overwrites it with the typed text for the fifth option.
	 */
	String bookingId, driverOid,reason = "";
	HomeActivity homeActivity;

	public CancelReasonDialogFragment()
	{

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{

		rootView = inflater.inflate(R.layout.alert_dialog,container,false);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE); 

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		yesButton = (ImageView)view.findViewById(R.id.tv_yes);
		noButton = (ImageView)view.findViewById(R.id.tv_no);
		otherReasonEdit = (EditText)view.findViewById(R.id.otherEdit);

		reasonGroup = (RadioGroup)view.findViewById(R.id.rad_cancel);

		yesButton.setOnClickListener(this);
		noButton.setOnClickListener(this);
		// The free-text box stays hidden until ReasonCheckedListener sees the fifth option
		// checked.
		otherReasonEdit.setVisibility(View.GONE);

		reasonGroup.setOnCheckedChangeListener(new ReasonCheckedListener(this));

	}

	/**
	 * Must be called before the dialog is used. onClick reads the activity, submitter, booking id and
	 * driver id set here.
	 */
	public void setTripDetails(HomeActivity homeActivity, CustomerRequestAdapter reasonSubmitter, String bookingId, String driverOid)
	{
		this.reasonSubmitter = reasonSubmitter;
		this.bookingId = bookingId;
		this.driverOid = driverOid;
		this.homeActivity = homeActivity;
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()) 
		{
		case R.id.tv_yes:

			int selectId = reasonGroup.getCheckedRadioButtonId();

			// getCheckedRadioButtonId gives -1 when nothing is checked, so that case falls to the
			// toast below.
			if(selectId > 1)
			{
				homeActivity.handler.postDelayed(homeActivity.refreshTask, 5000);
				
				if(selectId == R.id.rad_5)
				{ 
					reason = otherReasonEdit.getText().toString().trim();
					// On an empty entry the dialog stays open with a toast, so the user can type a
					// reason.
					if(!reason.equals(""))
					{
						// Spaces become %20 before sending, so "Driver ill" goes out as
						// "Driver%20ill".
						reason = reason.replace(" ", "%20");
						reasonSubmitter.cancelBooking(bookingId, driverOid, reason);
						getDialog().dismiss();
					}
					else 
					{
						Toast.makeText(homeActivity, "Enter the reason", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					// This uses the preset text that ReasonCheckedListener stored for the checked
					// option.
					reason = reason.replace(" ", "%20");
					reasonSubmitter.cancelBooking(bookingId, driverOid, reason);
					getDialog().dismiss();
				}
			}
			else 
			{
				Toast.makeText(homeActivity, "Choose any one option", Toast.LENGTH_SHORT).show();
			}

			break;

		case R.id.tv_no:
			// Dismissing with no also schedules the refresh task, and nothing is submitted.
			homeActivity.handler.postDelayed(homeActivity.refreshTask, 5000);
			getDialog().dismiss();
			break;

		default:
			break;
		}

	}
}
