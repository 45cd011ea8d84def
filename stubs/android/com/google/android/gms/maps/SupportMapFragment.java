/*
 * Stand-in for the Google Maps Android API's SupportMapFragment, written for this project; not the
 * real library. Its view is a plain coloured area; the map itself is a GoogleMap that keeps what
 * it is given.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private static final int MAP_BACKGROUND = Color.rgb(0xE8, 0xE6, 0xDC);

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(MAP_BACKGROUND);
		return view;
	}

	/**
	 * The one map of this fragment.
	 */
	public GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}
}
