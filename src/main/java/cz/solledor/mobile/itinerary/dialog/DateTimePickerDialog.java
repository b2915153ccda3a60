/*
 * Dialog with a date picker and a 24-hour time picker. Save and cancel report to the listener with
 * the positive or negative button. getTimestamp turns the picked date and time into seconds since
 * the Unix epoch, reading the pickers directly, so it reflects their state at the moment of the
 * call and needs onCreateView to have set rootView.
 */
package cz.solledor.mobile.itinerary.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.Contract;

import java.util.GregorianCalendar;

import nil.android.dialog.BaseDialog;

public class DateTimePickerDialog extends BaseDialog {

    public View rootView;

    public static DateTimePickerDialog newInstance(Contract contract, OnButtonClickListener listener) {

        Bundle args = newInstace(listener);
        args.putParcelable("contract", contract);

        DateTimePickerDialog dialog = new DateTimePickerDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = STYLE_NO_TITLE, theme = 0;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dialog_time_date_picker, container, false);

        TimePicker timePicker = rootView.findViewById(R.id.dialog_time_date_picker_time);
        // Hours are shown as 0 to 23 instead of AM and PM.
        timePicker.setIs24HourView(true);

        getDialog().setTitle(R.string.dialog_time_date_picker_title);

        rootView.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dialog id 23; on save the listener reads the value through getTimestamp.
                if ( listener !=null)
                    listener.dialogOnBtnClickListener(23, DateTimePickerDialog.this, DialogInterface.BUTTON_POSITIVE);
            }
        });

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel reports the same dialog id with BUTTON_NEGATIVE; the click does not
                // dismiss the dialog itself.
                if ( listener !=null)
                    listener.dialogOnBtnClickListener(23, DateTimePickerDialog.this, DialogInterface.BUTTON_NEGATIVE);
            }
        });

        return rootView;
    }

    /**
     * DatePicker months are 0-based like GregorianCalendar's, so they pass through unchanged. The
     * calendar uses the device's default time zone, with seconds and milliseconds at zero.
     * Dividing milliseconds by 1000 gives whole seconds; for example, a moment one hour after the
     * epoch in UTC yields 3600.
     */
    public long getTimestamp() {

        TimePicker timePicker = rootView.findViewById(R.id.dialog_time_date_picker_time);
        DatePicker datePicker =rootView.findViewById(R.id.dialog_time_date_picker_date);

        GregorianCalendar calendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());

        return calendar.getTimeInMillis()/1000;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
