/*
 * Lists itineraries and their contracts as one drag-sortable list, with each itinerary's header
 * row followed by its contracts, all loaded from the itinerary list request. Tapping a contract
 * stores its row in position and opens a menu dialog. The dialog's answers come back through
 * dialogOnBtnClickListener, which reads position again to edit, navigate, change the date, show
 * the map, postpone, or toggle ride assignment. Dragging a contract moves it under the nearest
 * header above it and sends its new time and order. Date changes made through dialogs set
 * itineraryFragNeedReload, so the response to the date request (call 3) triggers a full reload.
 * The fragment also asks for fine location when the account permission requires it.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mobeta.android.dslv.DragSortListView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.activity.ContractMapActivity;
import cz.solledor.mobile.itinerary.activity.ServingActivity;
import cz.solledor.mobile.itinerary.activity.SettingActivity;
import cz.solledor.mobile.itinerary.activity.SparePartOrderActivity;
import cz.solledor.mobile.itinerary.activity.StorageActivity;
import cz.solledor.mobile.itinerary.dialog.DateTimePickerDialog;
import cz.solledor.mobile.itinerary.dialog.InfoDialog;
import cz.solledor.mobile.itinerary.dialog.MenuDialog;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.Itinerary;
import cz.solledor.mobile.itinerary.model.MenuItem;
import cz.solledor.mobile.itinerary.model.MenuItemGroup;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.Configuration;
import cz.solledor.mobile.itinerary.util.ContractUtil;
import cz.solledor.mobile.itinerary.util.Navigation;
import cz.solledor.mobile.itinerary.util.ParserUtil;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;
import cz.solledor.mobile.itinerary.widget.ContractAdapter;

import java.util.ArrayList;

import nil.android.activity.BaseFragmentActivity;
import nil.android.dialog.ConfirmDialog;
import nil.android.fragment.BaseFragment;
import nil.json.JSONArray;
import nil.util.PermissionCallback;

import okhttp3.Response;

/**
 * Implements PermissionCallback so that the hosting activity can report the outcome of the
 * location permission request back to this fragment.
 */
public class ContractFragment extends BaseFragment implements PermissionCallback {

    public static final String TAG = "ContractFragment";
    public View view;
    public ContractAdapter adapter;
    /**
     * Keyed by itinerary id and filled on each list response. Drops and screen launches look up a
     * contract's itinerary here through its itinerary id.
     */
    public SparseArray<Itinerary> itineraryHashMap = new SparseArray<>();
    /**
     * Adapter index of the most recently tapped row. Later dialog callbacks read it again, so it
     * must still point at the same row when the dialog answers.
     */
    public Integer position;
    /**
     * Need reload itineraries after changing contract date
     */
    public boolean itineraryFragNeedReload = false;
    /**
     * from and to are adapter positions in the mixed header and contract list. A drop at position
     * 0 is refused, so at least one itinerary header is always above the new place and the upward
     * search finds a destination.
     */
    public DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to && to != 0) {
                Contract contract = adapter.getContractItem(from);
                // A dragged itinerary header is no contract and stays in place.
                if (contract == null) {
                    return;
                }
                // Only contracts with flag bit 1 can be moved; any other contract shows the
                // not-owner toast and stays where it was.
                if (contract.isFlagSet(1)) {
                    // Removing and then inserting at the target makes the adapter order match the
                    // drop before the owning itinerary and order index are worked out from that
                    // order.
                    adapter.remove(contract);
                    adapter.insert(contract, to);
                    // Walks upward from the drop position to the nearest Itinerary row. The number
                    // of rows between that header and the contract becomes the order index. For
                    // example, a header at 3 and a drop at 5 give index 1.
                    int actIt = to;
                    Object obj;
                    // Find itinerary
                    while (actIt >= 0) {
                        obj = adapter.getItem(actIt);
                        if (obj instanceof Itinerary) {
                            Itinerary itinerary = (Itinerary) obj;
                            Itinerary oldItinerary = itineraryHashMap.get(contract.getItineraryId());
                            // The planned time is shifted by the gap between the old and new
                            // itinerary starts. For example, planned 5000, old start 1000 and new
                            // start 87400 give 5000 - (1000 - 87400) = 91400. Planned 5000, old
                            // start 90000 and new start 10000 give -75000, which the next check
                            // turns into 0.
                            int plannedTime = contract.getPlannedTime();
                            // Remove old offset time
                            plannedTime -= oldItinerary.getStartTime() - itinerary.getStartTime();
                            int index = to - actIt - 1;

                            // Any result below 86400 seconds (one day), including a negative one,
                            // is sent as 0.
                            if (plannedTime < 60 * 60 * 24) {
                                plannedTime = 0;
                            }
                            contract.setPlannedTime(plannedTime);
                            // The old itinerary loses the contract and the contract takes the new
                            // itinerary id only when the move crosses itineraries; addContract
                            // runs in both cases.
                            if (oldItinerary.getId() != itinerary.getId()) {
                                oldItinerary.removeContract(contract);
                                contract.setItineraryId(itinerary.getId());
                            }
                            itinerary.addContract(contract, index);
                            // Sends the shifted time together with the order index. No reload
                            // follows, because a drag does not set itineraryFragNeedReload.
                            changeContractDate(contract, plannedTime, index);
                            break;
                        }
                        actIt--;
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.you_are_not_owner, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The intent extra "itinerary_id" defaults to 0 when it is absent.
        ContractUtil.setActualItinerary(getActivity().getIntent().getIntExtra("itinerary_id", 0));
        reload();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Each menu entry is shown only when its account permission bit is set: 16 for the storage
        // entry and 2 for the spare parts order entry.
        menu.findItem(R.id.spare_parts_storage).setVisible(Configuration.hasPermission(16));
        menu.findItem(R.id.order_spare_parts).setVisible(Configuration.hasPermission(2));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_contract, container, false);
        // The location check runs each time the view is created, before the list is wired up.
        checkLocationReading();
        DragSortListView listView = view.findViewById(R.id.list_view_contract);
        // When the view is recreated after data has already arrived, the existing adapter is
        // reattached; otherwise the list response creates and sets it.
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        listView.setDropListener(onDrop);
        listView.setDragEnabled(true);

        // Inside the lambda the parameter named view shadows the field of the same name.
        listView.setOnItemClickListener((adapterView, view, i, id) -> {
            position = i;
            Contract contract = adapter.getContractItem(i);
            // An itinerary header row has no contract menu.
            if (contract == null) {
                return;
            }
            ArrayList<MenuItemGroup> menuItemGroups = new ArrayList<>();
            MenuItemGroup group = new MenuItemGroup(getString(R.string.contract_dialog_title));
            // The number passed to each MenuItem is the item value handled in case 17 of
            // dialogOnBtnClickListener. The date and postpone entries need flag bit 1. The ride
            // entry needs both permission bit 8 and flag bit 1, and its label follows the
            // contract's current onRide state.
            group.addItem(new MenuItem(R.drawable.menu_edit, getString(R.string.contract_dialog_edit), 1, true));
            group.addItem(new MenuItem(R.drawable.menu_navigate, getString(R.string.contract_dialog_navigate), 4, true));
            if (contract.isFlagSet(1)) {
                group.addItem(new MenuItem(R.drawable.menu_date, getString(R.string.contract_dialog_edit_date), 2, true));
            }
            group.addItem(new MenuItem(R.drawable.menu_show_on_map, getString(R.string.contract_dialog_map), 0, true));
            if (contract.isFlagSet(1)) {
                group.addItem(new MenuItem(R.drawable.menu_unset_date, getString(R.string.contract_dialog_postpone), 5, true));
            }
            if (Configuration.hasPermission(8) && contract.isFlagSet(1)) {
                if (contract.onRide()) {
                    group.addItem(new MenuItem(R.drawable.menu_contract_unassign, getString(R.string.option_contract_unassign), 6, true));
                } else {
                    group.addItem(new MenuItem(R.drawable.menu_contract_assign, getString(R.string.option_contract_assign), 6, true));
                }
            }
            menuItemGroups.add(group);
            // Type 17 is what dialogOnBtnClickListener switches on when the user picks an entry.
            MenuDialog dialog = MenuDialog.newInstance(17, menuItemGroups, this);
            dialog.show(getFragmentManager(), String.valueOf(17));
        });
        return view;
    }

    /**
     * Asks for fine location only when permission bit 32 is set and the permission is not yet
     * granted. It registers this fragment on a BaseFragmentActivity so that the result reaches
     * permissionCallback or permissionCallbackFail. permissionCallback runs this check again, and
     * the check does nothing once the permission is granted.
     */
    public final void checkLocationReading() {
        Log.e(TAG, "checkLocationReading()");
        if (Configuration.hasPermission(32) && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Activity activity = getActivity();
            if (activity instanceof BaseFragmentActivity) {
                ((BaseFragmentActivity) activity).setPermissionCallback(this);
            }
            // Request code 167 identifies this request in the activity's permission result.
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    167);
        }
    }

    @Override
    public void onDownloadDataListener(Object data, Response response, int callId) {
        super.onDownloadDataListener(data, response, callId);
        if (callId == 1) {
            // The rows list puts each itinerary directly before its contracts. Adapter positions
            // follow this order, which both the drop handler and getContractItem depend on.
            ArrayList<Itinerary> itineraries = ParserUtil.parseItineraryListJSONArray((JSONArray) data);
            if (itineraries.size() > 0) {
                ArrayList<Object> rows = new ArrayList<>();
                for (Itinerary itinerary : itineraries) {
                    itineraryHashMap.put(itinerary.getId(), itinerary);
                    rows.add(itinerary);
                    rows.addAll(itinerary.getContractArrayList());
                }
                adapter = new ContractAdapter(ContractFragment.this, rows);
                ListView listView = view.findViewById(R.id.list_view_contract);
                listView.setAdapter(adapter);
                // When a nonzero "push_contract_id" preference matches a loaded contract, the
                // preference is reset to 0 before ServingActivity starts, so that contract opens
                // only once. If no contract matches, the stored id is left as it is.
                int contractId = nil.util.Configuration.getInt("push_contract_id", 0);
                if (contractId > 0) {
                    for (Object o : rows) {
                        if (o instanceof Contract && ((Contract) o).getId() == contractId) {
                            nil.util.Configuration.set("push_contract_id", 0);
                            Intent intent = new Intent(getActivity(), ServingActivity.class);
                            intent.putExtra("itinerary", itineraryHashMap.get(((Contract) o).getItineraryId()));
                            intent.putExtra("contract", (Contract) o);
                            AppState.startActivity(this, intent);
                            break;
                        }
                    }
                }
            }
            else {
                // An empty response still installs an empty adapter, so rows from an earlier load
                // disappear.
                ArrayList<Object> rows = new ArrayList<>();
                adapter = new ContractAdapter(ContractFragment.this, rows);
                ListView listView = view.findViewById(R.id.list_view_contract);
                listView.setAdapter(adapter);
            }
        }
        else if (callId == 3) {
            // Call 3 is the response to the date change request. It reloads only after a picker or
            // postpone change, since those set the flag and a drag does not.
            if (itineraryFragNeedReload) {
                reload();
            }
        }
    }

    @Override
    public void dialogOnBtnClickListener(int type, DialogFragment dialog, int item) {
        super.dialogOnBtnClickListener(type, dialog, item);
        switch (type) {
            // Contract menu
            case 17:
                // Every branch except postpone reads the contract from position at the moment the
                // user answers the dialog.
                Contract contract;
                switch (item) {
                    // Edit
                    case 1:
                        contract = adapter.getContractItem(position);
                        Intent intent = new Intent(getActivity(), ServingActivity.class);
                        intent.putExtra("itinerary", itineraryHashMap.get(contract.getItineraryId()));
                        intent.putExtra("contract", contract);
                        // Request code 1 brings the edited contract back to onActivityResult.
                        AppState.startActivityForResult(this, intent, 1);
                        break;
                    // Navigate
                    case 4:
                        contract = adapter.getContractItem(position);
                        Navigation nav = new Navigation();
                        // A pref_navigation value of 1 selects the Waze package; any other value
                        // selects Google Maps.
                        String packageName = nil.util.Configuration.getInt("pref_navigation", 0) == 1 ? "com.waze" : "com.google.android.apps.maps";
                        nav.runNavigation(packageName, getActivity(), contract.getLat(), contract.getLng());
                        break;
                    // Edit date
                    case 2:
                        contract = adapter.getContractItem(position);
                        // The date picker opens when permission bit 1 is held or the status is not
                        // 4. Otherwise an info dialog of type 27 explains that the edit is
                        // refused.
                        if (Configuration.hasPermission(1) || contract.getStatus() != 4) {
                            DialogFragment dlg = DateTimePickerDialog.newInstance(contract, this);
                            dlg.show(getFragmentManager(), String.valueOf(23));
                        }
                        else {
                            InfoDialog dlg = InfoDialog.newInstance(27, getString(R.string.edit_finished_contract_not_permitted), this);
                            dlg.show(getFragmentManager(), String.valueOf(27));
                        }
                        break;
                    // Show on map
                    case 0:
                        intent = new Intent(getActivity(), ContractMapActivity.class);
                        intent.putExtra("contract", adapter.getContractItem(position));
                        AppState.startActivity(this, intent);
                        break;
                    // Postpone
                    case 5:
                        // Postponing first asks for confirmation. Type 30 then reads the contract
                        // from position once the user confirms.
                        DialogFragment dlg = ConfirmDialog.newInstance(30, getString(R.string.confirm_pospone_contract), this);
                        dlg.show(getFragmentManager(), String.valueOf(30));
                        break;
                    // Toggle ride assignment
                    case 6:
                        contract = adapter.getContractItem(position);
                        // The flag is flipped locally first, and the new state is sent as "1" or
                        // "0". Call id 2 has no branch in onDownloadDataListener.
                        contract.setOnRide(!contract.onRide());
                        boolean onRide = contract.onRide();
                        ArrayList<RequestParam> params = new ArrayList<>();
                        params.add(new RequestParam("it_c_a", String.valueOf(contract.getId())));
                        params.add(new RequestParam("as", onRide ? "1" : "0"));
                        executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobilePlan/assignContractToRide", "https://"), params, 2);
                        break;
                }
                break;
            // Date and time picker
            case 23:
                if (item == DialogInterface.BUTTON_POSITIVE) {
                    contract = adapter.getContractItem(position);
                    itineraryFragNeedReload = true;
                    // The picker's timestamp is sent without an order, because the two-argument
                    // overload passes -1.
                    long timestamp = ((DateTimePickerDialog) dialog).getTimestamp();
                    changeContractDate(contract, timestamp);
                }
                break;
            // Postpone confirmation
            case 30:
                if (item == DialogInterface.BUTTON_POSITIVE) {
                    contract = adapter.getContractItem(position);
                    itineraryFragNeedReload = true;
                    // A timestamp of 0 sent through the date endpoint is how a postpone is
                    // expressed.
                    long timestamp = 0l;
                    changeContractDate(contract, timestamp);
                }
                break;
        }
        // Each dialog is dismissed after handling, including types and items that match no case.
        dialog.dismiss();
    }

    /**
     * Passes order -1, so the request carries no "ao" parameter.
     */
    public final void changeContractDate(Contract contract, long timestamp) {
        changeContractDate(contract, timestamp, -1);
    }

    public final void changeContractDate(Contract contract, long timestamp, int order) {
        ArrayList<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
        params.add(new RequestParam("it_c_a", String.valueOf(contract.getId())));
        params.add(new RequestParam("it_c_ac", String.valueOf(timestamp)));
        // The order is sent only for non-negative values, which come from drag drops.
        if (order >= 0) {
            params.add(new RequestParam("ao", String.valueOf(order)));
        }
        // Call id 3 routes the response to the reload check in onDownloadDataListener.
        executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobilePlan/changeConstractDate", "https://"), params, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Returned from the serving screen
            case 1:
                // Replaces every row whose contract id matches the returned contract, at the same
                // index, so the list shows the edited data. Header rows have no contract and are
                // skipped. Each remove is paired with an insert, so the row count stays the same
                // during the loop.
                if (resultCode == Activity.RESULT_OK) {
                    Contract contract = data.getParcelableExtra("contract");
                    if (adapter != null) {
                        int i = 0, cnt = adapter.getCount();
                        while (i < cnt) {
                            Contract item = adapter.getContractItem(i);
                            if (item != null && contract.getId() == item.getId()) {
                                adapter.remove(adapter.getItem(i));
                                adapter.insert(contract, i);
                            }
                            i++;
                        }
                    }
                }
                break;
            // Returned from the settings screen
            case 2:
                // Returning from settings reloads the list, since the hide preferences sent by
                // reload may have changed there.
                reload();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            reload();
            return true;
        }
        else if (item.getItemId() == R.id.spare_parts_storage) {
            Intent intent = new Intent(getActivity(), StorageActivity.class);
            AppState.startActivity(this, intent);
            return true;
        }
        else if (item.getItemId() == R.id.setting) {
            Intent intent = new Intent(getActivity(), SettingActivity.class);
            AppState.startActivityForResult(this, intent, 2);
            return true;
        }
        else if (item.getItemId() == R.id.order_spare_parts) {
            Intent intent = new Intent(getActivity(), SparePartOrderActivity.class);
            AppState.startActivity(this, intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends the same parameters as the calendar's list request under call id 1.
     */
    public final void reload() {
        ArrayList<RequestParam> params = new ArrayList<>();
        params.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
        params.add(new RequestParam("ar", nil.util.Configuration.getBoolean("hide_finished_contracts", false) ? "1" : "0"));
        params.add(new RequestParam("aw",
                nil.util.Configuration.getBoolean("hide_postponed_contracts", false) ? "1" : "0"));
        params.add(new RequestParam("a_f", String.valueOf(nil.util.Configuration.getAppVersionCode(getActivity()))));
        executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobilePlan/itineraryList", "https://"), params, 1);
        // Cleared right after the request is sent, so the next date change response reloads only
        // if another dialog change sets the flag again.
        itineraryFragNeedReload = false;
    }

    @Override
    public void permissionCallback() {
        // Runs the check again after the activity reports a result, so no request is made once the
        // permission is held.
        checkLocationReading();
    }

    @Override
    public void permissionCallbackFail() {
        // After a refusal, shows a toast and opens this app's system details screen so the user
        // can grant location there.
        Toast.makeText(getActivity(), R.string.location_required, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getActivity().getPackageName());
        intent.setData(uri);
        getActivity().startActivity(intent);
    }
}
