/*
 * Home screen. Back asks for exit confirmation (code 8), and the menu offers logout behind a
 * confirmation (code 10) and a way to open ItineraryActivity. When download request 0 returns an
 * empty array, the stored itinerary and contract are cleared and the screen restarts itself with
 * its own intent. Other menu items, including the home button, go to BaseActivity.
 */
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

public class HomeActivity extends BaseActivity
{

    @Override
    public void dialogOnBtnClickListener(final int requestCode, final DialogFragment dialog, final int which)
    {
        switch (requestCode)
        {
            case 8:
            {
                dialog.dismissAllowingStateLoss();

                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    finish();
                }
                break;
            }

            case 10:
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    logout();
                }

                dialog.dismissAllowingStateLoss();
                break;
            }

            default:
            {
                super.dialogOnBtnClickListener(requestCode, dialog, which);
                break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back never leaves directly; only a positive answer in the exit dialog finishes the
        // screen.
        showDialogExit();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // load layout
        setContentView(R.layout.activity_home);

        setTitle(R.string.activity_home);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // This inflates the menu; this adds items to the action bar (if present)
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public void onDownloadDataListener(Object object, Response response, int requestCode) {
        super.onDownloadDataListener(object, response, requestCode);

        // Unlike the contract screens, an empty result does not close home for good. It clears the
        // stored itinerary and contract and relaunches this screen.
        if (requestCode == 0) {
            JSONArray jsonArray = (JSONArray) object;
            if (jsonArray.length() == 0) {
                ContractUtil.removeActualItinerary();
                ContractUtil.removeActualContract();

                // Reusing getIntent keeps the original extras. NO_ANIMATION hides the switch, so
                // the relaunch looks like a refresh.
                Intent intent = getIntent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                AppState.startActivity(this, intent, false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int id = item.getItemId();

        switch (id) {
            case R.id.logout: {
                ConfirmDialog.newInstance(10, getString(R.string.logout_title), getString(R.string.logout_confirm), this).show(getFragmentManager(), String.valueOf(10));
                return true;
            }

            // ItineraryActivity opens on top of home, which stays in the back stack.
            case R.id.itinerary:
            {
                AppState.startActivity(this, new Intent(HomeActivity.this, ItineraryActivity.class));
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Request code 8 and tag "8" route the answer to the exit case in dialogOnBtnClickListener.
     */
    public final void showDialogExit()
    {
        ConfirmDialog.newInstance(8, getString(R.string.exit_title),
                getString(R.string.exit_confirm), this).show(getFragmentManager(),
                String.valueOf(8));

    }
}
