/*
 * Shows a filterable list of Operation objects, each with a label, an optional code and an
 * editable quantity field. The adapter keeps two lists: operationList is the live list handed to
 * ArrayAdapter and rewritten by the filter, and operationListCopy is a snapshot taken at
 * construction that the filter always searches. Text typed into a quantity field is parsed as a
 * float and reported through OperationCountListener; the adapter itself does not store the new
 * quantity.
 */
package cz.solledor.mobile.itinerary.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.Operation;

import java.util.ArrayList;

import nil.util.StringUtil;

public class OperationAdapter extends ArrayAdapter {


    /**
     * The same list object passed to ArrayAdapter, so the clear and addAll in publishResults
     * change what the list view shows.
     */
    public ArrayList operationList;
    public ArrayFilter mFilter;
    /**
     * Filled once in the constructor; later changes to operationList are not copied here.
     */
    public final ArrayList operationListCopy = new ArrayList();
    public OperationAdapter.OperationCountListener listener;

    /**
     * Constructor
     * @param context
     * @param operationList
     * @param listener
     */
    public OperationAdapter(Context context, ArrayList operationList, OperationAdapter.OperationCountListener listener) {
        super(context, 0, operationList);
        this.operationList = operationList;
        this.operationListCopy.addAll(operationList);
        this.listener = listener;
    }


    @Override
    public Filter getFilter() {
        // Created lazily on first request and then reused for every later filter call.
        if (mFilter == null) {
            mFilter = new ArrayFilter();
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
                // each operation's toString(), not only at its start.
                String filterSeq = StringUtil.normalize(prefix.toString().toLowerCase());
                for (Operation op: (ArrayList<Operation>)operationListCopy) {

                    if (op.toString().contains(filterSeq)) {
                        newValues.add(op);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            } else {
                // An empty or null query returns the snapshot list itself rather than a new list;
                // publishResults then copies its elements back into operationList.
                synchronized (operationListCopy) {
                    results.values = operationListCopy;
                    results.count = operationListCopy.size();
                }
            }

            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Clearing and refilling the shared list, then notifying, replaces the visible rows
            // with the filter result.
            operationList.clear();
            operationList.addAll((ArrayList)results.values);

            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View cv, final ViewGroup parent) {
        final Operation operation = (Operation)getItem(position);
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        // Each call inflates a fresh view, so each quantity field receives exactly one TextWatcher
        // for its own operation.
        cv = mInflater.inflate(R.layout.item_operation, parent, false);
        TextView label = cv.findViewById(R.id.item_operation_label);
        EditText quantity = cv.findViewById(R.id.item_operation_quantity);
        final TextView code = cv.findViewById(R.id.item_operation_code);

        label.setText(operation.getLabel());
        if (operation.getCode() != null && operation.getCode().length() > 0)
        {
            code.setVisibility(View.VISIBLE);
            code.setText(operation.getCode());
        }
        else
        {
            code.setVisibility(View.GONE);
        }
        // A quantity of zero or less leaves the field empty. The text is set before the watcher is
        // attached, so filling the field does not report a change.
        quantity.setText(operation.getQuantity() > 0 ? String.valueOf(operation.getQuantity()) : "");

        quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty text reports 0, and so does text Float.valueOf cannot parse, such as a
                    // lone "."; for example, "2.5" reports 2.5.
                    if (s.length() > 0) {
                        listener.onCountChange(operation, Float.valueOf(s.toString()));
                    } else {
                        listener.onCountChange(operation, 0f);
                    }
                } catch (NumberFormatException e) {
                    listener.onCountChange(operation, 0f);
                }
            }
        });
        return cv;
    }


    /**
     * Receives each quantity edit together with the operation it belongs to.
     */
    public interface OperationCountListener {
        public void onCountChange(Operation operation, Float f);
    }

}
