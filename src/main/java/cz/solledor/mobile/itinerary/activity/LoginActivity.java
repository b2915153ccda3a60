/*
 * Shows the login screen with its action bar hidden, and on every creation schedules a repeating
 * wake-up alarm that broadcasts to SynchronizeFileAndLocationAlarm so files and location are
 * synchronized in the background.
 */
package cz.solledor.mobile.itinerary.activity;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.SynchronizeFileAndLocationAlarm;

public class LoginActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set layout
        this.setContentView(R.layout.activity_login);
        // hide action bar
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // set time to synchronize files and location
        AlarmManager alarmMgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // The first trigger, 20000 ms, is a time on the elapsed-since-boot clock rather than a
        // delay, and a time already past fires at once; after that it repeats every fifteen
        // minutes. The PendingIntent has the same request code and intent on each creation, so the
        // existing alarm is replaced rather than added to. FLAG_IMMUTABLE is required from Android
        // 12 (S) on.
        alarmMgr.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                20000L,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, PendingIntent.getBroadcast(
                        this, 0, new Intent(
                                this, SynchronizeFileAndLocationAlarm.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
    }
}
