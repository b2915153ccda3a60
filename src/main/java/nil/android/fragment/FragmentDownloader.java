/*
 * Retained fragment without a view that performs one POST request on the thread-pool executor,
 * parses the body as a JSON array or object, and hands the result to a DownloadDataListener: the
 * fragment named by its "listenerTag" argument, or else the host activity. The request starts in
 * onResume, is cancelled when state is saved and starts again on the next resume; once it
 * completes, a "wasExecute" flag in the arguments stops it running again. While it runs, an
 * optional progress dialog tagged "1" is shown, and a failure the listener does not handle opens a
 * try-again dialog tagged "2" whose buttons come back to this fragment.
 */
package nil.android.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nil.android.dialog.ConfirmDialog;
import nil.android.dialog.ProgressDialog;
import nil.android.listener.DownloadDataListener;
import nil.json.JSONArray;
import nil.json.JSONException;
import nil.json.JSONObject;

import okhttp3.Response;

public class FragmentDownloader extends BaseFragment {
    /**
     * Incremented only by the four-argument factory.
     */
    public static int counter = 0;
    public String[] keys;
    public String[] values;
    public String url;
    public boolean showDialog;
    public int id;
    public boolean wasExecute = false;
    public String listenerFragTag;
    public DownloadDataListener listener;
    public Task task;
    public boolean afterSaveState = false;
    public boolean returnJsonObject = false;

    public static FragmentDownloader newInstance(String url, List<RequestParam> requestParams, int id, Boolean showDialog) {
        FragmentDownloader i = new FragmentDownloader();
        // Request parameters are stored as two parallel string arrays in the arguments, index y
        // holding one name/value pair; doInBackground rebuilds the list from them. This factory
        // sets no listener tag, so the activity becomes the listener.
        String[] keys = new String[requestParams.size()];
        String[] values = new String[requestParams.size()];

        if (requestParams.size() > 0) {
            for (int y = 0; y < requestParams.size(); y++) {
                keys[y] = requestParams.get(y).getName();
                values[y] = requestParams.get(y).getValue();
            }
        }
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putStringArray("keys", keys);
        args.putStringArray("values", values);
        args.putInt("id", id);
        args.putBoolean("showDialog", showDialog);
        i.setArguments(args);
        counter++;
        return i;
    }

    public static FragmentDownloader newInstance(String url, List<RequestParam> requestParams, int id, Boolean showDialog, String listenerFragTag, boolean returnJsonObject) {
        FragmentDownloader i = new FragmentDownloader();

        String[] keys = new String[requestParams.size()];
        String[] values = new String[requestParams.size()];

        if (requestParams.size() > 0) {
            for (int y = 0; y < requestParams.size(); y++) {
                keys[y] = requestParams.get(y).getName();
                values[y] = requestParams.get(y).getValue();
            }
        }
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putStringArray("keys", keys);
        args.putStringArray("values", values);
        args.putInt("id", id);
        args.putBoolean("showDialog", showDialog);
        args.putString("listenerTag", listenerFragTag);
        args.putBoolean("returnJsonObject", returnJsonObject);

        i.setArguments(args);

        return i;
    }

    @Override
    public void dialogOnBtnClickListener(int requestId, DialogFragment dialogFragment, int which) {
        // Handles the try-again dialog: positive runs this request again and tells the listener,
        // negative finishes the activity.
        dialogFragment.dismissAllowingStateLoss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // An AsyncTask instance runs only once, so a retry needs a new Task; wasExecute is
            // already true, so onResume will not start yet another.
            task = new Task();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            if (listener != null) listener.onTryAgain(id);
        } else {
            Activity act = getActivity();
            if (act != null) act.finish();
        }
    }

    public void dismissLoadingDialog() {
        myDismissDialog(String.valueOf(1));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle args = getArguments();
        if (args != null) listenerFragTag = args.getString("listenerTag");
        // An existing listener is kept, but onDetach clears it, so each new attach resolves it
        // again against the current activity or fragment manager.
        if (listener == null) {
            listener = listenerFragTag == null ? ((DownloadDataListener) getActivity())
                    : ((DownloadDataListener) getFragmentManager().findFragmentByTag(listenerFragTag));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {
            url = args.getString("url");
            keys = args.getStringArray("keys");
            values = args.getStringArray("values");
            id = args.getInt("id");
            showDialog = args.getBoolean("showDialog");
            listenerFragTag = args.getString("listenerTag");
            // Restores the completion flag that onPostExecute writes into the arguments, so a
            // downloader recreated after finishing does not post again.
            wasExecute = args.getBoolean("wasExecute", false);
            returnJsonObject = args.getBoolean("returnJsonObject", false);
        }
    }

    @Override
    public void onDestroy() {
        // Closes the progress dialog if this fragment is destroyed while it is still showing.
        if (showDialog) dismissLoadingDialog();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        afterSaveState = false;
        // Runs on resume while no task is running and no request has completed; a task cancelled
        // in onSaveInstanceState therefore starts again on the next resume.
        if (!wasExecute && task == null) {
            task = new Task();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // commit() would throw after state is saved, so onPostExecute skips removing this fragment
        // while this is set, until the next resume.
        afterSaveState = true;
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        super.onSaveInstanceState(outState);
    }

    public class Task extends AsyncTask<Void, Void, Void> {
        public Response response;
        public Object data;
        public boolean success = true;

        @Override
        public Void doInBackground(Void... params) {
            // Stays empty if the request fails before the body is read, which is what the error
            // log then prints.
            String body = "";
            try {
                List<RequestParam> requestParams = new ArrayList<>();
                if (keys.length > 0) {
                    for (int y = 0; y < keys.length; y++) {
                        requestParams.add(new RequestParam(keys[y], values[y]));
                    }
                }
                response = RequestData.getInstance().post(url, requestParams);
                body = response.body().string();
                // An IOException from the request or a JSONException from parsing sets success to
                // false, and data stays null.
                if (!returnJsonObject) {
                    this.data = new JSONArray(body);
                } else {
                    this.data = new JSONObject(body);
                }
            } catch (IOException | JSONException e) {
                Log.e("kokos", body);
                success = false;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onCancelled() {
            if (showDialog) dismissLoadingDialog();
            super.onCancelled();
        }

        @Override
        public void onCancelled(Void aVoid) {
            if (showDialog) dismissLoadingDialog();
            super.onCancelled();
        }

        @Override
        public void onPostExecute(Void result) {
            // Recorded in both the field and the arguments, so a recreated instance also sees that
            // the request is done.
            wasExecute = true;
            if (getArguments() != null)
                getArguments().putBoolean("wasExecute", true);
            if (success) {
                if (showDialog) dismissLoadingDialog();
                // Removing this fragment frees its tag for the next request with the same id; the
                // listener is notified whether or not it was removed.
                if (!afterSaveState) {
                    if (getFragmentManager() != null)
                        getFragmentManager().beginTransaction().remove(FragmentDownloader.this).commit();
                }
                if (listener != null)
                    listener.onDownloadDataListener(data, response, id);
            } else {
                dismissLoadingDialog();
                boolean tryAgainDialog = false;
                // A listener that returns true from onFail handles the failure itself; with no
                // listener, no dialog is shown. isAdded keeps a detached fragment from showing a
                // dialog.
                if (listener != null) tryAgainDialog = !listener.onFail(id);
                if (tryAgainDialog && isAdded()) {
                    showTryAgainDialog();
                }
            }
        }

        @Override
        public void onPreExecute() {
            if (showDialog && getActivity() != null) {
                // The dialog's listener tag is this class name plus id, the same tag BaseFragment
                // and BaseFragmentActivity add the downloader under, e.g.
                // "nil.android.fragment.FragmentDownloader5" for id 5, so the dialog reports back
                // to this downloader.
                ProgressDialog.newInstance(FragmentDownloader.this.getClass().getName() + id).show(getFragmentManager(), String.valueOf(1));
            }
        }

        public final void showTryAgainDialog() {
            // Dialog id 2 makes ConfirmDialog run its five-second countdown, after which it
            // confirms by itself and dialogOnBtnClickListener retries the request.
            ConfirmDialog.newInstance(2, getString(R.string.error_occured_loading_title), getString(R.string.error_msg),
                    FragmentDownloader.this.getClass().getName() + id).show(getFragmentManager(), String.valueOf(2));
        }
    }
}
