/*
 * Dialog for editing a contract's technician comment. The text field is prefilled from the
 * contract stored in the arguments, and save and cancel report to the listener as the positive or
 * negative button. Editing the field changes only the field, never the contract object. getNote
 * returns the field's current text and needs onCreateView to have set rootView.
 */
package cz.solledor.mobile.itinerary.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.Contract;

import nil.android.dialog.BaseDialog;

//Dialog na zadani Note

public class NoteDialog extends BaseDialog {

    public View rootView;

    public static NoteDialog newInstance(Contract contract, OnButtonClickListener listener) {

        Bundle args = newInstace(listener);
        args.putParcelable("contract", contract);

        NoteDialog dialog = new NoteDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = STYLE_NORMAL, theme = R.style.noteDialog;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dialog_note, container, false);

        // The contract must be present in the arguments, since its comment is read from it
        // directly.
        Contract contract = getArguments().getParcelable("contract");

        EditText editTextView = rootView.findViewById(R.id.editText);
        editTextView.setText(contract.getTechnicianComment());
        editTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // Gaining focus forces the soft keyboard to stay visible for this dialog's window.
                if (hasFocus)
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        getDialog().setTitle(R.string.note_dialog_title);

        rootView.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dialog id 22; on save the listener reads the text through getNote.
                if (listener != null)
                    listener.dialogOnBtnClickListener(22, NoteDialog.this, DialogInterface.BUTTON_POSITIVE);
            }
        });

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel reports the same dialog id with BUTTON_NEGATIVE; the click does not
                // dismiss the dialog itself.
                if (listener != null)
                    listener.dialogOnBtnClickListener(22, NoteDialog.this, DialogInterface.BUTTON_NEGATIVE);
            }
        });


        return rootView;
    }

    /**
     * Returns whatever the field holds at the moment of the call, an empty string if the user
     * cleared it.
     */
    public String getNote() {
        return ((TextView) rootView.findViewById(R.id.editText)).getText().toString();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
