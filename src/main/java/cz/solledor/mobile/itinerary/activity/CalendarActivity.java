package cz.solledor.mobile.itinerary.activity;

import android.os.Bundle;

import cz.solledor.mobile.itinerary.R;

public class CalendarActivity extends BaseActivity {
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // load layout
        setContentView(R.layout.activity_calendar);

        // An empty title leaves the action bar without a label.
        setTitle("");

    }

}
