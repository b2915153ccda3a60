/*
 * Shows one storage's spare parts and lets the user gather a selection in one of three modes:
 * order, search or transfer. The mode field (0 to 3) decides what an item tap does, what the menu
 * dialog (id 19) offers, the flags of the edit dialog (id 18) and whether initModeLayout shows the
 * title and button bar. A tap either adds a part to selectedSpareParts or opens the menu, whose
 * choices switch the mode, deselect a part, or confirm or decline a transfer. The complete button
 * sends an order, or opens a search result or transfer screen with the selection, and then
 * onCancelMode resets everything. Requests go through the activity, and their replies come back in
 * onDownloadDataListener, which rebuilds the adapter or reloads the list.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.activity.BaseActivity;
import cz.solledor.mobile.itinerary.activity.SparePartFindResultActivity;
import cz.solledor.mobile.itinerary.activity.StorageActivity;
import cz.solledor.mobile.itinerary.activity.TransferActivity;
import cz.solledor.mobile.itinerary.dialog.MenuDialog;
import cz.solledor.mobile.itinerary.dialog.SparePartDialog;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.MenuItem;
import cz.solledor.mobile.itinerary.model.MenuItemGroup;
import cz.solledor.mobile.itinerary.model.SparePart;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.ParserUtil;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;
import cz.solledor.mobile.itinerary.widget.SparePartAdapter;

import java.util.ArrayList;

import nil.android.fragment.BaseFragment;
import nil.json.JSONArray;
import nil.util.Configuration;

import okhttp3.Response;

public class StorageSparePartFragment extends BaseFragment {
	public View view;
	/**
	 * Read from the storage argument in onCreate; only 0 sends a list request, and 1 adds the
	 * transfer entries to the menu.
	 */
	public int storage;
	public int mode = 0; // standard, order, search, transfer
	public SparePartAdapter adapter;
	public ArrayList sparePartArrayList;
	public SparePart selectedSparePart;
	/**
	 * Parts chosen in the current mode; onCancelMode empties it, and deselecting its last entry
	 * returns mode to 0.
	 */
	public final ArrayList selectedSpareParts = new ArrayList();
	public LinearLayout buttonCover;
	public TextView modeTitle;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_spare_part, container, false);

        view = result;
        ListView listSpareParts = view.findViewById(R.id.list_view_spare_part);
		// When the view is rebuilt after data has arrived, the existing adapter is reattached;
		// otherwise onDownloadDataListener sets it.
		if (adapter != null && sparePartArrayList != null) listSpareParts.setAdapter(adapter);
		listSpareParts.setOnItemClickListener((av, v, position, id) -> {
			selectedSparePart = (SparePart) adapter.getItem(position);
			// Nothing happens when the adapter has no item at that position.
			if (selectedSparePart == null) return;
			// In an active mode, a part for which the adapter's getQuantity returns -1 is added to
			// the selection: through the edit dialog in order and transfer modes, and directly as
			// a copy in search mode. Any other tap, including every tap in mode 0, opens the menu.
			if (mode != 0 && adapter.getQuantity(selectedSparePart) == -1){
				if (mode == 1 || mode == 3){
					// Transfer mode accepts only parts of type 1; others get a toast and are not
					// added.
					if (mode == 3 && selectedSparePart.getType() != 1){
						Toast.makeText(getActivity(), getString(R.string.no_on_store), Toast.LENGTH_SHORT).show();
						return;
					}
					showSparePartDialog();
				} else {
					selectActualSparePart();
				}
			} else {
				// The tapped part is swapped for the first selection entry with the same id, so
				// the menu's deselect removes that entry.
				for (Object aSparePartsList : selectedSpareParts){
					SparePart spare = (SparePart) aSparePartsList;
					if (spare.getSparePartId() == selectedSparePart.getSparePartId()){
						selectedSparePart = spare;
						break;
					}
				}
				showMenuDialog();
			}
		});

        EditText search = result.findViewById(R.id.searchbox);
		search.addTextChangedListener(filterTextWatcher);
		search.setFocusable(true);
		search.setFocusableInTouchMode(true);
		
		buttonCover = result.findViewById(R.id.buttonCover);
        View cancelMode = result.findViewById(R.id.btn_cancel);
        cancelMode.setOnClickListener((View v) -> {
		    onCancelMode();
		});

		View completeMode = result.findViewById(R.id.btn_complete);
		completeMode.setOnClickListener((View view) -> {
				// The order sends and both intents read selectedSpareParts, so they must run
				// before onCancelMode below zeroes and clears it. In mode 0 only the reset
				// happens.
				switch (mode){
					case 1:
						sendOrderToServer();
						sendOrderByEmail();
						break;
					case 2:
						Intent searchIntent = new Intent(getActivity(), SparePartFindResultActivity.class);
						searchIntent.putExtra("spare_parts", selectedSpareParts);
						AppState.startActivity(StorageSparePartFragment.this, searchIntent);
						break;
					case 3:
						Intent transferIntent = new Intent(getActivity(), TransferActivity.class);
						transferIntent.putExtra("spare_parts", selectedSpareParts);
						AppState.startActivity(StorageSparePartFragment.this, transferIntent);
						break;
				}
				onCancelMode();
		});
		modeTitle = result.findViewById(R.id.modeTitle);

		// Runs only after modeTitle and buttonCover are found, since it sets their visibility.
		initModeLayout();
        return result;
    }

	@Override
	public void dialogOnBtnClickListener(int id, DialogFragment dialog, int buttonId) {
        super.dialogOnBtnClickListener(id, dialog, buttonId);
        // Id 18 is the edit dialog; its positive button adds the dialog's part to the selection,
        // while a cancel goes to dialogOnCancelListener.
        if (id == 18) {
			if (buttonId == Dialog.BUTTON_POSITIVE){
				SparePartDialog spareDialog = (SparePartDialog) dialog;
				selectedSparePart = spareDialog.getSparePart();
				selectedSpareParts.add(selectedSparePart);
				adapter.notifyDataSetChanged();
			}
		} else if (id == 19){
			// Button ids are the ones given to the MenuItems in showMenuDialog. For 1 and 3 the
			// mode is set before the edit dialog opens, so the dialog's flags follow the new mode.
			switch (buttonId){
				case 1:
					mode = 1;
					showSparePartDialog();
					break;
				case 2:
					mode = 2;
					selectActualSparePart();
					break;
				case 3:
					mode = 3;
					showSparePartDialog();
					break;
				case 4:
					// Deselecting the last part returns to mode 0.
					selectedSpareParts.remove(selectedSparePart);
					adapter.notifyDataSetChanged();
					if (selectedSpareParts.size() == 0) mode = 0;
					break;
				case 5:
					// 2 and 3 are sent as the new status for the selected part's transfer.
					setTransactionStatus(2);
					break;
				case 6:
					setTransactionStatus(3);
					break;
			}
		}
        dialog.dismiss();
        // Every dialog outcome ends by refreshing the mode title and buttons.
        initModeLayout();
	}

	@Override
	public void dialogOnCancelListener(int id, DialogFragment dialog){
		super.dialogOnCancelListener(id, dialog);
		// Cancelling the edit dialog right after choosing order or transfer from the menu leaves
		// an empty selection, so the mode drops back to 0.
		if (id == 18 && selectedSpareParts.size() == 0) mode = 0;
		dialog.dismiss();
		initModeLayout();
	}
	
	public final void downloadSparePartList() {
		// The list is requested only when storage is 0. Once that reply is in, the activity requests
		// the storage 1 list (request 0), so both lists load and reload through storage 0.
		if (storage == 0) {
			ArrayList<RequestParam> requestArray = new ArrayList<RequestParam>();
			requestArray.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
			requestArray.add(new RequestParam("at", String.valueOf(storage)));
			((BaseActivity)getActivity()).executeRequestAsync(RequestData.prepareUrl("/cnt/mobilePlan/getSparePartList", "https://"), requestArray, 1);
		}
	}

	/**
	 * The body is the user's full name, a blank line, then code, name, quantity and description
	 * for each selected part; one part gives 2 + 4 = 6 lines.
	 */
	public String getEmailText(){
	    StringBuilder sbEmail = new StringBuilder(Configuration.getString("user_full_name", "") + "\n");
	    sbEmail.append("\n");
		for (Object aSelectedSpareParts : selectedSpareParts) {
			SparePart spare = (SparePart) aSelectedSpareParts;
			sbEmail.append(spare.getCode()).append("\n");
			sbEmail.append(spare.getName()).append("\n");
			sbEmail.append(spare.getQuantity()).append("\n");
			sbEmail.append(spare.getDescription()).append("\n");
		}
		
		return sbEmail.toString();
	}
	
	/**
	 * Mode 0 hides the title and the button bar; modes 1 to 3 show both and set the matching
	 * title.
	 */
	public final void initModeLayout(){
		if (mode == 0) {
			modeTitle.setVisibility(View.GONE);
			buttonCover.setVisibility(View.GONE);
		} else {
			modeTitle.setVisibility(View.VISIBLE);
			buttonCover.setVisibility(View.VISIBLE);
			switch (mode) {
				case 1:
					modeTitle.setText(getString(R.string.mode_order));
					break;
				case 2:
					modeTitle.setText(getString(R.string.mode_search));
					break;
				case 3:
					modeTitle.setText(getString(R.string.mode_transfer));
					break;
			}
		}
	}
	
	/**
	 * Used by the cancel and complete buttons and after a transfer status reply; it needs the
	 * adapter to exist because it refreshes it.
	 */
	public final void onCancelMode(){
		//pokud se zrusi rezim, tak jsou vsechny vybrane polozky nuly, protoze se muzou v prubehu meni a odecitaji
		for (Object aSelectedSpareParts : selectedSpareParts) {
			SparePart spare = (SparePart) aSelectedSpareParts;
			spare.setQuantity(0);
			spare.setDescription("");
		}
		selectedSpareParts.clear();
		adapter.notifyDataSetChanged();
		mode = 0;
		selectedSparePart = null;
		initModeLayout();
	}
	
	public final void sendOrderByEmail() {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		// No MIME type is set; the mailto: data alone decides which apps can take the draft.
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.spare_part_email_subject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailText());		
		emailIntent.setData(Uri.parse("mailto:" + Configuration.getString("email", "")));
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(emailIntent);
	}
	
	public final void sendOrderToServer() {
		ArrayList<RequestParam> requestArray = new ArrayList<RequestParam>();
		requestArray.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
		// The order carries it_c_an as "0" and no contract id; each selected part then adds one
		// entry to each of the three index-aligned arrays.
		requestArray.add(new RequestParam("it_c_an", "0"));
		for (Object aSelectedSpareParts : selectedSpareParts) {
			SparePart spare = (SparePart) aSelectedSpareParts;
			requestArray.add(new RequestParam("it_a[]", String.valueOf(spare.getSparePartId())));
			requestArray.add(new RequestParam("it_c_ak[]", String.valueOf(spare.getQuantity())));
			requestArray.add(new RequestParam("an[]", spare.getDescription()));
		}

		// Request id 0 goes through the activity, which hands it to the my-storage page. Its reply
		// is parsed there as a spare part list, as a list download is, and replaces that page's
		// adapter.
		((BaseActivity)getActivity()).executeRequestAsync(RequestData.prepareUrl("/cnt/mobilePlan/orderSpareParts", "https://"), requestArray, 0);
	}
	
	public final void showSparePartDialog() {
		// The first flag is true only in order mode and the second in every other mode; in
		// transfer mode that gives false, true.
		SparePartDialog.newInstance(selectedSparePart, new ArrayList(), mode == 1,mode != 1, (BaseActivity) getActivity()).show(getFragmentManager(), String.valueOf(18));
	}
	
	public final void showMenuDialog() {
		ArrayList items = new ArrayList();
  		MenuItemGroup spareGroup = new MenuItemGroup();

		// In mode 0 the menu offers order (1) and find (2), and on storage 1 also transfer (3) for
		// a type 1 part, or confirm (5) and decline (6) for a type 3 part; in an active mode it
		// offers only deselect (4). These ids come back as buttonId in dialogOnBtnClickListener.
		if (mode == 0){	
			spareGroup.addItem(new MenuItem(R.drawable.menu_add, getString(R.string.spare_part_menu_order), 1, true));
			spareGroup.addItem(new MenuItem(R.drawable.menu_search, getString(R.string.spare_part_menu_find), 2, true));
			if (storage == 1 && selectedSparePart.getType() == 1) spareGroup.addItem(new MenuItem(R.drawable.menu_contracts, getString(R.string.spare_part_menu_transfer), 3, true));
			else if (storage == 1 && selectedSparePart.getType() == 3) { //preneseny
				spareGroup.addItem(new MenuItem(R.drawable.menu_contract_assign, getString(R.string.spare_part_menu_transfer_confirm), 5, true));
				spareGroup.addItem(new MenuItem(R.drawable.menu_contract_unassign, getString(R.string.spare_part_menu_transfer_decline), 6, true));
			}
		} else spareGroup.addItem(new MenuItem(R.drawable.menu_delete, getString(R.string.spare_part_menu_deselect), 4, true));
		items.add(spareGroup);
  		MenuDialog.newInstance(19, items, (BaseActivity) getActivity()).show(getFragmentManager(), String.valueOf(19));
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The argument defaults to 0, which makes this fragment the one that requests the list.
		storage = getArguments().getInt("storage", 0);
		downloadSparePartList();
	}

	public final void selectActualSparePart(){
		// A new SparePart built from all the tapped part's fields, so setting quantity 0 below
		// changes only the selected copy, not the listed part.
		SparePart spare = new SparePart(selectedSparePart.getSparePartId(),
				selectedSparePart.getAssignId(),
				selectedSparePart.getName(),
				selectedSparePart.getDescription(),
				selectedSparePart.getQuantity(),
				selectedSparePart.getGpsUnitId(),
				selectedSparePart.getCode(),
				selectedSparePart.getExternalId(),
				selectedSparePart.getType(),
				selectedSparePart.getTransferId(),
				selectedSparePart.getComment(),
				selectedSparePart.getFlag());
		selectedSpareParts.add(spare);
		spare.setQuantity(0);
		adapter.notifyDataSetChanged();
	}
	
	public final void setTransactionStatus(int status){
		//1 čeká
		//2 potvrzen
		//3 odmítnut
		ArrayList<RequestParam> requestArray = new ArrayList<RequestParam>();
		requestArray.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
		requestArray.add(new RequestParam("ak", String.valueOf(status)));
		// The transfer id comes from the part chosen in the menu; the reply arrives under request
		// id 2.
		requestArray.add(new RequestParam("au", String.valueOf(selectedSparePart.getTransferId())));
		((BaseActivity)getActivity()).executeRequestAsync(RequestData.prepareUrl("/cnt/mobilePlan/setTransferStatus", "https://"), requestArray, 2);
	}
	
	@Override
	public void onDownloadDataListener(Object data, Response response, int id) {
		super.onDownloadDataListener(data, response, id);
		switch (id) {
			// Ids 1 (list download) and 0 (order reply) both carry a spare part JSON array, and
			// each replaces the adapter.
			case 1: case 0:
				JSONArray json = (JSONArray) data;
				sparePartArrayList = ParserUtil.parseSparePartList(json, false);
				Contract contract = new Contract();
				// The selection reaches the new adapter through a fresh Contract, so the parts
				// chosen so far are passed along with the list.
				contract.setSparePartList(selectedSpareParts);
				adapter = new SparePartAdapter(getActivity(), sparePartArrayList, contract);
				ListView listview = view.findViewById(R.id.list_view_spare_part);
				listview.setAdapter(adapter);
				break;
			case 2:
				// After a transfer status change, the selection is reset and the list is requested
				// again through the central storage fragment.
				onCancelMode();
				StorageActivity.centralStorageSparePartFragment.downloadSparePartList();
				break;
		}
	}
	
	public final TextWatcher filterTextWatcher = new TextWatcher() {
	    public void afterTextChanged(Editable s) {
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	// Before the first reply there is no adapter, so typed text does not filter anything
	    	// until the list arrives.
	    	if (adapter != null) adapter.getFilter().filter(s);
	    }
	};
}
