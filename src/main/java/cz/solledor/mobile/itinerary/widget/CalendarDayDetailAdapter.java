/*
 * Shows each Contract of a list as a row with its contract number and name, and passes the
 * Contract of a tapped row to the ItemClickListener given at construction.
 */
package cz.solledor.mobile.itinerary.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.Contract;

import java.util.ArrayList;

/**
 * Adapter pro zobrazeni seznamu kontraktu v detailu dne.
 */
public class CalendarDayDetailAdapter extends ArrayAdapter {

    /**
     * Interface pro obsluhu kliknuti na polozku.
     */
    public interface ItemClickListener {
        void onItemClick(Contract contract);
    }

    /**
     * Called on each row tap, so it must be non-null by then.
     */
    public ItemClickListener itemClickListener;

    /**
     * Konstruktor.
     * @param context Kontext aplikace.
     * @param objects Seznam kontraktu k vykresleni.
     * @param itemClickListener Posluchac pro polozky.
     */
    public CalendarDayDetailAdapter(Context context, ArrayList objects, ItemClickListener itemClickListener) {
        super(context, 0, objects);
        this.itemClickListener = itemClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every item must be a Contract, or this cast throws.
        final Contract contract = (Contract) getItem(position);
        // A recycled row is reused; only a missing row is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_calendar_day_detail, parent, false);
        }

        TextView contractNumberTextView = convertView.findViewById(R.id.contract_number);
        TextView contractTitleTextView = convertView.findViewById(R.id.contract_title);
        contractNumberTextView.setText(contract.getContract());
        contractTitleTextView.setText(contract.getName());

        // Replaced on each bind, so a recycled row reports the Contract it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onItemClick(contract);
            }
        });

        return convertView;
    }

}
