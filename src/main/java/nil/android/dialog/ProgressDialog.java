/*
 * Untitled progress dialog with the app's progress layout and style, whose listener is resolved by
 * BaseDialog. Touching outside does not dismiss it, while cancelling it, for example with the back
 * key, finishes the host activity.
 */
package nil.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.solledor.mobile.itinerary.R;

public class ProgressDialog extends BaseDialog {
    public static ProgressDialog newInstance(String listenerFragTag) {
        Bundle args = newInstace(listenerFragTag);
        ProgressDialog i = new ProgressDialog();
        i.setArguments(args);
        return i;
    }
    public static ProgressDialog newInstance(BaseDialog.OnButtonClickListener listener) {
        Bundle args = newInstace(listener);
        ProgressDialog i = new ProgressDialog();
        i.setArguments(args);
        return i;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Activity act = getActivity();
        if (act != null) act.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.myProgressDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_progress, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Overrides the BaseDialog default of true, so only cancellation through the dialog, such
        // as back, ends the wait.
        dialog.setCanceledOnTouchOutside(false);
    }
}
