/*
 * Shows the conditions text in a WebView and lets the user agree or disagree. Agreeing runs
 * ConditionTask on the thread pool: it posts the agreement, re-logs in, and then the activity
 * opens ContractActivity and finishes. Across configuration changes the task and the shownDialog
 * flag are passed through onRetainNonConfigurationInstance. The task is detached from the old
 * instance and reattached to the new one, and setActivity delivers a completion that happened
 * while no activity was attached.
 */
package cz.solledor.mobile.itinerary.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nil.android.dialog.ProgressDialog;
import nil.util.Configuration;

public class ConditionActivity extends BaseActivity {
    /**
     * The running task, or null. It is carried into the recreated activity through the retained
     * map.
     */
    public ConditionTask task;
    /**
     * Set once the progress dialog is shown, so a recreated activity does not show a second one
     * and knows to dismiss it.
     */
    public boolean shownDialog = false;

    public void onAgree(View v) {
        task = new ConditionTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load layout
        setContentView(R.layout.activity_condition);

        setTitle(R.string.activity_condition);

        final WebView webView = findViewById(R.id.webView1);

        // restore retained state if any
        final HashMap<String, Object> retained = (HashMap<String, Object>)getLastNonConfigurationInstance();
        if(retained != null) {
            // The retained map always holds this key, because onRetainNonConfigurationInstance
            // stores it together with the task.
            shownDialog = (Boolean)retained.get("home.retain.shown_dialog");

            task = (ConditionTask)retained.get("home.retain.task");
            // If the task already finished while detached, setActivity calls onTaskCompleted here
            // at once.
            if(task != null)
                task.setActivity(this);

            // restore webview
            if(savedInstanceState != null)
                webView.restoreState(savedInstanceState);
        }
        else {
            // load data to webview to show conditions
            String condition = getIntent().getExtras().getString("condition");

            // On a fresh start the launching intent must carry a "condition" string. It is wrapped
            // in a minimal UTF-8 HTML page.
            webView.loadData("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>" + condition + "</body></html>", "text/html; charset=utf-8", "UTF-8");
        }
    }

    /**
     * The caller receives RESULT_CANCELED and no request is sent.
     */
    public void onDisagree(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaches the task so it cannot call back into this instance after it is destroyed.
        // onCreate of the next instance reattaches it.
        if(task != null)
            task.setActivity(null);

        final Map<String, Object> retained = new HashMap<>();
        retained.put("home.retain.task", task);
        retained.put("home.retain.shown_dialog", shownDialog);

        return retained;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        WebView webView = findViewById(R.id.webView1);
        webView.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    public final void onTaskCompleted() {
        // The dialog is dismissed only if it was shown. Id 1 matches the tag used when it was
        // shown in onPreExecute.
        if(shownDialog) {
            task = null;
            myDismissDialog(1);
        }

        Intent intent = new Intent(this, ContractActivity.class);
        // CLEAR_TOP finishes any activities above an existing ContractActivity in the task rather
        // than stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AppState.startActivity(ConditionActivity.this, intent);

        finish();
    }

    public class ConditionTask extends AsyncTask<Void, Integer, Boolean> {
        public ConditionActivity activity;
        public boolean completed;

        public ConditionTask(ConditionActivity activity) {
            this.activity = activity;
        }

        @Override
        public Boolean doInBackground(Void... params) {
        	RequestData requestData = RequestData.getInstance();
            try {

                String url = RequestData.prepareUrl("/cnt/mobilePlan/agreeConditions", "https://");
                List<RequestParam> params1 = new ArrayList<>();
                params1.add(new RequestParam("aa", String.valueOf(1)));
                params1.add(new RequestParam("ab", String.valueOf(14)));
                params1.add(new RequestParam("ae", Configuration.getString("firebase_token", "")));

                RequestData.getInstance().post(url, params1);
                requestData.relogin();
            } catch (IOException e) {
				e.printStackTrace();
			}
        	return Boolean.TRUE;
        }

        public final void notifyActivityTaskCompleted() {
            if(activity != null)
                activity.onTaskCompleted();
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The flag is set before notifying, so a task finishing while detached can still
            // deliver its completion later through setActivity.
            completed = true;
            notifyActivityTaskCompleted();
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread right after construction, while the activity field still holds
            // the creating activity.
            if(!activity.shownDialog) {
                ProgressDialog.newInstance(ConditionActivity.this).show(getFragmentManager(), String.valueOf(1));
                activity.shownDialog = true;
            }
        }

        /**
         * Reattaching to a task that has already completed triggers onTaskCompleted immediately,
         * so the result is not lost during a rotation.
         */
        public final void setActivity(ConditionActivity activity)	{
            this.activity = activity;
            if(completed)
                notifyActivityTaskCompleted();
        }
    }
}
