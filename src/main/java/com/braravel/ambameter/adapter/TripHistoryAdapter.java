/*
 * Shows trip history rows from six parallel lists that share one index, so row n takes the title,
 * duration, date, distance and fare at n from each list. The title list alone sets the row count,
 * so every other list must hold at least as many items. Each row is built fresh in getView, and
 * the view fields keep only the latest row's widgets.
 */
package com.braravel.ambameter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravel.ambameter.R;
import com.braravel.ambameter.dialog.TripHistoryActivity;

import java.util.List;

public class TripHistoryAdapter extends BaseAdapter{
	TripHistoryActivity activity;
	/**
	 * Raw lists; titles and dates are cast to CharSequence when shown, so those two must hold
	 * text.
	 */
	List titles,dates,durations,distances,
	bookingIds, fares;
    TextView titleView,dateView,durationView,distanceView,
    fareView, extraView;
    View divider;
    LinearLayout rowLayout;
	public TripHistoryAdapter(TripHistoryActivity activity, List titles, List fares, List distances, List durations, List bookingIds, List dates) {
		super();
		this.activity = activity;
		this.titles = titles;
		this.fares = fares;
		this.distances = distances;
		this.durations = durations;
		this.bookingIds = bookingIds;
		this.dates = dates;
	}

	
	
	@Override
	public int getCount() {
		// The row count comes from titles only, so a shorter fare or date list fails with an index
		// error at that row.
		return titles.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Every call inflates a new row; convertView is not reused.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		// In case of list it's better to define convertView as ViewHolder next time
		View rowView = inflater.inflate(R.layout.booked_history_adapter, parent, false);
		titleView = (TextView) rowView.findViewById(R.id.text1);
		durationView = (TextView) rowView.findViewById(R.id.text2);
        dateView = (TextView) rowView.findViewById(R.id.text3);
        distanceView = (TextView) rowView.findViewById(R.id.text4);
        fareView = (TextView) rowView.findViewById(R.id.text5);
        divider = rowView.findViewById(R.id.line);
        rowLayout = (LinearLayout) rowView.findViewById(R.id.linear);

            if (titles.size() > 0) {
                titleView.setText((CharSequence) titles.get(position));
                // Example: a duration of 01:30 is shown as "01:30 (hh:mm)", a distance of 12.5 as
                // "12.5 Kms" and a fare of 300 as "RS 300".
                durationView.setText(durations.get(position) + " (hh:mm)");
                dateView.setText((CharSequence) dates.get(position));
                distanceView.setText(distances.get(position) + " Kms");
                fareView.setText("RS " + fares.get(position));
            } else {
                rowLayout.setBackgroundColor(Color.WHITE);
                titleView.setText((CharSequence) titles.get(position));
                titleView.setTextColor(Color.BLACK);

                durationView.setVisibility(View.GONE);
                dateView.setVisibility(View.GONE);
                distanceView.setVisibility(View.GONE);
                fareView.setVisibility(View.GONE);
                extraView.setVisibility(View.GONE);

                divider.setVisibility(View.GONE);
            }
		
		return rowView;
	}



}
