/*
 * Shows a titled progress dialog whose title, message and numeric id are passed through the
 * fragment arguments by newInstance and read back in onCreateDialog. When the user cancels it, the
 * listener held by the base class receives the id together with the neutral button code, and the
 * hosting activity is then finished unless it is a ContractActivity. onStart stops the dialog from
 * being cancelled by a touch outside its window.
 */
package cz.solledor.mobile.itinerary.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cz.solledor.mobile.itinerary.activity.ContractActivity;

import nil.android.dialog.BaseDialog;

public class ProgressStatusDialog extends BaseDialog {

    private int dialogId;

    public static ProgressStatusDialog newInstance(int dialogId, String title,String message, OnButtonClickListener listener) {
        Bundle bundle = BaseDialog.newInstace(listener);
        ProgressStatusDialog progressStatusDialog = new ProgressStatusDialog();
        bundle.putString("title",title);
        bundle.putString("message",message);
        bundle.putInt("id",dialogId);
        progressStatusDialog.setArguments(bundle);
        return progressStatusDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(listener!=null){
            listener.dialogOnBtnClickListener(dialogId, this, DialogInterface.BUTTON_NEUTRAL);
        }
        // Cancelling the progress closes the hosting screen, except for the contract screen
        Activity activity = getActivity();
        if(activity!=null && !(activity.getClass().equals(ContractActivity.class))){
            activity.finish();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        String title = bundle.getString("title");
        String message = bundle.getString("message");
        // Defaults to 1 when no id was stored; onCancel reports this field, so the id it sends is
        // only set once the dialog has been created.
        dialogId = bundle.getInt("id",1);

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        return progressDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only an outside touch is blocked; the back key can still cancel the dialog and reach
        // onCancel.
        getDialog().setCanceledOnTouchOutside(false);

    }
}
