package com.braravel.ambameter.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;

import com.braravel.ambameter.R;
import com.braravel.ambameter.RegisterActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class invoked date picker dialog for selecting the required date.
 *
 */

public class DatePickerDialogFragment extends DialogFragment implements View.OnClickListener {

	private DatePicker datePicker;
	private TextView okView,targetView;
	private View rootView;
	public Date selectedDate;

	public DatePickerDialogFragment()
	{

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{

		rootView = inflater.inflate(R.layout.date_dialog,container);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE); 

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		datePicker = (DatePicker)view.findViewById(R.id.dp_trip_date);
		okView = (TextView)view.findViewById(R.id.tv_ok);
		okView.setOnClickListener(this);
		
	}

	private int year, month, dayOfMonth;
	private String dateText;
	
	/** Set the textview as a parent in order to set the selected text into it **/
	public void setDateTarget( RegisterActivity registerActivity , TextView textView) {
		this.targetView = textView;
	}

	@Override
	public void onClick(View v) 
	{
		dayOfMonth = datePicker.getDayOfMonth();
		// DatePicker months are zero-based, so March comes back as 2 and is stored as 3.
		month = datePicker.getMonth() + 1;
		year = datePicker.getYear();
		
		// Parts are not zero-padded, so day 5, month 3 gives "5-3-<year>". With '-' between
		// fields, dd-MM-yyyy still parses single digits.
		dateText = dayOfMonth+"-"+month+"-"+year;
		
		/** Date converting into date format **/
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
		try
		{
			selectedDate = sdf.parse(dateText);
			
			/** Set the selected date as a text in the parent textView **/
			targetView.setText(dateText);
			
			/** Dismiss the date picker dialog **/
			getDialog().dismiss();
		}
		catch(Exception e)
		{
			getDialog().dismiss();
			e.printStackTrace();
		}
	}

}
