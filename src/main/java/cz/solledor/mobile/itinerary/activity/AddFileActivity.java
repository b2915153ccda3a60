package cz.solledor.mobile.itinerary.activity;

import android.os.Bundle;

import androidx.recyclerview.R;

public class AddFileActivity extends BaseActivity
{

    /**
     * Layout and title come from the imported androidx.recyclerview.R resource class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load layout
        setContentView(R.layout.activity_add_file);

        setTitle(R.string.activity_add_file);

    }

}
