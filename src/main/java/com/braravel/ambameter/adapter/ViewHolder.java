package com.braravel.ambameter.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Already Booked List View Holder
 * 
 */
class ViewHolder {

	TextView customerNameView, mobileNoView, landmarkView, fromLocView;
	ImageView acceptButton;
	ImageView rejectButton;
	/**
	 * Only the host is set here; the view fields stay null until they are assigned after
	 * construction.
	 */
	final CustomerRequestAdapter host;

	// Constructor to initialize the reference to the booked list adapter
	ViewHolder(CustomerRequestAdapter host) {
		this.host = host;
	}
}
