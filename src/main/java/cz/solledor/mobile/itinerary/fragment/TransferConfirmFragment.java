/*
 * Confirmation screen for a spare-part transfer: it reads the selected user and the chosen parts
 * from the activity's intent extras, shows the user's name as the title and lists each part with
 * its name, quantity and codes. Cancel ends the activity with RESULT_CANCELED. Confirm ends it
 * with RESULT_OK and a result intent that carries the same user and parts under the same "user"
 * and "spare_parts" keys, so the caller receives exactly what it sent.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.SparePart;
import cz.solledor.mobile.itinerary.model.User;

import java.util.ArrayList;
import java.util.List;

import nil.android.fragment.BaseFragment;

public class TransferConfirmFragment extends BaseFragment {

	public ListView listView;

	/**
	 * List of spare part which user select for transfer.
	 */
	public ArrayList spareParts;

	/**
	 * User for whom is parts transfer.
	 */
	public User user;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both extras are needed later: onCreateView reads the user's name and hands spareParts to
		// the adapter as its backing list.
		spareParts = getActivity().getIntent().getParcelableArrayListExtra(
				"spare_parts");
		user = getActivity().getIntent().getParcelableExtra("user");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_transfer_confirm,
				container, false);
		listView = view.findViewById(R.id.list);

		((TextView) view.findViewById(R.id.title)).setText(user.getName());

		ListAdapter adapter = new ListAdapter(getActivity(),
				android.R.layout.simple_list_item_1, spareParts);
		listView.setAdapter(adapter);

		view.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View view) {
						getActivity().setResult(Activity.RESULT_CANCELED);
						getActivity().finish();
					}
				});

		view.findViewById(R.id.btn_confirm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View view) {

						Intent data = new Intent();
						data.putExtra("user", user);
						data.putExtra("spare_parts", spareParts);
						getActivity().setResult(Activity.RESULT_OK, data);
						getActivity().finish();
					}
				});

		return view;
	}

	public class ListAdapter extends ArrayAdapter {

		public ListAdapter(Context context, int resource, List objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list supplies one and inflates item_spare_part only
			// otherwise.
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(getContext()).inflate(
						R.layout.item_spare_part, null);
			}

			SparePart part = (SparePart) getItem(position);
			if (part != null) {
				TextView label = (TextView) v
						.findViewById(R.id.item_spare_part_label);
				TextView quantity = (TextView) v
						.findViewById(R.id.item_spare_part_quantity);
				TextView code = (TextView) v
						.findViewById(R.id.item_spare_part_code);
				TextView storeQuantity = (TextView) v
						.findViewById(R.id.item_spare_part_store_quantity);

				label.setText(part.getName());
				quantity.setText(String.valueOf(part.getQuantity()));

				// The code line is shown when either the external id or the code is non-empty,
				// joined as external id, space, code: external id A1 and code X9 give "A1 X9",
				// only A1 gives "A1 " and only X9 gives "X9".
				if ((part.getCode() != null && part.getCode().length() > 0)
						|| (part.getExternalId() != null && part
								.getExternalId().length() > 0)) {
					code.setVisibility(View.VISIBLE);

					String codeStr = "";
					if (part.getExternalId() != null
							&& part.getExternalId().length() > 0) {
						codeStr += part.getExternalId() + " ";
					}

					if (part.getCode() != null && part.getCode().length() > 0) {
						codeStr += part.getCode();
					}

					code.setText(codeStr);
				} else {
					// Hidden explicitly because a reused row may still show a code from an earlier
					// part.
					code.setVisibility(View.GONE);
				}

				// The store quantity column is never shown on this screen.
				storeQuantity.setVisibility(View.GONE);
			}

			return v;

		}
	}
}
