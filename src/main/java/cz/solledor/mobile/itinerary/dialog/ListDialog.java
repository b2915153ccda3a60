/*
 * Single-choice list dialog. The caller's id, item labels and preselected index go into the
 * arguments, and onCreateDialog builds the list from them. A tap reports the caller's id with the
 * item's index in the button argument. Cancelling reports the same id through
 * dialogOnCancelListener.
 */
package cz.solledor.mobile.itinerary.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import nil.android.dialog.BaseDialog;

//Dialog na vyber z nabidky
public class ListDialog extends BaseDialog {


    public static ListDialog newInstance(int id, String[] items, int checkedItem, OnButtonClickListener listener) {

        Bundle args = newInstace(listener);
        args.putInt("id", id);
        // Stored as a CharSequence array but read back with getStringArray, which works because
        // the stored object is the String array passed in.
        args.putCharSequenceArray("list", items);
        args.putInt("checkedItem", checkedItem);

        ListDialog dialog = new ListDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCancel(final DialogInterface dialog){

        int id = getArguments().getInt("id");

        // The listener hears of the cancel before the base cancel handling runs.
        if (listener != null)
            listener.dialogOnCancelListener(id, ListDialog.this);

        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        final int id = args.getInt("id");
        String[] list = args.getStringArray("list");
        // An index of -1 preselects no item.
        int checkedItem = args.getInt("checkedItem");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).
                setSingleChoiceItems(list, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap reports the item's index, not a button constant, and does not
                        // close the dialog itself.
                        if (listener != null)
                            listener.dialogOnBtnClickListener(id, ListDialog.this, which);
                    }
                });


        return builder.create();
    }
}
