/*
 * Shows the current group's itineraries in a list and lets the user open, map, accept or reject
 * one through a popup menu. Network work runs through the base fragment: reload fetches the list
 * as request 0, sendItineraryEditRequest posts a status change as request 1, and
 * onDownloadDataListener dispatches their results by that id. A row click stores the tapped view
 * and itinerary in fields, and the menu handler and the request-1 result read them, so they refer
 * to the last tapped row. Detail screens are opened with request code 1, and onActivityResult uses
 * their result to patch or refresh the list.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.activity.ContractActivity;
import cz.solledor.mobile.itinerary.activity.ItineraryMapActivity;
import cz.solledor.mobile.itinerary.activity.SparePartOrderActivity;
import cz.solledor.mobile.itinerary.dialog.MenuDialog;
import cz.solledor.mobile.itinerary.model.Itinerary;
import cz.solledor.mobile.itinerary.model.MenuItem;
import cz.solledor.mobile.itinerary.model.MenuItemGroup;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.ColorUtil;
import cz.solledor.mobile.itinerary.util.ContractUtil;
import cz.solledor.mobile.itinerary.util.ParserUtil;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;
import cz.solledor.mobile.itinerary.widget.ItineraryAdapter;

import java.util.ArrayList;

import nil.android.fragment.BaseFragment;
import nil.json.JSONArray;

import okhttp3.Response;

/**
 * Fragment with the itinerary list
 */
public class ItineraryFragment extends BaseFragment {

	/**
	 * Parsed list from the last reload; it stays null until the first response arrives, and that
	 * null is what makes onCreateView start a load.
	 */
	public ArrayList<Itinerary> itineraryList;
	/**
	 * Shared with the ListView and kept across view recreation, so a new view reuses it instead of
	 * reloading.
	 */
	public ItineraryAdapter adapter;
	/**
	 * Row view and itinerary of the last click, read later by the menu handler and by the
	 * request-1 response.
	 */
	public View itemView;
	public Itinerary itinerary;
	public View view;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 1 is the code used for every ContractActivity launch here, so other results are
		// ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			Itinerary itinerary = data.getParcelableExtra("itinerary");

			if (adapter != null) {
				if (itinerary != null) {
					// Replaces the returned itinerary in place by id, or drops it when it no
					// longer has contracts; for example, a match at index 3 with an empty contract
					// list is removed and the rows below shift up. The loop breaks at the first
					// match, so the cached count is never used after a removal.
					for (int index = 0, len = adapter.getCount(); index < len; index++) {
						if (itinerary.getId() == ((Itinerary) adapter.getItem(index)).getId()) {
							adapter.remove(adapter.getItem(index));

							if (itinerary.getContractArrayList().size() > 0) {
								adapter.insert(itinerary, index);
							}

							break;
						}
					}

					adapter.notifyDataSetChanged();
				} else {
					// Without a returned itinerary there is nothing to patch, so the whole list is
					// fetched again.
					reload();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// An itinerary already in progress (positive id) is reopened at once in its detail screen,
		// before the list is shown.
		int itineraryID = ContractUtil.getActualItineraryId();

		if (itineraryID > 0) {
			final Intent intent = new Intent(getActivity(),
			                                 ContractActivity.class);

			intent.putExtra("itinerary_id",
			                itineraryID);
			AppState.startActivityForResult(this,
			                                intent,
			                                1);
		}
	}

	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_itinerary,
		                        container,
		                        false);

		final ListView listView = view.findViewById(R.id.list_view_itinerary);

		// When the view is recreated after data arrived, the existing adapter is attached again;
		// otherwise it is set when request 0 completes.
		if (adapter != null) {
			listView.setAdapter(adapter);
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
			                        View view,
			                        int position,
			                        long id) {
				if (adapter != null) {
					itemView = view;
					itinerary = (Itinerary) adapter.getItem(position);

					ArrayList<MenuItemGroup> group = new ArrayList<>();
					// Button ids 2 to 5 and dialog id 16 must match the switch in
					// dialogOnBtnClickListener.
					MenuItemGroup miGroup1 = new MenuItemGroup(getString(R.string.itinerary_dialog_title));
					miGroup1.addItem(new MenuItem(R.drawable.menu_edit,
					                              getString(R.string.itinerary_dialog_detail),
					                              3,
					                              true));
					miGroup1.addItem(new MenuItem(R.drawable.menu_show_on_map,
					                              getString(R.string.itinerary_dialog_map),
					                              2,
					                              true));
					group.add(miGroup1);

					MenuItemGroup miGroup2 = new MenuItemGroup();

					// Accept is offered only for status 2, which is also the status that reject
					// sets; any other status offers reject instead. Accepting sets status 3.
					if (itinerary.getStatus() == 2) {
						miGroup2.addItem(new MenuItem(R.drawable.menu_ok,
						                              getString(R.string.itinerary_dialog_accept),
						                              4));
					} else {
						miGroup2.addItem(new MenuItem(R.drawable.menu_delete,
						                              getString(R.string.itinerary_dialog_reject),
						                              5));
					}

					group.add(miGroup2);

					MenuDialog newMenuDialog = MenuDialog.newInstance(16,
					                                                  group,
					                                                  ItineraryFragment.this);

					newMenuDialog.show(getFragmentManager(),
					                   String.valueOf(16));
				}
			}
		});

		if (itineraryList == null) {
			reload();
		}

		return view;
	}

	@Override
	public void onDownloadDataListener(Object data,
	                                   Response response,
	                                   int id) {
		super.onDownloadDataListener(data,
		                             response,
		                             id);

		switch (id) {
			case 0:
				// Request 0 (reload) replaces both the list and the adapter, so every row is
				// rebuilt from server data.
				itineraryList = ParserUtil.parseItineraryListJSONArray((JSONArray) data);
				adapter = new ItineraryAdapter(getActivity(),
				                               itineraryList);

				final ListView listView = view.findViewById(R.id.list_view_itinerary);
				listView.setAdapter(adapter);
				break;
			case 1:
				// Request 1 (edit): only an empty array updates anything, and then only the
				// remembered row's status label and colour change, without rebuilding the list.
				if (((JSONArray) data).length() == 0) {
					final TextView text = itemView.findViewById(R.id.item_itinerary_status);
					ColorUtil.changeColorItineraryStatus(getActivity(),
					                                     itinerary,
					                                     text);
					text.setText(Itinerary.getStatusArray(getActivity())[itinerary.getStatus()]);
				}

				break;
			case 2:
				// Request 2: every status-4 entry is demoted to 3 before the selected itinerary
				// becomes 4 and is stored as the actual one. For example, list statuses [4,3,2]
				// with the third selected become [3,3,4].
				for (Itinerary i : itineraryList) {
					if (i.getStatus() == 4) {
						i.setStatus(3);
					}
				}

				itinerary.setStatus(4);
				ContractUtil.setActualItinerary(itinerary);
				adapter.notifyDataSetChanged();
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			reload();

			return true;
		}

		if (item.getItemId() == R.id.order_spare_parts) {
			final Intent intent = new Intent(getActivity(),
			                                 SparePartOrderActivity.class);

			AppState.startActivity(this,
			                       intent);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The warning label is hidden on every resume; view is already set because onCreateView
		// runs before onResume.
		final TextView textView = view.findViewById(R.id.itinerary_warning);
		textView.setVisibility(View.GONE);
	}

	@Override
	public void dialogOnBtnClickListener(int dialogId,
	                                     DialogFragment dialog,
	                                     int btnId) {
		super.dialogOnBtnClickListener(dialogId,
		                               dialog,
		                               btnId);

		if (dialogId == 16) {
			switch (btnId) {
				case 2: // Zobrazit na mape
					final Intent intentMap = new Intent(getActivity(),
					                                    ItineraryMapActivity.class);
					intentMap.putExtra("itinerary",
					                   itinerary);
					AppState.startActivity(this,
					                       intentMap);
					break;
				case 3: // Podrobne zobrazeni
					final Intent intent = new Intent(getActivity(),
					                                 ContractActivity.class);
					intent.putExtra("itinerary_id",
					                itinerary.getId());
					AppState.startActivityForResult(this,
					                                intent,
					                                1);
					break;
				case 4: // Prijmout
					// The status is changed on the model before the request is sent; the row label
					// follows only after the request-1 response.
					itinerary.setStatus(3);
					sendItineraryEditRequest(itinerary);
					break;
				case 5: // Odmitnout
					itinerary.setStatus(2);
					sendItineraryEditRequest(itinerary);
					break;
			}
		}

		// The dialog is dismissed for every dialog and button, including ids not handled above.
		dialog.dismiss();
	}

	public final void reload() {
		// The list is scoped to the current group through parameter ag, and the result arrives in
		// onDownloadDataListener as id 0.
		final ArrayList<RequestParam> params = new ArrayList<>();
		params.add(new RequestParam("ag",
		                            AppState.getActualGroup().getId().toString()));
		executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobilePlan/itineraryList",
		                                                    "https://"),
		                             params,
		                             0);
	}

	public final void sendItineraryEditRequest(Itinerary itinerary) {
		// Sends the itinerary id as ai and its already-updated status as ak; the reply comes back
		// as id 1.
		final ArrayList<RequestParam> params = new ArrayList<>();
		params.add(new RequestParam("ag",
		                            AppState.getActualGroup().getId().toString()));
		params.add(new RequestParam("ai",
		                            String.valueOf(itinerary.getId())));
		params.add(new RequestParam("ak",
		                            String.valueOf(itinerary.getStatus())));
		executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobilePlan/editItinerary",
		                                                    "https://"),
		                             params,
		                             1);
	}
}
