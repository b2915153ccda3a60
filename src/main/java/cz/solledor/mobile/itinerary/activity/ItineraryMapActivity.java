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
 * Map view of the itinerary. It handles only the logout dialog (10) itself.
 */
public class ItineraryMapActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set layout
        this.setContentView(R.layout.activity_itinerary_map);
        // set title
        this.setTitle(R.string.activity_itinerary_map);
    }

    /**
     * Při zobrazené aktivitě se tlačítka přidají do action baru (nezobrazuje se action bar
     * jako takový, pouze tlačítka)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // add menu
        this.getMenuInflater().inflate(R.menu.menu_default, menu);
        // Returns true without calling super, so only the menu_default items are shown. Unlike the
        // itinerary screen, no item is forced onto the action bar.
        return true;
    }

    /**
     * Ovnění, zda položky menu v baru odpovídají akci, na kterou bylo poklepáno
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Same logout flow as the other screens: confirmation dialog 10, with logout only on
            // OK.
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
    public void dialogOnBtnClickListener(int dialogId, DialogFragment fragment, int buttonType)
    {
        switch (dialogId)
        {
            case 10:
                // if OK was pressed
                if (buttonType == DialogInterface.BUTTON_POSITIVE) {
                    this.logout();
                }
                // dismiss dialog frame
                fragment.dismissAllowingStateLoss();
                break;
            default:
                // Dialog ids other than 10 fall back to the base class.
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
            // On an empty itinerary list this screen clears the selection and closes. It does not
            // restart itself, so the user returns to whatever opened it.
            case 0:
                // get data
                JSONArray result = (JSONArray) data;
                // there is no itinerary
                if (result.length() == 0) {
                    // unset itinerary
                    ContractUtil.removeActualItinerary();
                    ContractUtil.removeActualContract();
                    // finis this activity
                    this.finish();
                }
                break;
        }
    }
}
