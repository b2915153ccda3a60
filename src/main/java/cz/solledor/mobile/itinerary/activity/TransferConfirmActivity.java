/*
 * Shows the transfer confirmation layout, titled with the spare-part transfer string, on a plain
 * Activity instead of BaseActivity.
 */
package cz.solledor.mobile.itinerary.activity;

import android.app.Activity;
import android.os.Bundle;

import cz.solledor.mobile.itinerary.R;

public class TransferConfirmActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_confirm);
        setTitle(R.string.spare_part_menu_transfer);
    }
}
