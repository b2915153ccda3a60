/*
 * Lists the spare parts for a contract, filters them by typed or QR-scanned text, and adds, edits
 * or deletes the contract's assignments of those parts through server requests. The contract comes
 * from the activity intent. onCreate starts the flag request (id 3) and the part list request (id
 * 0). onDownloadDataListener dispatches every reply by request id, with 1 for delete and 2 for
 * save. Dialog ids 18 (edit form), 19 (edit/delete menu) and 20 (pick one assignment) report back
 * through dialogOnBtnClickListener, which shares state in selectedSparePart,
 * selectedSparePartAssings and action. After each save or delete, the updated contract is set as
 * the activity result.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.dialog.ListDialog;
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
import nil.util.Permission;
import nil.util.PermissionCallback;

import okhttp3.Response;

public class SparePartFragment extends BaseFragment implements PermissionCallback {
    /**
     * Parsed from the id 0 reply; the adapter is built over it.
     */
    public ArrayList<SparePart> sparePartArrayList;
    /**
     * The part that the next dialog, save or delete acts on. saveSparePartAssign replaces it with
     * the dialog's part, so the id 2 reply updates that object.
     */
    public SparePart selectedSparePart;
    /**
     * The contract's assignments whose part id matches the tapped list item. Rebuilt on every tap.
     */
    public ArrayList<SparePart> selectedSparePartAssings;
    public SparePartAdapter adapter;
    public View view;
    public Contract contract;
    /**
     * Flags parsed from the id 3 reply and handed to SparePartDialog. Null until that reply
     * arrives.
     */
    public ArrayList sparePartFlags;
    /**
     * 0 means edit and 1 means delete. Set from menu dialog 19 and read when list dialog 20
     * returns a choice.
     */
    public int action;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
        // Every request except the flag list sends this contract's id, and setResult returns this
        // same object.
        contract = intent.getParcelableExtra("contract");

        downloadSparePartFlagList();
        downloadSparePartList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_contract_spare_part, container, false);

        ListView listView = view.findViewById(R.id.list_view_spare_part);

        // When the view is recreated after the list has already arrived, the existing adapter is
        // reattached; otherwise the id 0 reply sets it.
        if (adapter != null && sparePartArrayList != null) {
            listView.setAdapter(adapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                // Umožnění editace
                selectedSparePart = (SparePart) adapter.getItem(i);

                selectedSparePartAssings = new ArrayList<>();
                for (SparePart sparePart : contract.getSparePartsList()) {
                    if (sparePart.getSparePartId() == selectedSparePart.getSparePartId()) {
                        // Copies the list item's stock quantity onto each matching assignment, so
                        // the dialogs show current stock.
                        sparePart.setStoreQuantity(selectedSparePart.getStoreQuantity());
                        selectedSparePartAssings.add(sparePart);
                    }
                }

                // If the part already has assignments, the edit/delete menu opens. Otherwise the
                // form opens directly for the tapped list item to create a new assignment.
                if (selectedSparePartAssings.size() > 0) {
                    showMenuDialog();
                } else {
                    showSparePartDialog();
                }
            }
        });

        ImageView qr = view.findViewById(R.id.searchbox_qr);
        qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new Permission is built on each tap with this fragment as the callback, so a
                // granted camera permission leads to permissionCallback, which starts the scan.
                Permission permission = new Permission(SparePartFragment.this, Manifest.permission.CAMERA, R.string.permission_camera);
                permission.check();
            }
        });

        EditText txtSearchBox = view.findViewById(R.id.searchbox);
        // Each keystroke filters the adapter; before the list arrives the adapter is null and
        // typing does nothing.
        txtSearchBox.addTextChangedListener(filterTextWatcher);

        txtSearchBox.setFocusable(true);
        txtSearchBox.setFocusableInTouchMode(true);

        return view;
    }

    public final void downloadSparePartList() {
        // ag - Id aktuální skupiny;
        // it_c_a - Id (kód) zakázky;
        // - Typ seznamu (číslo) 0 - všechny náhradní díly, 1 - přiřazeného
        ArrayList<RequestParam> param = new ArrayList<>();
        param.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
        param.add(new RequestParam("it_c_a", String.valueOf(contract.getId())));
        param.add(new RequestParam("at", String.valueOf(1)));

        // Request id 0; the reply builds sparePartArrayList and the adapter.
        executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobilePlan/getSparePartList", "https://"), param, 0);
    }

    public final void downloadSparePartFlagList() {
        // ag - Id aktuální skupiny;

        ArrayList<RequestParam> param = new ArrayList<>();
        param.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));

        // Request id 3; the reply fills sparePartFlags.
        executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobilePlan/getSparePartFlagList", "https://"), param, 3);
    }

    public final void saveSparePartAssign(SparePart sparePart) {
        // ag - Id aktuální skupiny;
        // it_c_a - Id zakázky;
        // it_a - Id (kód) náhradního dílu;
        // it_c_q - Id (kód) přiřazení náhradního dílu;
        // it_c_ak - Množství;
        // it_c_an - Id (kód) GPS jednotky;
        // an - Popis;
        // it_c_bi - Flag;
        ArrayList<RequestParam> param = new ArrayList<>();
        param.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
        param.add(new RequestParam("it_c_a", String.valueOf(contract.getId())));
        param.add(new RequestParam("it_a", String.valueOf(sparePart.getSparePartId())));
        // An assign id of 0 marks a new assignment. The id 2 reply then reads the server-assigned
        // id and adds the part to the contract.
        param.add(new RequestParam("it_c_q", String.valueOf(sparePart.getAssignId())));
        param.add(new RequestParam("it_c_ak", String.valueOf(sparePart.getQuantity())));
        param.add(new RequestParam("it_c_an", String.valueOf(sparePart.getGpsUnitId())));
        param.add(new RequestParam("an", sparePart.getDescription()));
        param.add(new RequestParam("it_c_bi", String.valueOf(sparePart.getFlag())));

        executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobilePlan/editContractSparePart", "https://"), param, 2);

        // Stored so the id 2 reply handler knows which part the save concerned.
        selectedSparePart = sparePart;
    }

    public final void deleteSparePartAssign() {
        // ag - Id aktuální skupiny;
        // it_c_q - Id (kód) přiřazení náhradního dílu;

        ArrayList<RequestParam> param = new ArrayList<>();
        param.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
        param.add(new RequestParam("it_c_q", String.valueOf(selectedSparePart.getAssignId())));

        // Request id 1; the reply removes selectedSparePart from the contract's list.
        executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobilePlan/deleteConstractSparePart", "https://"), param, 1);
    }

    @Override
    public void onDownloadDataListener(Object data, Response response, int id) {
        super.onDownloadDataListener(data, response, id);

        if (id == 0) {
            sparePartArrayList = ParserUtil.parseSparePartList((JSONArray) data, true);
            adapter = new SparePartAdapter(getActivity(), sparePartArrayList, contract);
            ListView listView = view.findViewById(R.id.list_view_spare_part);
            listView.setAdapter(adapter);
        } else if (id == 3) {
            sparePartFlags = ParserUtil.parseSparePartFlagList((JSONArray) data);
        } else if (id == 1) {
            // For deletes, selectedSparePart was taken from selectedSparePartAssings, which holds
            // objects from the contract list itself.
            contract.getSparePartsList().remove(selectedSparePart);
            adapter.notifyDataSetChanged();
            setResult();
        } else if (id == 2) {
            ArrayList<SparePart> spareParts = contract.getSparePartsList();

            // A zero assign id means a new assignment. The new id is read from index 1 of the
            // reply array and the part is appended to the contract. An edited existing assignment
            // is already in the list and is not added again. If reading the id fails, the part is
            // still added with id 0.
            if (selectedSparePart.getAssignId() == 0) {
                int assignId = 0;
                try {
                    assignId = ((JSONArray) data).getInt(1);
                    selectedSparePart.setAssignId(assignId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                spareParts.add(selectedSparePart);
            }
            // The adapter was given the contract, so refreshing redraws rows after its assignment
            // list changes.
            adapter.notifyDataSetChanged();
            setResult();
        }
    }

    public TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (adapter != null) {
                adapter.getFilter().filter(s);
            }
        }
    };

    public final void showMenuDialog() {
        ArrayList<MenuItemGroup> groups = new ArrayList<>();

        MenuItemGroup group = new MenuItemGroup();
        group.addItem(new MenuItem(R.drawable.menu_edit, getString(R.string.spare_part_menu_edit), 0, true));
        group.addItem(new MenuItem(R.drawable.menu_delete, getString(R.string.spare_part_menu_delete), 2, true));
        groups.add(group);

        // Id 19 routes the menu's clicks to case 19 of dialogOnBtnClickListener, where ButtonID
        // carries the item number, 0 for edit or 2 for delete.
        MenuDialog dialog = MenuDialog.newInstance(19, groups, this);
        dialog.show(getFragmentManager(), String.valueOf(19));
    }

    public final void showSelectSparePartDialog() {
        String[] s = new String[selectedSparePartAssings.size()];
        int i = 0;
        for (SparePart sparePart : selectedSparePartAssings) {
            // Rows read like "A12 Filter - 3" (code, name, quantity). Their order matches
            // selectedSparePartAssings, so case 20 can index it with the picked row.
            s[i] = sparePart.getCode() + " " + sparePart.getName() + " - " + sparePart.getQuantity();
            i++;
        }

        ListDialog dialog = ListDialog.newInstance(20, s, 0, this);
        dialog.show(getFragmentManager(), String.valueOf(20));
    }

    public final void showSparePartDialog() {
        SparePartDialog dialog = SparePartDialog.newInstance(selectedSparePart, sparePartFlags, this);
        // Tagged 18; its positive button and its cancel are handled under id 18 in the listeners
        // below.
        dialog.show(getFragmentManager(), String.valueOf(18));
    }

    @Override
    public void dialogOnBtnClickListener(int id, DialogFragment dialogFragment, int ButtonID) {
        super.dialogOnBtnClickListener(id, dialogFragment, ButtonID);
        switch (id) {
            case 18:
                if (ButtonID == Dialog.BUTTON_POSITIVE) {
                    SparePartDialog sparePartDialog = (SparePartDialog) dialogFragment;
                    SparePart sparePart = sparePartDialog.getSparePart();
                    saveSparePartAssign(sparePart);
                }
                break;
            case 19:
                if (ButtonID == 0) { //Edit
                    action = 0;
                    // With several assignments of the same part, the user first picks one in
                    // dialog 20, and action remembers that an edit was requested.
                    if (selectedSparePartAssings.size() > 1) {
                        showSelectSparePartDialog();
                    } else {
                        selectedSparePart = selectedSparePartAssings.get(0);
                        showSparePartDialog();
                    }
                } else if (ButtonID == 1) { //Add
                    showSparePartDialog();
                } else if (ButtonID == 2) { //Delete
                    action = 1;
                    // The same selection step as for edit, but action 1 makes case 20 delete the
                    // picked assignment.
                    if (selectedSparePartAssings.size() > 1) {
                        showSelectSparePartDialog();
                    } else {
                        selectedSparePart = selectedSparePartAssings.get(0);
                        deleteSparePartAssign();
                    }
                }
                break;
            case 20:
                // ButtonID here is the index of the picked row.
                selectedSparePart = selectedSparePartAssings.get(ButtonID);
                if (action == 1) {
                    deleteSparePartAssign();
                } else if (action == 0) {
                    showSparePartDialog();
                }
                break;
            default:
        }

        // Every dialog is dismissed after handling, including ids that match no case.
        dialogFragment.dismiss();
    }



    @Override
    public void dialogOnCancelListener(int id, DialogFragment dialogFragment) {
        super.dialogOnCancelListener(id, dialogFragment);

        if (id == 25) {
            // No dialog with id 25 is shown in this class; cancelling one finishes the activity.
            getActivity().finish();
        } else if (id == 18) { //SparePartDialog CancelListener
            dialogFragment.dismiss();
        }
    }

    /*
     * QR Scanner
     * */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for request codes that do not belong to the scanner,
        // and getContents is null for a cancelled scan.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanResult != null) {
           String str = scanResult.getContents();

            ((EditText) view.findViewById(R.id.searchbox)).setText(str);
        }
    }

    @Override
    public void permissionCallback() {
        // forFragment routes the scan result back to this fragment's onActivityResult. The beep is
        // off and the orientation is not locked.
        IntentIntegrator integrator = IntentIntegrator.forFragment(this);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    /**
     * A denied camera permission does nothing; no scan starts.
     */
    @Override
    public void permissionCallbackFail() {

    }

    /**
     * Returns the whole updated contract as the "contract" extra without finishing the activity,
     * so later changes overwrite the result.
     */
    public final void setResult() {
        Intent intent = new Intent();
        intent.putExtra("contract", contract);
        getActivity().setResult(Activity.RESULT_OK, intent);
    }
}
