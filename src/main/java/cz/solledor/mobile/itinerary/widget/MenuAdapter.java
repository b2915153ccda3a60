/*
 * Flattens a list of MenuItemGroup objects into rows for a list inside a MenuDialog and builds one
 * view per row. Each row is an ArrayList of MenuItem objects. A row holding a single header item
 * becomes a group title, or an empty spacer when the title is empty. A single non-header item
 * becomes one button. Otherwise the row is drawn as two side-by-side buttons from its first two
 * items. Every button stores its item's tag and, on click, passes it with the dialog id to the
 * dialog's current listener, while isFirstRowInGroup decides which rows get a slight upward
 * overlap.
 */
package cz.solledor.mobile.itinerary.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.dialog.MenuDialog;
import cz.solledor.mobile.itinerary.model.MenuItem;
import cz.solledor.mobile.itinerary.model.MenuItemGroup;
import cz.solledor.mobile.itinerary.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class MenuAdapter extends BaseAdapter {
    // Instance variables
    public MenuDialog menuDialog;
    public Context context;
    /**
     * Flattened rows of every group in group order; each element is an ArrayList of MenuItem, and
     * its index is the position used by getView and isFirstRowInGroup.
     */
    public ArrayList rows;

    // Constructor
    public MenuAdapter(MenuDialog menuDialog, ArrayList groups) {
        this.menuDialog = menuDialog;
        // Taken from the dialog's activity and used both for inflating layouts and for the
        // dp-to-pixel conversion of the row margin.
        this.context    = menuDialog.getActivity();
        this.rows       = new ArrayList();

        // Groups are appended in iteration order, so a header row returned by a group stays
        // directly above that group's item rows, which is what isFirstRowInGroup looks for.
        for (Iterator iter = groups.iterator(); iter.hasNext(); ) {
            MenuItemGroup g = (MenuItemGroup)iter.next();
            rows.addAll(g.getRows(menuDialog.getActivity()));
        }
    }

    // The BaseAdapter interface methods implementation
    public int       getCount()              { return rows.size();         }
    /**
     * Returns the whole row list rather than a single MenuItem; getView and isFirstRowInGroup cast
     * its elements themselves.
     */
    public ArrayList getItem(int pos)         { return (ArrayList)rows.get(pos); }
    public long      getItemId(int position) { return position;            }



    /**
     * A new view is inflated on every call and the recycled view cv is never reused, so margins,
     * tags and listeners set for one row cannot carry over to another.
     */
    public View getView(int position, View cv, ViewGroup parent) {
        LayoutInflater li = LayoutInflater.from(context);

        ArrayList    row = getItem(position);

        if (row.size() == 1) {
            MenuItem item = (MenuItem) row.get(0);

            if (item.isHeader()) {
                // A header with an empty title gets a spacer layout that has no title text to fill
                // in.
                if (item.getTitle().isEmpty()) {
                    cv = li.inflate(R.layout.menu_component_empty_group, parent, false);
                } else {
                    // New layout with title
                    cv = li.inflate(R.layout.menu_component_group, parent, false);
                    cv.setVisibility(View.VISIBLE);

                    // Group title
                    ((TextView)cv.findViewById(R.id.title)).setText(item.getTitle());
                }
            } else {
                // New layout with one button
                cv = li.inflate(R.layout.menu_component_item, parent, false);

                // Icon
                ((ImageView)cv.findViewById(R.id.icon)).setImageResource(item.getIconResId());

                // Title
                TextView title = cv.findViewById(R.id.title);
                title.setText(item.getTitle());

                // Margin. All rows except the first one in a group get a small negative top margin
                if (!isFirstRowInGroup(position)) {
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, -(int)Math.round(ScreenUtil.dpToPx(context, 0.4)), 0, 0);
                    cv.findViewById(R.id.menu_row).setLayoutParams(params);
                }

                // Button
                cv.setTag(Integer.valueOf(item.getTag()));
                cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is looked up at click time, so one set after the views were
                        // built is still used; when it is null the click does nothing.
                        nil.android.dialog.BaseDialog.OnButtonClickListener listener = menuDialog.getListener();

                        if (listener != null) {
                            listener.dialogOnBtnClickListener(menuDialog.getDialogId(), menuDialog, (Integer)v.getTag());
                        }
                    }
                });
            }
        } else {
            // Rows with more than one item use the two-button layout; only the first two items are
            // read.
            cv = li.inflate(R.layout.menu_component_double_item, parent, false);

            // Menu item 1
            MenuItem item1 = (MenuItem)row.get(0);

            // Icon
            ((ImageView)cv.findViewById(R.id.icon)).setImageResource(item1.getIconResId());

            // Title
            ((TextView)cv.findViewById(R.id.title)).setText(item1.getTitle());

            // Button
            View btn = cv.findViewById(R.id.menu_btn1);
            btn.setTag(Integer.valueOf(item1.getTag()));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nil.android.dialog.BaseDialog.OnButtonClickListener listener = menuDialog.getListener();

                    if (listener != null) {
                        listener.dialogOnBtnClickListener(menuDialog.getDialogId(), menuDialog, (Integer)v.getTag());
                    }
                }
            });

            // Menu item 2
            MenuItem item2 = (MenuItem)row.get(1);

            // Icon
            ((ImageView)cv.findViewById(R.id.icon2)).setImageResource(item2.getIconResId());

            // Title
            ((TextView)cv.findViewById(R.id.title2)).setText(item2.getTitle());

            // Button
            View btn2 = cv.findViewById(R.id.menu_btn2);
            btn2.setTag(Integer.valueOf(item2.getTag()));
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nil.android.dialog.BaseDialog.OnButtonClickListener listener = menuDialog.getListener();

                    if (listener != null) {
                        listener.dialogOnBtnClickListener(menuDialog.getDialogId(), menuDialog, (Integer)v.getTag());
                    }
                }
            });

            // Margin. All rows except the first one in a group get a small negative top margin
            if (!isFirstRowInGroup(position)) {
                ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, -(int)Math.round(ScreenUtil.dpToPx(context, 0.4)), 0, 0);
                cv.findViewById(R.id.menu_row).setLayoutParams(params);
            }
        }

        return cv;
    }


    // Helper methods
    public final boolean isFirstRowInGroup(int pos) {
        if (pos > 0) {
            ArrayList row = getItem(pos-1);
            MenuItem item = (MenuItem)row.get(0);

            if (item.isHeader()) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }

    }

}
