/*
 * Shows one contract on a map. onCreate reads the contract from the activity's intent extra
 * "contract". When the base map fragment reports the map as loaded, onMapLoad centres the map on
 * the contract's coordinates and adds a green marker with the contract as its title and the name
 * as its snippet. onMapLoad reads the field set in onCreate, so the extra must be present.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.os.Bundle;

import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.MarkerOptions;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.Contract;

public class ContractMapFragment extends BaseMapFragment {

    public Contract contract;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        contract = getActivity().getIntent().getParcelableExtra("contract");
    }


    @Override
    public void onMapLoad() {
        LatLng latLng = new LatLng(contract.getLat(), contract.getLng());
        gMapFrag.centerMap(latLng);
        // An anchor of 0.5, 0.5 centres the ball icon on the point instead of placing the icon's
        // bottom edge there.
        gMapFrag.addMarker(new MarkerOptions()
                .position(latLng)
                .title(contract.getContract())
                .snippet(contract.getName())
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_ball_green)));
    }
}
