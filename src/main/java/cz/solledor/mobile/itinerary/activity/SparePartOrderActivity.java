/*
 * Shows the spare part order screen and routes dialog events. For dialogs 18, 19 and 25, button
 * clicks and cancellations first go through BaseActivity's handling and are then forwarded to the
 * SparePartOrderFragment registered under its class name as the tag, which owns those dialogs; all
 * other ids get only the base handling.
 */
package cz.solledor.mobile.itinerary.activity;

import android.app.DialogFragment;
import android.os.Bundle;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.fragment.SparePartOrderFragment;

public class SparePartOrderActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set layout
        this.setContentView(R.layout.activity_spare_part_order);
        // set title
        this.setTitle(R.string.activity_spare_part_order);
    }

    @Override
    public void dialogOnBtnClickListener(int dialogId, DialogFragment fragment, int buttonType) {
        // Runs for every dialog id, so base handling always comes before the forward to the
        // fragment.
        super.dialogOnBtnClickListener(dialogId, fragment, buttonType);

        // The lookup needs the fragment added with its class name as tag; a different tag would
        // return null here.
        if (dialogId == 18
                || dialogId == 19
                || dialogId == 25
                ) {
            // spare part dialogs are handled by the order fragment
            ((SparePartOrderFragment)getFragmentManager().
                    findFragmentByTag(SparePartOrderFragment.class.getName()))
                    .dialogOnBtnClickListener(dialogId, fragment, buttonType);
        }
    }

    @Override
    public void dialogOnCancelListener(int dialogId, DialogFragment fragment) {
        super.dialogOnCancelListener(dialogId, fragment);

        // Same three ids and the same tag lookup as the button handler, so that cancelling one of
        // these dialogs reaches the same fragment.
        if (dialogId == 18
                || dialogId == 19
                || dialogId == 25) {
            // spare part dialogs are handled by the order fragment
            ((SparePartOrderFragment)getFragmentManager().
                            findFragmentByTag(SparePartOrderFragment.class.getName()))
                    .dialogOnCancelListener(dialogId, fragment);
        }
    }
}
