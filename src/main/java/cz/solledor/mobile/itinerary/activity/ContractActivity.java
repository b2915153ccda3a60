package cz.solledor.mobile.itinerary.activity;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.SynchronizeFileAndLocationAlarm;
import cz.solledor.mobile.itinerary.util.ContractUtil;

import nil.android.dialog.ConfirmDialog;
import nil.json.JSONArray;

import okhttp3.Response;

public class ContractActivity extends BaseActivity {

    /**
     * Code 8 is the exit confirmation and code 10 the logout confirmation; any other code goes to
     * the base class.
     */
    @Override
    public void dialogOnBtnClickListener(int requestCode, DialogFragment dialog, int which) {
        switch (requestCode) {
            case 8: {
                // Dismissed before finishing; state loss is allowed because the activity may
                // already be saving state.
                dialog.dismissAllowingStateLoss();

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    finish();
                }
                break;
            }
            case 10: {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Logout runs before the dialog is dismissed.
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
    public void onBackPressed() {
        // Back never leaves directly; it asks for confirmation under code 8.
        showDialogExit();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load layout
        setContentView(R.layout.activity_contract);

        setTitle("");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // This inflates the menu; this adds items to the action bar (if present)
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        // Only the first menu item is shown as an action when there is room; the rest stay in the
        // overflow.
        for (int i = 0; i < menu.size(); i++) {
            if (i == 0)
                menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public void onDownloadDataListener(Object object, Response response, int requestCode) {
        super.onDownloadDataListener(object, response, requestCode);

        // Request code 0 returns a JSON array; an empty one clears the current itinerary and
        // contract and closes this screen.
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
            case R.id.logout: {
                ConfirmDialog.newInstance(10, getString(R.string.logout_title), getString(R.string.logout_confirm), this).show(getFragmentManager(), String.valueOf(10));
                return true;
            }
            case R.id.synchronize: {
                // The broadcast's action is the receiver's class name, and force=true is set in
                // the extras.
                Intent intent = new Intent(getApplicationContext(), SynchronizeFileAndLocationAlarm.class);
                intent.setAction(SynchronizeFileAndLocationAlarm.class.getName());

                Bundle bundle = new Bundle();
                bundle.putBoolean("force", true);
                intent.putExtras(bundle);

                sendBroadcast(intent);
                break;
            }

            case R.id.calendar: {
                startActivity(new Intent(getApplicationContext(), CalendarActivity.class));
                break;
            }
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(menuItem);
        }

        // After the calendar opens, the base class still receives the item.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Code 8 serves as both the dialog's request code and its fragment tag.
     */
    public final void showDialogExit() {
        ConfirmDialog.newInstance(8, getString(R.string.exit_title),
                getString(R.string.exit_confirm), this).show(getFragmentManager(),
                String.valueOf(8));

    }
}
