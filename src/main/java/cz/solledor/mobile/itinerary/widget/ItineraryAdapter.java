/*
 * Renders each Itinerary as a row with its start date, a coloured status label, the count of
 * unfinished contracts and the total count in parentheses. An itinerary with start time 0 is shown
 * as unassigned, with a dash and a fixed gradient.
 */
package cz.solledor.mobile.itinerary.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.Itinerary;
import cz.solledor.mobile.itinerary.util.ColorUtil;
import cz.solledor.mobile.itinerary.util.Formater;

import java.util.ArrayList;

/**
 * Adapter pro zobrazeni itineraru.
 */
public class ItineraryAdapter extends ArrayAdapter {

    /**
     * Konstruktor.
     * @param context Kontext aplikace.
     * @param objects Itinerare k vykresleni.
     */
    public ItineraryAdapter(Context context, ArrayList objects) {
        super(context, 0, objects);
    }

    /**
     * Vrati radek s itinerarem.
     * @param position  Pozice v listu.
     * @param convertView  Radek.
     * @param parent  Rodic radku.
     * @return Potrebny radek.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every item must be an Itinerary, or this cast throws.
        final Itinerary item = (Itinerary) getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_itinerary, parent, false);
        }

        TextView startTime = convertView.findViewById(R.id.item_itinerary_start_time);
        TextView status = convertView.findViewById(R.id.item_itinerary_status);
        TextView contractCount = convertView.findViewById(R.id.item_itinerary_contract_count);
        TextView remainingContractCount = convertView.findViewById(R.id.item_itinerary_remaining_contract_count);

        // The status is used as an index into the status label array, so it must lie within its
        // bounds; the lookup runs even for unassigned itineraries.
        final String statusLabel = Itinerary.getStatusArray(getContext())[item.getStatus()];
        final int remaining = item.getCountOfUnfinishedContracts();

        if (item.getStartTime() == 0) {
            // Start and end colours of the unassigned gradient, read from resources.
            int[] colors = new int[2];
            Resources resources = getContext().getResources();
            colors[0] = resources.getColor(R.color.status_itinerary_unassigned_start);
            colors[1] = resources.getColor(R.color.status_itinerary_unassigned_end);

            startTime.setText("-");
            status.setText(getContext().getString(R.string.itinerary_unassigned));
            ColorUtil.changeGradientColor(getContext(), status, colors);
        } else {
            status.setText(statusLabel);
            ColorUtil.changeColorItineraryStatus(getContext(), item, status);

            startTime.setText(nil.util.Formater.time(item.getStartTime(), Formater.getFormat(Formater.DATE)));
        }

        remainingContractCount.setText(Integer.toString(remaining));
        // One text colour when no contract remains unfinished, another otherwise.
        remainingContractCount.setTextColor(Color.parseColor(remaining == 0 ? "#767676" : "#f43030"));
        // Total contract count, e.g. "(5)" for five contracts.
        contractCount.setText("(" + item.getContractArrayList().size() + ")");

        return convertView;
    }

}
