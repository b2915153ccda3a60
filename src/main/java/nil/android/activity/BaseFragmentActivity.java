/*
 * Base activity that starts background requests through a downloader fragment, dismisses dialogs
 * by their numeric tag, and relays runtime-permission results to a one-shot callback. It
 * implements the download, dialog-button and permission listener interfaces with empty or default
 * bodies, so fragments and dialogs that find no listener tag fall back to this activity as their
 * listener. Subclasses override the hooks they need, and a registered PermissionCallback receives
 * at most one result before it is cleared.
 */
package nil.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cz.solledor.mobile.itinerary.util.RequestParam;

import java.util.List;

import nil.android.dialog.BaseDialog;
import nil.android.fragment.FragmentDownloader;
import nil.android.listener.DownloadDataListener;
import nil.util.PermissionCallback;

import okhttp3.Response;

public abstract class BaseFragmentActivity extends Activity implements DownloadDataListener, BaseDialog.OnButtonClickListener, PermissionCallback {
    public boolean isAfterSave = false;
    /**
     * Read only in onCreate, so a subclass must set it before calling super.onCreate for the
     * explicit action bar show to be skipped.
     */
    public boolean isDialog = false;
    public FragmentManager fm;
    public PermissionCallback permissionCallback;

    /**
     * The downloader is created without a listener tag, so it reports its result and failures to
     * this activity; it is tagged with its class name plus id, and commit() requires that state
     * has not yet been saved.
     */
    public final void executeRequestAsync(String url, List<RequestParam> requestParams, int id) {
        FragmentDownloader downloader = FragmentDownloader.newInstance(url, requestParams, id, Boolean.TRUE);
        getFragmentManager().beginTransaction().add(downloader, FragmentDownloader.class.getName() + id).commit();
    }

    @Override
    public Activity getActivity() {
        return null;
    }

    public void myDismissDialog(int dialogId) {
        DialogFragment dlg = (DialogFragment) getFragmentManager().findFragmentByTag(
                String.valueOf(dialogId));
        if (dlg != null) {
            dlg.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fm = getFragmentManager();
        if (isDialog) {
            getActionBar();
        } else {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this one request code is handled; every entry in grantResults must be granted, so a
        // single denial routes to permissionCallbackFail, while an empty array calls neither and
        // leaves the callback registered.
        if (requestCode != 167) return;
        if (grantResults.length > 0) {
            boolean isPermissionGranted = true;
            for (int result : grantResults) {
                isPermissionGranted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (isPermissionGranted) {
                permissionCallback();
            } else {
                permissionCallbackFail();
            }
        }
    }

    public void setPermissionCallback(PermissionCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    @Override
    public boolean onFail(int id) {//return false for show default tryAgainDialog
        return false;
    }

    @Override
    public void onTryAgain(int id) {

    }

    @Override
    public void onDownloadDataListener(Object data, Response response, int requestId) {

    }

    @Override
    public void dialogOnBtnClickListener(int requestId, DialogFragment dialogFragment, int which) {

    }

    @Override
    public void dialogOnCancelListener(int requestId, DialogFragment dialogFragment) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        isAfterSave = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void permissionCallback() {
        if (permissionCallback != null){
            permissionCallback.permissionCallback();
            permissionCallback = null;
        }
    }

    @Override
    public void permissionCallbackFail() {
        if (permissionCallback != null){
            permissionCallback.permissionCallbackFail();
            permissionCallback = null;
        }
    }
}
