/*
 * Alert dialog with an optional title, an optional message and a single OK button. Pressing OK
 * reports the caller's id, this dialog and the pressed button to the listener. The two factories
 * differ only in whether a title is stored. onCreateDialog reads the arguments back and skips
 * setTitle or setMessage when either value is null.
 */
package cz.solledor.mobile.itinerary.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cz.solledor.mobile.itinerary.R;

import nil.android.dialog.BaseDialog;

public class InfoDialog extends BaseDialog {


    public static InfoDialog newInstance(final int id, String title, String message, OnButtonClickListener listener) {

        Bundle args = newInstace(listener);
        args.putInt("id", id);
        args.putString("title", title);
        args.putString("message", message);

        InfoDialog dialog = new InfoDialog();
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Without a title the title key stays absent, so onCreateDialog reads null and sets no title.
     */
    public static InfoDialog newInstance(final int id, String message, OnButtonClickListener listener) {

        Bundle args = newInstace(listener);
        args.putInt("id", id);
        args.putString("message", message);

        InfoDialog dialog = new InfoDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        final int id = args.getInt("id");
        String title = args.getString("title");
        String message = args.getString("message");

        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        // OK is the neutral button, so which arrives as BUTTON_NEUTRAL.
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.btn_ok),  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.dialogOnBtnClickListener(id, InfoDialog.this, which);
            }
        });

        if (title != null)
            dialog.setTitle(title);
        if (message != null)
            dialog.setMessage(message);

        return dialog;
    }




}
