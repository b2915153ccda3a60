/*
 * Shows a filterable list of User objects by name. The constructor keeps the list handed to
 * ArrayAdapter as userList and snapshots its contents into userListCopy. The filter searches that
 * snapshot and rewrites userList on the UI side, then notifies the list so it redraws. getView
 * inflates a fresh row for each non-null user.
 */
package cz.solledor.mobile.itinerary.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.User;

import java.util.ArrayList;

import nil.util.StringUtil;

public class UserAdapter extends ArrayAdapter {

    /**
     * The same list object given to ArrayAdapter, so rewriting it in publishResults changes what
     * is displayed.
     */
    public ArrayList userList;
    public UserAdapter.ArrayFilter mFilter;
    /**
     * Filled once in the constructor; users added to userList later are not searched by the
     * filter.
     */
    public final ArrayList userListCopy = new ArrayList();

    /**
     * Constructor
     * @param context
     * @param list
     */
    public UserAdapter(Context context, ArrayList list) {
        super(context, 0, list);
        this.userList = list;
        this.userListCopy.addAll(list);
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            // Created lazily on first request and reused afterwards.
            mFilter = new UserAdapter.ArrayFilter();
        }
        return mFilter;
    }

    public class ArrayFilter extends Filter {

        @Override
        public Filter.FilterResults performFiltering(CharSequence prefix) {
            Filter.FilterResults results = new Filter.FilterResults();
            ArrayList newValues = new ArrayList();

            if (prefix != null && prefix.toString().length() > 0) {
                // The query is lower-cased and normalized, then matched as a substring anywhere in
                // each user's toString().
                String filterSeq = StringUtil.normalize(prefix.toString().toLowerCase());
                for (User user: (ArrayList<User>)userListCopy) {

                    if (user.toString().contains(filterSeq)) {
                        newValues.add(user);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            } else {
                // An empty or null query returns the snapshot itself, restoring every user from
                // construction time.
                synchronized (userListCopy) {
                    results.values = userListCopy;
                    results.count = userListCopy.size();
                }
            }

            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Clearing before addAll keeps only the current result in the visible list.
            userList.clear();
            userList.addAll((ArrayList)results.values);

            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View cv, final ViewGroup parent) {
        final User user = (User)getItem(position);

        // For a null entry nothing is inflated and cv is returned unchanged.
        if (user != null) {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            cv = mInflater.inflate(R.layout.item_user, parent, false);

            ((TextView)cv.findViewById(R.id.item_user_name)).setText(user.getName());
        }

        return cv;
    }
}
