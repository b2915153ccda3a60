/*
 * Base dialog fragment that, on attach, finds the object to receive its button and cancel events:
 * the fragment named by the "listenerTag" argument in the same fragment manager, or else the host
 * activity, which must then implement OnButtonClickListener.
 */
package nil.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import nil.android.fragment.BaseFragment;

public abstract class BaseDialog extends DialogFragment {
    public String listenerFragTag;
    public OnButtonClickListener listener;

    public static Bundle newInstace(String listenerFragTag) {
        Bundle args = new Bundle();
        if (listenerFragTag != null) {
            args.putString("listenerTag", listenerFragTag);
        }
        return args;
    }

    /**
     * Only a BaseFragment listener is recorded, by its class name, so that fragment must have been
     * added under that tag; any other listener leads to the activity being used.
     */
    public static Bundle newInstace(OnButtonClickListener listener) {
        Bundle args = new Bundle();
        if (listener instanceof BaseFragment)
            args.putString("listenerTag", listener.getClass().getName());
        return args;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle args = getArguments();
        if (args != null) listenerFragTag = args.getString("listenerTag");
        listener = listenerFragTag == null ? ((OnButtonClickListener) getActivity())
                : ((OnButtonClickListener) getFragmentManager().findFragmentByTag(listenerFragTag));
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Subclasses may override this; ProgressDialog turns it off.
        dialog.setCanceledOnTouchOutside(true);
    }

    public interface OnButtonClickListener {
        void dialogOnBtnClickListener(int requestId, DialogFragment dialogFragment, int which);

        void dialogOnCancelListener(int requestId, DialogFragment dialogFragment);
    }
}
