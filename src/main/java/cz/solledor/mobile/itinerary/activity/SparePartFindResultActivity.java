/*
 * Hosts the spare part search results layout with an empty title; it extends plain Activity, so it
 * gets none of BaseActivity's behavior.
 */
package cz.solledor.mobile.itinerary.activity;

import android.app.Activity;
import android.os.Bundle;

import cz.solledor.mobile.itinerary.R;

public class SparePartFindResultActivity extends Activity {



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set layout
        this.setContentView(R.layout.activity_spare_part_find_result);
        // set title
        this.setTitle("");
    }
}
