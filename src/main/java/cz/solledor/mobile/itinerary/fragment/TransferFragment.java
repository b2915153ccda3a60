/*
 * Lets the user pick who receives a set of spare parts and then submits the transfer to the
 * server. Two asynchronous requests are told apart by request id. Id 0 is sent from onCreate; it
 * fetches the user list for the current group and fills a filterable list once the list arrives.
 * Id 1 creates the transaction and is sent after the confirmation activity returns RESULT_OK for
 * request code 1. The parts come from the activity's intent and are passed to the confirmation
 * screen with the tapped user; the returned user and parts are what gets submitted. An empty reply
 * to the transaction request counts as success and closes the activity.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.activity.TransferConfirmActivity;
import cz.solledor.mobile.itinerary.model.SparePart;
import cz.solledor.mobile.itinerary.model.User;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.ParserUtil;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;
import cz.solledor.mobile.itinerary.widget.UserAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import nil.android.fragment.BaseFragment;
import nil.json.JSONArray;
import nil.json.JSONException;

import okhttp3.Response;

public class TransferFragment extends BaseFragment {

	/**
	 * Selected user.
	 */
	public User selectedUser;

	/**
	 * List of spare part which user select for transfer.
	 */
	public ArrayList sparePartList;

	/**
	 * List of users.
	 */
	public ArrayList userList;

	/**
	 * Adapter.
	 */
	public UserAdapter adapter;

	/**
	 * Base view.
	 */
	public View view;

	/**
	 * Filter text watcher.
	 */
	public TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Typing before the user list has loaded is ignored, since the adapter is created only
			// when the list response arrives.
			if (adapter != null) {
				adapter.getFilter().filter(s);
			}
		}
	};

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			selectedUser = data.getParcelableExtra("user");
			// The user and parts returned by the confirmation screen replace those held here, so
			// the submitted data is what was confirmed.
			sparePartList = data.getParcelableArrayListExtra("spare_parts");

			ArrayList list = new ArrayList();
			list.add(new RequestParam("ag", AppState.getActualGroup().getId()
					.toString()));
			list.add(new RequestParam("av", String.valueOf(selectedUser.getId())));

			Iterator iterator = sparePartList.iterator();
			while (iterator.hasNext()) {
				SparePart part = (SparePart) iterator.next();
				// One it_a[] parameter per part, encoded as part id, semicolon, quantity; part 42
				// with quantity 3 becomes 42;3.
				list.add(new RequestParam("it_a[]", part.getSparePartId() + ";"
						+ part.getQuantity()));
			}

			executeRequestAsyncJsonArray(RequestData.prepareUrl(
					"/cnt/mobilePlan/createTransaction", "https://"), list, 1);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sparePartList = getActivity().getIntent().getParcelableArrayListExtra(
				"spare_parts");

		ArrayList list = new ArrayList();
		list.add(new RequestParam("ag", AppState.getActualGroup().getId()
				.toString()));
		executeRequestAsyncJsonArray(RequestData.prepareUrl(
				"/cnt/mobilePlan/getUserList", "https://"), list, 0);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.fragment_transfer, container, false);
		this.view = v;

		ListView userListView = (ListView) v
				.findViewById(R.id.list_view_users);

		// When the view is rebuilt after the list has already loaded, the existing adapter is
		// reattached; otherwise the list stays empty until the response handler sets it.
		if (adapter != null && userList != null) {
			userListView.setAdapter(adapter);
		}

		userListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView parent, final View v,
					final int position, final long id) {
				User user = (User) adapter.getItem(position);
				if (user != null) {
					selectedUser = user;

					Intent i = new Intent(getActivity(),
							TransferConfirmActivity.class);
					i.putExtra("spare_parts", sparePartList);
					i.putExtra("user", selectedUser);
					// Request code 1 is what onActivityResult checks for before submitting the
					// transfer.
					AppState.startActivityForResult(TransferFragment.this, i, 1);
				}
			}
		});

		EditText txb = v.findViewById(R.id.searchbox);
		txb.addTextChangedListener(filterTextWatcher);
		txb.setFocusable(true);
		txb.setFocusableInTouchMode(true);

		return v;
	}

	@Override
	public void onDownloadDataListener(final Object data,
			final Response response, final int requestId) {
		super.onDownloadDataListener(data, response, requestId);

		if (requestId == 0) {
			userList = ParserUtil.parseUserList((JSONArray) data);
			adapter = new UserAdapter(getActivity(), userList);

			// Uses the view stored in onCreateView, so this expects the view to exist when the
			// user list response arrives.
			ListView userListView = (ListView) view
					.findViewById(R.id.list_view_users);
			userListView.setAdapter(adapter);

		} else if (requestId == 1) {
			// A non-empty reply is treated as a message: its first element is shown and the
			// activity stays open.
			if (((JSONArray) data).length() > 0) {
				try {
					Toast.makeText(getActivity(),
							((JSONArray) data).getString(0), Toast.LENGTH_SHORT)
							.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.transaction_success),
						Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
		}
	}
}
