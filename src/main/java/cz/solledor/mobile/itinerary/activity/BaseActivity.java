/*
 * Shared base for the app's screens. logout() clears the login through LogIn, opens LoginActivity
 * in a fresh task and removes the stored session keys from Configuration. The back button and the
 * action bar home button both leave with the same custom animation pair.
 */
package cz.solledor.mobile.itinerary.activity;

import android.content.Intent;
import android.view.MenuItem;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.LogIn;

import nil.android.activity.BaseFragmentActivity;
import nil.util.Configuration;

public abstract class BaseActivity extends BaseFragmentActivity {
    public void logout() {
        LogIn.logout(getBaseContext());

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity already in the task, so back
        // from the login screen cannot return to a logged-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        AppState.startActivity(this, intent);

        // The keys are reset after the login screen is started but before this activity finishes.
        Configuration.set("user.loged", Boolean.FALSE);
        Configuration.remove("set.groupId");
        Configuration.remove("set.can_change_group");
        Configuration.remove("login.password");
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.animation_enter_out, R.anim.animation_leave_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // getCallingActivity is non-null only when this screen was started for a result,
                // so only such a caller receives RESULT_CANCELED.
                if (getCallingActivity() != null) {
                    setResult(RESULT_CANCELED);
                }

                finish();
                // Uses the same animations as onBackPressed, so the home button and the back
                // button look the same.
                overridePendingTransition(R.anim.animation_enter_out, R.anim.animation_leave_out);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
