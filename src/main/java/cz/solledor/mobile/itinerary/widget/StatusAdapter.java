/*
 * Supplies Status objects to a spinner. The closed spinner uses the platform's simple_spinner_item
 * layout, while getDropDownView inflates item_status for each drop-down row. Sub-statuses are
 * indented with an arrow prefix. Statuses that have sub-statuses are drawn grey with smaller
 * vertical padding, and their touch listener returns true so it consumes the touch. Statuses
 * without sub-statuses are styled like sub-statuses but without the prefix.
 */
package cz.solledor.mobile.itinerary.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.Status;
import cz.solledor.mobile.itinerary.model.SubStatus;
import cz.solledor.mobile.itinerary.util.ScreenUtil;

import java.util.ArrayList;

public class StatusAdapter extends ArrayAdapter {
    /**
     * 12 dp in pixels, truncated by the int cast. With 24 px, ordinary rows get 12 px side and 24
     * px vertical padding, and heading rows get 8 px vertical padding.
     */
    public int padding12;

    /**
     * Constructor
     * @param context
     * @param data
     */
    public StatusAdapter(Context context, ArrayList data) {
        super(context, android.R.layout.simple_spinner_item, data);
        padding12 = (int)ScreenUtil.dpToPx(getContext(), 12);
    }

    @Override
    public View getDropDownView(int position, View cv, ViewGroup parent) {
        Status status = (Status)getItem(position);

        LayoutInflater mInflater = LayoutInflater.from(getContext());
        // A fresh view is inflated for each row, so padding, colour and the touch listener never
        // carry over from another row.
        cv = mInflater.inflate(R.layout.item_status, parent, false);
        TextView vtitle = cv.findViewById(R.id.item_status);
        String title = status.getLabel();
        View.OnTouchListener ol = null;

        // SubStatus is checked first, so a sub-status is always styled as one whatever its own
        // sub-status list holds.
        if (status instanceof SubStatus) {
            vtitle.setPadding(padding12/2, padding12, padding12/2, padding12);
            title = "   ->  " + title;
            vtitle.setTextColor(Color.parseColor("#000000"));
            // Returning false leaves the touch to the normal drop-down handling.
            ol = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            };
        } else if (status.getSubStatusList().size() > 0) {
            // Status with sub statuses
            vtitle.setPadding(padding12/2, padding12/3, padding12/2, padding12/3);
            vtitle.setTextColor(Color.parseColor("#6c6c6c"));
            ol = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            };
        } else {
            // Status without sub statuses
            vtitle.setPadding(padding12/2, padding12, padding12/2, padding12);
            vtitle.setTextColor(Color.parseColor("#000000"));
            ol = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            };
        }

        vtitle.setText(title);

        cv.setOnTouchListener(ol);

        return cv;
    }
}
