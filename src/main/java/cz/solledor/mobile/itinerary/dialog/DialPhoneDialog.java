/*
 * Shows a list of phone numbers and hands the tapped one to the system dialer. newInstance stores
 * the numbers in the fragment arguments, and onCreateDialog reads them back from there, so the
 * list is rebuilt from the arguments whenever the framework recreates the dialog.
 */
package cz.solledor.mobile.itinerary.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

import nil.android.dialog.BaseDialog;

//Dialog na vyber telefonniho cisla k vytoceni
public class DialPhoneDialog extends BaseDialog {

    public static final String TAG = "DialPhoneDialog";

    public static DialPhoneDialog newInstance(ArrayList numbers, OnButtonClickListener listener) {

        // The Bundle comes from BaseDialog.newInstace with the listener; the numbers are added to
        // that same Bundle under the key onCreateDialog reads.
        Bundle args = newInstace(listener);
        args.putStringArrayList("numbers", numbers);

        DialPhoneDialog dialog = new DialPhoneDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final ArrayList<String> numbers = getArguments().getStringArrayList("numbers");

        // A picked number opens the dialer with it; the list closes itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).
                setItems(numbers.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_DIAL only fills the number into the dialer; the user still places
                        // the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // which is the tapped row's position, and the items array was built from
                        // this list in the same order, so it picks the matching number.
                        intent.setData(Uri.parse("tel:" + numbers.get(which)));
                        startActivity(intent);
                    }
                });

        return builder.create();
    }
}
