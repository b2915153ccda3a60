/*
 * Dialog for entering a barcode: a text field prefilled from the barcode argument, plus save,
 * cancel and camera-reader buttons. Save and cancel report to the listener as the positive and
 * negative button. The reader button first asks for camera permission; once the permission
 * callback arrives, it reports with its own view id as the button id. The listener reads the typed
 * value through getBarCode, which needs onCreateView to have set rootView.
 */
package cz.solledor.mobile.itinerary.dialog;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.R;

import nil.android.dialog.BaseDialog;
import nil.util.Permission;
import nil.util.PermissionCallback;

//Dialog na zadani caroveho kodu

public class BarCodeDialog extends BaseDialog implements PermissionCallback{


    public View rootView;

    /**
     * The barcode is kept in the arguments, so onCreateView can read it back whenever the view is
     * built.
     */
    public static BarCodeDialog newInstance(String barCode, OnButtonClickListener listener) {

        Bundle args = newInstace(listener);
        args.putString("barcode", barCode);

        BarCodeDialog dialog = new BarCodeDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = STYLE_NORMAL, theme = R.style.myCoolDialog;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dialog_barcode, container, false);

        String barCode = getArguments().getString("barcode");

            // The reader button is shown whatever visibility the layout gives it.
            rootView.findViewById(R.id.btn_barcode_reader).setVisibility(View.VISIBLE);

            ((TextView)rootView.findViewById(R.id.barcode)).setText(barCode);
            ((TextView)rootView.findViewById(R.id.barcode)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Gaining focus forces the soft keyboard to stay visible for this dialog's
                    // window.
                    if (hasFocus)
                        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });

            rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // All buttons report dialog id 28.
                    if (listener != null)
                        listener.dialogOnBtnClickListener(28, BarCodeDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            });

            rootView.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.dialogOnBtnClickListener(28, BarCodeDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            });

            rootView.findViewById(R.id.btn_barcode_reader).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks the camera permission with this dialog as the callback; the reader
                    // request itself is sent from permissionCallback.
                    new Permission(BarCodeDialog.this, Manifest.permission.CAMERA, R.string.permission_camera).check();
                }
            });

        getDialog().setTitle(R.string.barcode_reader_dialog);

        return rootView;
    }

    @Override
    public void permissionCallback() {
        // The listener is told 500 ms later, through a Handler on the calling thread. The button
        // id is R.id.btn_barcode_reader, not a DialogInterface constant, so the listener can tell
        // it apart from save and cancel.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.dialogOnBtnClickListener(28, BarCodeDialog.this, R.id.btn_barcode_reader);
            }
        }, 500);
    }

    /**
     * A refused permission leaves the dialog unchanged.
     */
    @Override
    public void permissionCallbackFail() {
    }

    /**
     * Returns the field's current text, including the user's edits; call it only after
     * onCreateView.
     */
    public String getBarCode() {
        return ((TextView) rootView.findViewById(R.id.barcode)).getText().toString();
    }
}
