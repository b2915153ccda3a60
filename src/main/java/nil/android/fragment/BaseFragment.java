/*
 * Retained base fragment that starts downloader requests naming itself as the result listener,
 * dismisses dialogs by tag, and tracks lifecycle flags. The downloader finds it through its class
 * name, so a subclass must be added with getClass().getName() as its tag for results to reach it.
 * _onCreate is true only until the first pause of a freshly created fragment, and _onSaved only
 * until the first pause after a restore from saved state.
 */
package nil.android.fragment;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cz.solledor.mobile.itinerary.util.RequestParam;

import java.util.List;

import nil.android.dialog.BaseDialog;
import nil.android.listener.DownloadDataListener;

import okhttp3.Response;

public abstract class BaseFragment extends Fragment implements BaseDialog.OnButtonClickListener, DownloadDataListener {
    public boolean dataLoaded = false;
    public boolean _onCreate = true, _onSaved = false;

    /**
     * Parses the response as a JSON array and shows the progress dialog; commitAllowingStateLoss
     * lets a request start even after state has been saved.
     */
    public final void executeRequestAsyncJsonArray(String url, List<RequestParam> requestParams, int id) {
        FragmentDownloader downloader = FragmentDownloader.newInstance(url, requestParams, id, Boolean.TRUE, getClass().getName(), false);
        getFragmentManager().beginTransaction().add(downloader, FragmentDownloader.class.getName() + id).commitAllowingStateLoss();
    }

    public final void executeRequestAsyncJsonArray(String url, List<RequestParam> requestParams, int id, Boolean showDialog) {
        FragmentDownloader downloader = FragmentDownloader.newInstance(url, requestParams, id, showDialog, getClass().getName(), false);
        getFragmentManager().beginTransaction().add(downloader, FragmentDownloader.class.getName() + id).commitAllowingStateLoss();
    }

    /**
     * The object variant never shows the progress dialog, and its result arrives as a JSONObject.
     */
    public final void executeRequestAsyncJsonObject(String url, List<RequestParam> requestParams, int id) {
        FragmentDownloader downloader = FragmentDownloader.newInstance(url, requestParams, id, Boolean.FALSE, getClass().getName(), true);
        getFragmentManager().beginTransaction().add(downloader, FragmentDownloader.class.getName() + id).commitAllowingStateLoss();
    }

    /**
     * Dialogs shown from these classes are tagged with their numeric id as a string, such as "1"
     * for the progress dialog; a null manager means the fragment is not attached and nothing
     * happens.
     */
    public void myDismissDialog(int dialogId) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            DialogFragment dlg = (DialogFragment) fragmentManager.findFragmentByTag(String.valueOf(dialogId));
            if (dlg != null) {
                dlg.dismissAllowingStateLoss();
            }
        }
    }

    public void myDismissDialog(String dialogTag) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            DialogFragment dlg = (DialogFragment) fragmentManager.findFragmentByTag(dialogTag);
            if (dlg != null) {
                dlg.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        if (savedInstanceState != null) {
            _onCreate = false;
            _onSaved = true;
        }
    }

    @Override
    public void onTryAgain(int id) {

    }

    @Override
    public boolean onFail(int id) {
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        return false;
    }

    @Override
    public void onDownloadDataListener(Object data, Response response, int id) {
        // Subclasses that override this should call super so dataLoaded records that a result
        // arrived.
        dataLoaded = true;
    }

    @Override
    public void dialogOnBtnClickListener(int requestId, DialogFragment dialogFragment, int which) {

    }

    @Override
    public void dialogOnCancelListener(int requestId, DialogFragment dialogFragment) {

    }

    @Override
    public void onPause() {
        super.onPause();
        _onCreate = false;
        _onSaved = false;
    }
}
