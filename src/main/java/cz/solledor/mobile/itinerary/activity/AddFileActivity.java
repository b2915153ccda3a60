package cz.solledor.mobile.itinerary.activity;

import android.os.Bundle;

import cz.solledor.mobile.itinerary.R;

public class AddFileActivity extends BaseActivity
{

    /**
     * Layout and title come from the app's R resource class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load layout
        setContentView(R.layout.activity_add_file);

        setTitle(R.string.activity_add_file);

    }

}
