/*
 * Toggles HomeActivity between the Google map fragment and the osmdroid MapView as the radio
 * selection changes. radioButton1 hides the fragment, then shows and configures the OSM view and
 * stores its controller. radioButton2 hides the OSM view and shows the fragment. Each change looks
 * the views up again and writes them into activity fields, so those fields always reflect the last
 * toggle.
 */
package com.braravel.ambameter;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.maps.SupportMapFragment;

import org.osmdroid.views.MapView;

/**
 * Handles radio button map provider toggle (Google vs OpenStreetMap)
 */
class MapModeChangeListener implements RadioGroup.OnCheckedChangeListener {

    final HomeActivity activity;

    MapModeChangeListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // selectedRadio and the two button fields are refreshed on each change, though the switch
        // below branches on the checkedId argument.
        activity.checkedRadioID = activity.radioGroup.getCheckedRadioButtonId();
        activity.selectedRadio = (RadioButton) activity.findViewById(activity.checkedRadioID);

        activity.radioButtonOne = (RadioButton) activity.findViewById(R.id.radioButton1);
        activity.radioButtonTwo = (RadioButton) activity.findViewById(R.id.radioButton2);

        switch (checkedId) {
            case R.id.radioButton1:
                activity.mapFragment = (SupportMapFragment) activity.getSupportFragmentManager()
                        .findFragmentById(R.id.google_map);
                // getMap is called in both branches, so googleMap is set whichever provider is
                // chosen.
                activity.googleMap = activity.mapFragment.getMap();
                activity.mapFragment.getView().setVisibility(View.GONE);

                activity.osmMap = (MapView) activity.findViewById(R.id.osm_map);
                activity.osmMap.setVisibility(View.VISIBLE);
                activity.osmMap.setBuiltInZoomControls(true);
                activity.osmMap.setMultiTouchControls(true);
                // setUseDataConnection(false) keeps the OSM view from downloading tiles, so only
                // tiles already available locally are drawn.
                activity.osmMap.setUseDataConnection(false);
                activity.osmMap.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);

                activity.osmController = (org.osmdroid.views.MapController) activity.osmMap.getController();

                break;

            case R.id.radioButton2:
                activity.osmMap = (MapView) activity.findViewById(R.id.osm_map);
                activity.osmMap.setVisibility(View.GONE);

                activity.mapFragment = (SupportMapFragment) activity.getSupportFragmentManager()
                        .findFragmentById(R.id.google_map);
                activity.googleMap = activity.mapFragment.getMap();

                activity.mapFragment.getView().setVisibility(View.VISIBLE);

                break;

            // Any other checked id leaves both maps as they are.
            default:
                break;
        }
    }
}
