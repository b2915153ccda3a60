/*
 * Finds which users hold the spare parts handed to the hosting activity and lists them. onCreate
 * reads the parts from the activity's intent and sends one asynchronous JSON-array request
 * carrying their ids; onCreateView inflates the list. When the response arrives,
 * onDownloadDataListener turns each row into a FindSparePartResultItem, sorts users by how many
 * parts they have in stock and binds them through ListAdapter, which draws each user's name,
 * tappable phone number and parts. The download callback uses the listView and baseView fields
 * that onCreateView sets.
 */
package cz.solledor.mobile.itinerary.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.SparePart;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nil.android.fragment.BaseFragment;
import nil.json.JSONArray;
import nil.json.JSONException;

import okhttp3.Response;

public class SparePartFindResultFragment extends BaseFragment {
    public ListView listView;
    public View baseView;
    /**
     * Parts passed in the hosting activity's intent under the key "spare_parts"; their ids make up
     * the request.
     */
    public ArrayList<SparePart> spareParts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get spare parts
        spareParts = this.getActivity().getIntent().getParcelableArrayListExtra(
                "spare_parts");

        ArrayList<RequestParam> params = new ArrayList<>();

        // Every id goes under the same repeated key "it_a[]", one parameter per part; an empty
        // list sends no ids.
        for (SparePart sparePart : spareParts) {
            params.add(new RequestParam("it_a[]", String.valueOf(
                    sparePart.getSparePartId())));
        }

        // Request code 0 is passed along, but the download callback treats every result the same
        // way without checking it.
        this.executeRequestAsyncJsonArray(
                RequestData.prepareUrl("/cnt/mobilePlan/whoHasSparePart", "https://"),
                params, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        baseView = inflater.inflate(R.layout.fragment_spare_part_find_result, container, false);
        // set ListView
        listView = baseView.findViewById(R.id.list);

        return baseView;
    }

    /**
     * Na konci stahování dat
     * @param data data
     * @param response response
     * @param requestCode request code
     */
    @Override
    public void onDownloadDataListener(Object data, Response response, int requestCode) {
        super.onDownloadDataListener(data, response, requestCode);
        JSONArray result = (JSONArray) data;
        ArrayList<FindSparePartResultItem> items = new ArrayList<>();
        // parsing stops at the first malformed item
        try {
            for (int i = 0; i< result.length();i++) {
                JSONArray row = result.getJSONArray(i);
                items.add(new FindSparePartResultItem(row.getString(0),
                    row.getString(1), row.getJSONArray(2)));
            }
        } catch (JSONException jsonEx) {
            // The exception is only logged, so the users parsed before the bad row are still
            // sorted and shown.
            jsonEx.printStackTrace();
        }

        // most available spare parts first
        Collections.sort(items, new Comparator<FindSparePartResultItem>() {
            public int compare(FindSparePartResultItem item1, FindSparePartResultItem item2)
            {
                // Sorts descending by the count of parts with quantity above zero; e.g. A with 3
                // and B with 1 gives 1 - 3 = -2, so A comes first. Collections.sort is stable, so
                // users with equal counts keep the server's order.
                return item2.getCountOfAvaibleSpareParts() - item1.getCountOfAvaibleSpareParts();
            }
        });

        // The simple_list_item_1 id goes to ArrayAdapter, but getView inflates its own row layout,
        // so that resource is never used for rows.
        ListAdapter listAdapter = new ListAdapter(this.getActivity(), android.R.layout.simple_list_item_1, items);
        listView.setAdapter(listAdapter);

        // The "nobody has it" notice shows whenever no row was parsed, whether the response was
        // empty or its first row was malformed.
        if (items.size() > 0) {
            baseView.findViewById(R.id.nobodyHaveIt).setVisibility(View.GONE);
        } else {
            baseView.findViewById(R.id.nobodyHaveIt).setVisibility(View.VISIBLE);
        }
    }



    /**
     * Raw ArrayAdapter over FindSparePartResultItem objects; getView casts each item back to that
     * type.
     */
    public class ListAdapter extends ArrayAdapter {
        public ListAdapter(
                Context context, int textViewResourceId, List objects)
        {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            // Recycled rows are reused as they are, so every field below is set again and the
            // parts box is cleared to keep the previous user's data out.
            final View view = (convertView == null) ? inflater.inflate(R.layout.item_find_spare_part, null) :
                    convertView;

            final Object item = this.getItem(position);

            if (item != null) {

                TextView phoneText = view.findViewById(R.id.item_spare_part_phone_number);

                phoneText.setText(((FindSparePartResultItem)item).phone);

                ((TextView) view.findViewById(R.id.userName)).setText(((FindSparePartResultItem)item).userName);

                ViewGroup spareList = view.findViewById(R.id.spareListBox);
                // Needed because a recycled row still holds the part views added for the user it
                // showed before.
                spareList.removeAllViews();

                for (SparePart sparePart : ((FindSparePartResultItem)item).spareParts ) {

                    View sparePartBox = inflater.inflate(R.layout.item_spare_part, null);

                    TextView tvSparePartLabel = sparePartBox.findViewById(R.id.item_spare_part_label);
                    TextView tvSparePartQuantity = sparePartBox.findViewById(R.id.item_spare_part_quantity);
                    TextView tvSparePartCode = sparePartBox.findViewById(R.id.item_spare_part_code);
                    TextView tvSPStoreQuantity = sparePartBox.findViewById(R.id.item_spare_part_store_quantity);

                    tvSparePartLabel.setText(sparePart.getName());
                    tvSparePartQuantity.setText(String.valueOf(sparePart.getQuantity()));

                    // The code line appears when the external id or the code is non-empty and
                    // shows the external id, a space, then the code; e.g. external id "X1" and
                    // code "A7" give "X1 A7", and only "X1" gives "X1 ".
                    if (sparePart.getCode() != null && sparePart.getCode().length() > 0 ||
                            sparePart.getExternalId() != null && sparePart.getExternalId().length() > 0) {
                        tvSparePartCode.setVisibility(View.VISIBLE);

                        String externalIdCode = "";

                        if (sparePart.getExternalId() != null && sparePart.getExternalId().length() > 0) {
                            externalIdCode = sparePart.getExternalId() + " ";
                        }

                        if (sparePart.getCode() != null && sparePart.getCode().length() > 0) {
                            externalIdCode += (sparePart.getCode());
                        }

                        tvSparePartCode.setText(externalIdCode);
                    } else {
                        tvSparePartCode.setVisibility(View.GONE);
                    }

                    // The store quantity field stays hidden for every part in this list.
                    tvSPStoreQuantity.setVisibility(View.GONE);
                    spareList.addView(sparePartBox);
                }

                final String phone = ((FindSparePartResultItem)item).phone;

                // A non-empty number is underlined and becomes tappable; an empty one hides the
                // field, which matters for recycled rows that showed a number before.
                if (phone.length() > 0) {

                    phoneText.setVisibility(View.VISIBLE);
                    phoneText.setPaintFlags(phoneText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    phoneText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_DIAL opens the dialer with the number filled in and places no
                            // call; startActivity here is the enclosing fragment's.
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("tel:" + phone));
                            startActivity(intent);
                        }
                    });
                } else {

                    phoneText.setVisibility(View.GONE);

                }
            }

            return view;
        }
    }

    /**
     * One user from the response: the name, the phone number and the parts that user holds.
     */
    public class FindSparePartResultItem {
        public String phone;
        public String userName;
        public ArrayList<SparePart> spareParts = new ArrayList<>();


        /**
         * Takes the user name first and the phone second, matching elements 0 and 1 of each
         * response row.
         */
        public FindSparePartResultItem(String userName, String phone, JSONArray spPrts) throws JSONException
        {

            this.userName = userName;
            this.phone = phone;

            for (int i = 0; i < spPrts.length(); i++) {
                JSONArray sp_item = spPrts.getJSONArray(i);

                // Only element 0 (a string) and element 1 (an int) of each part array are read;
                // the other constructor arguments are fixed values. A malformed part throws
                // JSONException to the caller's loop, which stops parsing there.
                SparePart s = new SparePart(
                        0,
                        0, sp_item.getString(0), "",
                        sp_item.getInt(1),
                        0,
                        "",
                        "",
                        1,
                        0,
                        "",
                        0
                );

                spareParts.add(s);
            }
        }



        /**
         * Sort key for the result list: the number of parts with quantity above zero, e.g.
         * quantities 2, 0 and 5 give 2.
         */
        public int getCountOfAvaibleSpareParts() {
            int r = 0;

            for (SparePart sparePart : spareParts) {
                if (sparePart.getQuantity() > 0) {
                    r++;
                }
            }

            return r;
        }
    }


}
