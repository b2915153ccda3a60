package cz.solledor.mobile.itinerary.activity;

import android.os.Bundle;

import cz.solledor.mobile.itinerary.R;

/**
 * Hosts StreetViewFragment, which reads the "streetview" extra of this activity's intent.
 */
public class StreetViewActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load layout
        setContentView(R.layout.activity_streetview);
    }
}
