/*
 * Activity that shows the activity_file layout under the activity_files title; everything else
 * comes from BaseActivity.
 */
package cz.solledor.mobile.itinerary.activity;

import android.os.Bundle;

import cz.solledor.mobile.itinerary.R;

public class FileActivity extends BaseActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // load layout
        setContentView(R.layout.activity_file);

        setTitle(R.string.activity_files);

    }
}
