/*
 * Map view of the contract. It shares ContractActivity's logout confirmation (request code 10) and
 * its rule of clearing the stored itinerary and contract and closing when download request 0
 * returns an empty array. Unlike ContractActivity, back is left to BaseActivity, so it leaves
 * directly with the exit animation and no confirmation.
 */
package cz.solledor.mobile.itinerary.activity;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.util.ContractUtil;

import nil.android.dialog.ConfirmDialog;
import nil.json.JSONArray;

import okhttp3.Response;

public class ContractMapActivity extends BaseActivity {

    @Override
    public void dialogOnBtnClickListener(int requestCode, DialogFragment dialog, int which) {
        switch (requestCode) {
            case 10: {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    logout();
                }

                dialog.dismissAllowingStateLoss();
                break;
            }

            default: {
                super.dialogOnBtnClickListener(requestCode, dialog, which);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load layout
        setContentView(R.layout.activity_contract_map);
        setTitle(R.string.activity_contract_map);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This inflates the menu; this adds items to the action bar (if present)
        getMenuInflater().inflate(R.menu.menu_default, menu);
        return true;
    }

    @Override
    public void onDownloadDataListener(Object object, Response response, int requestCode) {
        super.onDownloadDataListener(object, response, requestCode);

        // Same rule as the contract screen: a JSONArray with no entries means no active contract,
        // so the stored data is removed and this screen finishes.
        if (requestCode == 0) {
            JSONArray jsonArray = (JSONArray) object;

            if (jsonArray.length() == 0) {
                ContractUtil.removeActualItinerary();
                ContractUtil.removeActualContract();

                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        switch (id) {
            // The dialog's request code and tag are both 10, matching the case in
            // dialogOnBtnClickListener.
            case R.id.logout: {
                ConfirmDialog.newInstance(10, getString(R.string.logout_title),
                        getString(R.string.logout_confirm), this).show(getFragmentManager(),
                        String.valueOf(10));
                return true;
            }
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(menuItem);
        }
    }

}
