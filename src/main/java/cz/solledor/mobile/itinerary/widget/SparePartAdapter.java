/*
 * Shows a filterable list of SparePart objects and highlights those that appear in a Contract's
 * spare part list. A map from spare part id to summed quantity is built from the contract at
 * construction and rebuilt on each notifyDataSetChanged, so getView and getQuantity read totals as
 * of the last refresh. Filtering searches a snapshot copy taken at construction and rewrites the
 * live list handed to ArrayAdapter. Each row shows name, contract quantity, external and supplier
 * codes, comment, stock quantity and a type badge.
 */
package cz.solledor.mobile.itinerary.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.SparePart;

import java.util.ArrayList;
import java.util.HashMap;

import nil.util.StringUtil;

public class SparePartAdapter extends ArrayAdapter {

    public Contract contract;
    /**
     * The same list object given to ArrayAdapter, so publishResults changes the visible rows by
     * rewriting it.
     */
    public ArrayList sparepartList;
    public SparePartAdapter.ArrayFilter mFilter;
    /**
     * Maps spare part id to the Float sum of that part's quantities on the contract; set by
     * initQuantityMap, so it is non-null once the constructor has run.
     */
    public HashMap qunatityMap;
    public final ArrayList sparepartListCopy = new ArrayList();

    /**
     * Constructor
     * @param context
     * @param sparepartList
     * @param contract
     */
    public SparePartAdapter(Context context, ArrayList sparepartList, Contract contract) {
        super(context, 0, sparepartList);
        this.contract = contract;
        this.sparepartList = sparepartList;
        this.sparepartListCopy.addAll(sparepartList);
        initQuantityMap();
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new SparePartAdapter.ArrayFilter();
        }
        return mFilter;
    }

    public class ArrayFilter extends Filter {

        @Override
        public Filter.FilterResults performFiltering(CharSequence prefix) {
            Filter.FilterResults results = new Filter.FilterResults();
            ArrayList newValues = new ArrayList();

            if (prefix != null && prefix.toString().length() > 0) {
                String filterSeq = StringUtil.normalize(prefix.toString().toLowerCase());
                for (SparePart sp: (ArrayList<SparePart>)sparepartListCopy) {

                    if (sp.toString().contains(filterSeq)) {
                        newValues.add(sp);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            } else {
                synchronized (sparepartListCopy) {
                    results.values = sparepartListCopy;
                    results.count = sparepartListCopy.size();
                }
            }

            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, Filter.FilterResults results) {
            sparepartList.clear();
            sparepartList.addAll((ArrayList)results.values);

            notifyDataSetChanged();
        }
    }

    /**
     * Return overall quantity for the spare part (contract)
     * @param sparePart
     * @return
     */
    public Float getQuantity(SparePart sparePart) {
        // Returns -1 when the part is not on the contract. A part that is on it with a total of 0
        // returns 0, so callers can tell the two cases apart.
        Float quantity = -1f;
        if (qunatityMap.containsKey(sparePart.getSparePartId())) {
            quantity = (Float)qunatityMap.get(sparePart.getSparePartId());
        }
        return quantity;
    }

    @Override
    public View getView(int position, View cv, final ViewGroup parent) {
        final SparePart sparePart = (SparePart)getItem(position);

        // Recycled views are reused here, so each row property below is set in every branch, to
        // keep one row's values from showing on another.
        if (cv == null) {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            cv = mInflater.inflate(R.layout.item_spare_part, parent, false);
        }

        TextView label = cv.findViewById(R.id.item_spare_part_label);
        TextView quantity = cv.findViewById(R.id.item_spare_part_quantity);
        TextView code = cv.findViewById(R.id.item_spare_part_code);
        TextView storeQuantity = cv.findViewById(R.id.item_spare_part_store_quantity);
        TextView itemSparePartComment = cv.findViewById(R.id.item_spare_part_comment);
        label.setText(sparePart.getName());

        if (qunatityMap.containsKey(sparePart.getSparePartId())) {
            // Quantity
            Float q = ((Float)qunatityMap.get(sparePart.getSparePartId()));
            // A part on the contract with a total of 0 shows a blank quantity but keeps the
            // highlighted background.
            if (q != 0) {
                quantity.setText(q.toString());
            } else {
                quantity.setText("");
            }

            // Light blue background
            cv.setBackgroundColor(0xff76c0da);
        } else {
            quantity.setText("");
            // White background
            cv.setBackgroundColor(Color.WHITE);
        }

        // Code
        if (sparePart.getCode() != null && sparePart.getCode().length() > 0 || sparePart.getExternalId() != null && sparePart.getExternalId().length() > 0) {
            code.setVisibility(View.VISIBLE);
            String eraCode = sparePart.getExternalId() != null && sparePart.getExternalId().length() > 0 ? sparePart.getExternalId() + " " : "";
            String supplierCode = sparePart.getCode() != null && sparePart.getCode().length() > 0 ? sparePart.getCode() : "";
            code.setText(eraCode + supplierCode);
        } else {
            code.setVisibility(View.GONE);
        }

        // Comment
        if (sparePart.getComment().length() > 0) {
            itemSparePartComment.setVisibility(View.VISIBLE);
            itemSparePartComment.setText(sparePart.getComment());
        } else {
            itemSparePartComment.setVisibility(View.GONE);
        }
         // Quantity in warehouse
        if (sparePart.getQuantity() > 0) {
            storeQuantity.setVisibility(View.VISIBLE);
            storeQuantity.setText(" (" + sparePart.getQuantity() + ")");
        } else {
            storeQuantity.setVisibility(View.GONE);
        }

        // spare type - spareTypeTitle
        TextView spareTypeTitle = cv.findViewById(R.id.spareTypeTitle);
        // Type 1 hides the badge; types 2 and 3 show it with their own text and background colour.
        switch (sparePart.getType()) {
            case 1:
                spareTypeTitle.setVisibility(View.GONE);
                break;
            case 2:
                spareTypeTitle.setVisibility(View.VISIBLE);
                spareTypeTitle.setText(R.string.spare_part_on_way);
                spareTypeTitle.setBackgroundColor(Color.parseColor("#54d200"));
                break;
            case 3:
                spareTypeTitle.setVisibility(View.VISIBLE);
                spareTypeTitle.setText(R.string.confirm_transfer_title);
                spareTypeTitle.setBackgroundColor(Color.parseColor("#81D0FF"));
                break;
        }

        return cv;
    }

    /**
     * Sums entries that share a spare part id; for example, entries for id 5 with 2.0 and 1.5
     * leave 3.5 under id 5. With no contract the map stays empty, so every row is white and
     * getQuantity returns -1.
     */
    public final void initQuantityMap() {
        qunatityMap = new HashMap();

        if (contract != null) {
            for (SparePart sp: (ArrayList<SparePart>)contract.getSparePartsList()) {
                Float quantity = sp.getQuantity();

                // Sum the quantities of entries with the same spare part id
                if (qunatityMap.containsKey(sp.getSparePartId())) {
                    quantity += (Float)qunatityMap.get(sp.getSparePartId());
                }

                qunatityMap.put(sp.getSparePartId(), quantity);
            }
        }
    }

    /**
     * Rebuilds the totals before notifying, so redrawn rows use the current contract. Because
     * publishResults calls this, every filter pass also rebuilds the map.
     */
    public void notifyDataSetChanged() {
        initQuantityMap();
        super.notifyDataSetChanged();
    }
}
