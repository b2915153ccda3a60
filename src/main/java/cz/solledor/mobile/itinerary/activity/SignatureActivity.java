/*
 * Shows the signature screen: on creation it sets its layout and title, and leaves all other
 * behavior to BaseActivity.
 */
package cz.solledor.mobile.itinerary.activity;

import android.os.Bundle;

import cz.solledor.mobile.itinerary.R;

public class SignatureActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set layout
        this.setContentView(R.layout.activity_signature);
        // set title
        this.setTitle(R.string.activity_signature);
    }
}
