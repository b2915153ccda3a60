/*
 * Shows the transfer screen by loading its layout after the shared BaseActivity setup.
 */
package cz.solledor.mobile.itinerary.activity;

import android.os.Bundle;

import cz.solledor.mobile.itinerary.R;

public class TransferActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
    }
}
