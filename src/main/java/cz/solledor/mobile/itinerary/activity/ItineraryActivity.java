package cz.solledor.mobile.itinerary.activity;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.ContractUtil;

import nil.android.dialog.ConfirmDialog;
import nil.json.JSONArray;

import okhttp3.Response;

/**
 * Main itinerary screen. Back does not close it directly; it asks for exit confirmation through
 * dialog 8.
 */
public class ItineraryActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set layout
        this.setContentView(R.layout.activity_itinerary);
        // set title
        this.setTitle(R.string.activity_itinerary);
    }

    /**
     * Při zobrazené aktivitě se tlačítka přidají do action baru (nezobrazuje se action bar
     * jako takový, pouze tlačítka)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // add menu
        this.getMenuInflater().inflate(R.menu.menu_refresh, menu);
        // add items on action bar
        for (int i = 0; i < menu.size(); i++) {
            // Only the first item of menu_refresh is promoted to the action bar, and only if there
            // is room. The other items stay in the overflow menu.
            if (i == 0) {
                menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ovnění, zda položky menu v baru odpovídají akci, na kterou bylo poklepáno
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Logout is not immediate. Dialog id 10 sends the answer back to
            // dialogOnBtnClickListener, which logs out only on OK.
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
     * Po stahování dat
     */
    @Override
    public void onDownloadDataListener(Object data, Response response, int requestCode) {
        super.onDownloadDataListener(data, response, requestCode);
        // get request code
        switch (requestCode) {
            // Request code 0 is the itinerary list download. An empty array means no itinerary is
            // left, so the screen relaunches itself.
            case 0:
                // get data
                JSONArray result = (JSONArray) data;
                // there is no itinerary
                if (result.length() == 0) {
                    // unset itinerary
                    ContractUtil.removeActualItinerary();
                    // The itinerary and the contract are both cleared before the relaunch, so the
                    // new instance starts with neither selected.
                    ContractUtil.removeActualContract();
                    // get intent
                    Intent intent = this.getIntent();
                    // restart without animation
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // finish this activity
                    this.finish();
                    // start this activity again
                    AppState.startActivity(this, intent, false);
                }
                break;
        }
    }

    /**
     * Obsluha tlačítek dialogů (8 = opuštění aplikace, 10 = odhlášení)
     */
    @Override
    public void dialogOnBtnClickListener(int dialogId, DialogFragment fragment, int buttonType) {
        switch (dialogId) {
            // exit; if dialog was confirmed let go
            case 8:
                // dismiss dialog window
                fragment.dismissAllowingStateLoss();
                // OK button was pressed
                if (buttonType == DialogInterface.BUTTON_POSITIVE) {
                    // For exit, the dialog is dismissed before finishing. Any other button only
                    // closes the dialog.
                    this.finish();
                }
                break;
            // logout
            case 10:
                // if OK was pressed
                if (buttonType == DialogInterface.BUTTON_POSITIVE) {
                    // For logout the order is reversed: logout runs first, then the dialog is
                    // dismissed.
                    this.logout();
                }
                // dismiss dialog frame
                fragment.dismissAllowingStateLoss();
                break;
            default:
                // Ids other than 8 and 10 go to the base class.
                super.dialogOnBtnClickListener(dialogId, fragment, buttonType);
                break;
        }
    }

    /**
     * Zobrazení dialogu pro potvrzení opuštění apliikace
     */
    public final void showDialogExit() {
        // create and show
        ConfirmDialog.newInstance(8,
                this.getString(R.string.exit_title),
                this.getString(R.string.exit_confirm), this)
                .show(this.getFragmentManager(), String.valueOf(8));
    }

    /**
     * If back button was pressed.
     */
    @Override
    public void onBackPressed() {
        // show dialog
        this.showDialogExit();
    }
}
