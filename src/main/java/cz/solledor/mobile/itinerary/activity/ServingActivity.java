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

/**
 * Serving screen. Its title is deliberately empty, and logout goes through confirmation dialog 10.
 */
public class ServingActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set layout
        this.setContentView(R.layout.activity_serving);
        // set title
        this.setTitle("");
    }

    /**
     * Při zobrazené aktivitě se tlačítka přidají do action baru (nezobrazuje se action bar
     * jako takový, pouze tlačítka)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // add menu
        this.getMenuInflater().inflate(R.menu.menu_serving, menu);
        // Unlike the itinerary screen, menu_serving items keep the show-as-action settings from
        // their XML.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ovnění, zda položky menu v baru odpovídají akci, na kterou bylo poklepáno
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens logout confirmation dialog 10; the answer comes back in
            // dialogOnBtnClickListener.
            case R.id.logout:
                // ask for logout confirmation (dialog 10)
                ConfirmDialog.newInstance(10,
                        this.getString(R.string.logout_title),
                        this.getString(R.string.logout_confirm), this)
                        .show(this.getFragmentManager(), String.valueOf(10));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Obsluha tlačítek dialogů (10 = odhlášení)
     */
    @Override
    public void dialogOnBtnClickListener(int dialogId, DialogFragment fragment, int buttonType) {
        switch (dialogId)
        {
            // On OK, logout runs before the dialog is dismissed. Any other button only dismisses
            // it.
            case 10:
                // if OK was pressed
                if (buttonType == DialogInterface.BUTTON_POSITIVE) {
                    this.logout();
                }
                // dismiss dialog frame
                fragment.dismissAllowingStateLoss();
                break;
            default:
                // Dialog ids other than 10 go to the base class.
                super.dialogOnBtnClickListener(dialogId, fragment, buttonType);
                break;
        }
    }

    /**
     * Po stahování dat
     */
    @Override
    public void onDownloadDataListener(Object data, Response response, int requestCode) {
        super.onDownloadDataListener(data, response, requestCode);
        // get request code
        switch (requestCode) {
            // An empty itinerary list clears both the itinerary and the contract and closes this
            // screen.
            case 0:
                // get data
                JSONArray result = (JSONArray) data;
                // there is no itinerary
                if (result.length() == 0) {
                    // unset itinerary
                    ContractUtil.removeActualItinerary();
                    ContractUtil.removeActualContract();
                    // finish this activity
                    this.finish();
                }
                break;
        }
    }
}
