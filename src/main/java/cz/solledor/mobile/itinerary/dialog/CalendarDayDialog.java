/*
 * Shows one day's contracts as a list in a dialog without a title. The contracts travel as a
 * parcelable list in the arguments, and onCreateView hands them to CalendarDayDetailAdapter
 * together with a click listener. A tap on a contract closes the dialog and opens ServingActivity
 * with that contract in the contract extra.
 */
package cz.solledor.mobile.itinerary.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.activity.ServingActivity;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.widget.CalendarDayDetailAdapter;

import java.util.ArrayList;

import nil.android.dialog.BaseDialog;

public class CalendarDayDialog extends BaseDialog {

    /**
     * putParcelableArrayList requires the list elements to be Parcelable, so each Contract is
     * stored and restored through the arguments bundle.
     */
    public static CalendarDayDialog newInstance(ArrayList<Contract> list, OnButtonClickListener listener) {

        Bundle args = newInstace(listener);
        args.putParcelableArrayList("contract", list);

        CalendarDayDialog dialog = new CalendarDayDialog();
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
        View rootView = inflater.inflate(R.layout.dialog_calendar_day, container, false);

        ArrayList<Contract> list = getArguments().getParcelableArrayList("contract");


        CalendarDayDetailAdapter.ItemClickListener clickListener = new CalendarDayDetailAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Contract contract) {
                // The activity is kept in a local so it can still start ServingActivity after
                // dismiss has been called.
                Activity activity = getActivity();
                Intent intent = new Intent(getActivity(), ServingActivity.class);
                intent.putExtra("contract", contract);
                dismiss();
                activity.startActivity(intent);
            }
        };

        CalendarDayDetailAdapter scheduleAdapter = new CalendarDayDetailAdapter(getActivity(), list, clickListener);
        ((ListView)rootView.findViewById(R.id.list_view_contracts)).setAdapter(scheduleAdapter);

        return rootView;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
