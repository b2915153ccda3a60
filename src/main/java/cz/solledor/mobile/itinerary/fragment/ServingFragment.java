/*
 * Shows one contract taken from the host activity's intent, lets the user change its status,
 * technician note, barcode, operations, spare parts, files and signature, and sends each change to
 * the server. onCreate reads the contract, seeds lastStatus and asks for the contract's last info.
 * onCreateView fills the fixed rows, builds the status spinner, wires the buttons and appends
 * dynamic table rows. Edits arrive through dialog callbacks (dialogOnBtnClickListener) and child
 * activity results (onActivityResult) and end in sendContractEditRequest. Replies come back to
 * onDownloadDataListener keyed 0 for an edit and 1 for last info, and every change is handed to
 * the host activity through setResult.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.activity.AddFileActivity;
import cz.solledor.mobile.itinerary.activity.FileActivity;
import cz.solledor.mobile.itinerary.activity.OperationActivity;
import cz.solledor.mobile.itinerary.activity.SignatureActivity;
import cz.solledor.mobile.itinerary.activity.SparePartActivity;
import cz.solledor.mobile.itinerary.activity.SparePartOrderActivity;
import cz.solledor.mobile.itinerary.activity.StorageActivity;
import cz.solledor.mobile.itinerary.dialog.BarCodeDialog;
import cz.solledor.mobile.itinerary.dialog.DialPhoneDialog;
import cz.solledor.mobile.itinerary.dialog.InfoDialog;
import cz.solledor.mobile.itinerary.dialog.MenuDialog;
import cz.solledor.mobile.itinerary.dialog.NoteDialog;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.ContractHistory;
import cz.solledor.mobile.itinerary.model.CustomInfo;
import cz.solledor.mobile.itinerary.model.MenuItemGroup;
import cz.solledor.mobile.itinerary.model.Operation;
import cz.solledor.mobile.itinerary.model.SparePart;
import cz.solledor.mobile.itinerary.model.Status;
import cz.solledor.mobile.itinerary.model.SubStatus;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.ColorUtil;
import cz.solledor.mobile.itinerary.util.Configuration;
import cz.solledor.mobile.itinerary.util.ContractUtil;
import cz.solledor.mobile.itinerary.util.PhoneUtil;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;
import cz.solledor.mobile.itinerary.util.ScreenUtil;
import cz.solledor.mobile.itinerary.widget.StatusAdapter;

import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nil.android.activity.BaseFragmentActivity;
import nil.android.app.App;
import nil.android.dialog.ConfirmDialog;
import nil.android.dialog.ProgressDialog;
import nil.android.fragment.BaseFragment;
import nil.json.JSONArray;
import nil.json.JSONException;
import nil.util.MultipartUtility;
import nil.util.PermissionCallback;

import okhttp3.Response;

/**
 * Implements PermissionCallback so a BaseFragmentActivity host can report the location permission
 * result back through permissionCallback or permissionCallbackFail.
 */
public class ServingFragment extends BaseFragment implements PermissionCallback {

    public static final String TAG = "ServingFragment";

    /**
     * Holds the last scanned code, or the contract's own barcode when the user declines a scanned
     * code that differs from it; case 31 reopens the barcode dialog with this value.
     */
    public String barcode;
    /**
     * Status before the latest spinner change, or the status of the last edit the server accepted.
     * It is restored when the server refuses an edit.
     */
    public Status lastStatus;

    /**
     * Replaced by the copy that the operation, spare part and file activities return, so any
     * reference to the previous object stops reflecting edits made afterwards.
     */
    public Contract contract;
    /**
     * Every row that renderCustomInfo, renderOperations and renderSpareParts add to the table is
     * recorded here, so redrawAddedRows can remove exactly those rows before rendering again
     * instead of stacking duplicates.
     */
    public ArrayList<TableRow> dynamicallyAddedRows = new ArrayList<>();
    /**
     * Each available Status is followed at once by its own SubStatus entries, so spinner positions
     * interleave parents and children; setSpinerStatus counts positions in this same order.
     */
    public ArrayList statusArrayList;
    public View view;
    public Spinner statusSpinner;
    /**
     * Keeps the spinner choice that needs confirmation dialog 24; it is written to the contract
     * only when that dialog is confirmed.
     */
    public Status selecetedStatus;
    /**
     * Rebuilt from each getLastInfo reply; only its first entry is shown on screen.
     */
    public List<ContractHistory> contractHistoryList = new ArrayList<>();

    /**
     * Latest fix delivered by startReadingLocation; it stays null until the first update, and also
     * when location reading is not enabled, in which case postContract sends no coordinates.
     */
    public Location lastLocation = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The contract comes from the host activity's intent under the key "contract", not from
        // fragment arguments.
        this.contract = getActivity().getIntent().getParcelableExtra("contract");
        // Seeded here so that if the server refuses the very first edit, onDownloadDataListener
        // still has a status to restore.
        this.lastStatus = ContractUtil.getContractStatus(this.contract);
        setHasOptionsMenu(true);
        // Sent with request code 1; the reply is routed to handleContractInfoResponse from
        // onDownloadDataListener.
        getContractLastInfo(contract);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_serving, container, false);
        // Started once for each view created; onDestroyView stops it, so reading never outlives
        // the view.
        checkLocationReading();
        statusSpinner = view.findViewById(R.id.serving_status);
        // The spinner is locked when the contract lacks flag 1 and the user lacks permission 64,
        // or when permission 1 is missing and the status is 4. postContract uses the same
        // flag-or-permission test to decide whether to send the status at all.
        if ((!contract.isFlagSet(1) && !Configuration.hasPermission(64)) || (!Configuration.hasPermission(1) && contract.getStatus() == 4)) {
            statusSpinner.setEnabled(false);
            statusSpinner.setClickable(false);
        } else {
            statusSpinner.setEnabled(true);
            statusSpinner.setClickable(true);
        }

        statusArrayList = new ArrayList();
        // Parents and their substatuses go into one flat list, so the adapter shows each substatus
        // directly under its parent.
        for (Status status : ContractUtil.getAvaibleStatusList()) {
            statusArrayList.add(status);
            statusArrayList.addAll(status.getSubStatusList());

        }

        StatusAdapter statusAdapter = new StatusAdapter(getActivity(), statusArrayList);

        statusSpinner.setAdapter(statusAdapter);

        // The GPS unit row is hidden on every render; nothing in this fragment shows it again.
        view.findViewById(R.id.gps_unit_row).setVisibility(View.GONE);

        TextView contractNameTextView = view.findViewById(R.id.serving_contract_name);
        TextView priorityTextView = view.findViewById(R.id.serving_priority);
        TextView clientNameTextView = view.findViewById(R.id.serving_client_name);
        final LinearLayout phoneLinearLayout = view.findViewById(R.id.serving_phone_number);
        TextView addressTextView = view.findViewById(R.id.serving_address);
        TextView noteTextView = view.findViewById(R.id.serving_note);
        TextView commentTextView = view.findViewById(R.id.serving_comment);
        TextView itiContractPlaceIdTextView = view.findViewById(R.id.serving_iti_contract_place_id);
        TextView itiContractServiceCaseTextView = view.findViewById(R.id.serving_iti_contract_service_id);
        TextView noteDispatcherTextView = view.findViewById(R.id.serving_note_dispatcher);
        TextView materialIdTextView = view.findViewById(R.id.serving_material_id);
        TextView serialNumbField = view.findViewById(R.id.serving_serial_number);
        TextView barcodeTextView = view.findViewById(R.id.serving_bar_code);
        TextView nextInfoTextView = view.findViewById(R.id.serving_info);
        TextView responsiblePersonNameTextView = view.findViewById(R.id.serving_responsible_person_name);
        TextView responsiblePersonContactTextView = view.findViewById(R.id.serving_responsible_person_contact);
        TextView technicianCommentTextView = view.findViewById(R.id.serving_technician_note);
        TextView deviceTypeTextView = view.findViewById(R.id.serving_device_type);

        contractNameTextView.setText(contract.getName() + " - " + contract.getContract());
        // prepareText hides the given label row when the value is null or empty and returns the
        // value unchanged, so each field line both sets the text and toggles its row.
        clientNameTextView.setText(prepareText(contract.getClientName(), view.findViewById(R.id.serving_client_name_row)));

        // Each number gets its own TextView in the phone layout, added even when the string is
        // empty.
        for (final String number : contract.getPhoneNumberList()) {
            final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView clientPhoneNumberTextView = new TextView(getActivity());
            clientPhoneNumberTextView.setLayoutParams(layoutParams);
            clientPhoneNumberTextView.setPadding(0, 0, 10, 0);
            clientPhoneNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            clientPhoneNumberTextView.setTextColor(Color.parseColor("#3ea2ea"));

            // Only a non-empty number is underlined and made tappable; an empty one is added as a
            // plain, blank view.
            if (number.length() > 0) {
                clientPhoneNumberTextView.setPaintFlags(clientPhoneNumberTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                clientPhoneNumberTextView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL opens the dialer with the number filled in and places no
                        // call by itself, so it needs no call permission.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("tel:" + number));
                        startActivity(intent);
                    }
                });
            }

            // The shown text has all whitespace removed while the dial URI keeps the original, so
            // "123 456" is shown as "123456" but dialled as given.
            clientPhoneNumberTextView.setText(number.replaceAll("\\s+",""));
            phoneLinearLayout.addView(clientPhoneNumberTextView);
        }

        // A priority of zero or less hides the row instead of showing the value.
        if (contract.getPriority() > 0) {
            priorityTextView.setText(String.valueOf(contract.getPriority()));
            view.findViewById(R.id.serving_priority_row).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.serving_priority_row).setVisibility(View.GONE);
        }

        addressTextView.setText(prepareText(contract.getClientAddress(), view.findViewById(R.id.serving_address_row)));
        noteTextView.setText(prepareText(contract.getNote(), view.findViewById(R.id.serving_note_row)));
        commentTextView.setText(prepareText(contract.getComment(), view.findViewById(R.id.serving_comment_row)));
        // The comment text is scanned for phone numbers; if any are found, tapping the text opens
        // the dial dialog with them.
        setOnclickCallIntent(commentTextView, contract.getComment());
        itiContractServiceCaseTextView.setText(prepareText(contract.getItiContractServiceCase(), view.findViewById(R.id.serving_iti_contract_service_id_row)));
        itiContractPlaceIdTextView.setText(prepareText(contract.getItiContractPlaceId(), view.findViewById(R.id.serving_iti_contract_place_id_row)));
        noteDispatcherTextView.setText(prepareText(contract.getDispatcherNote(), view.findViewById(R.id.serving_note_dispatcher_row)));
        materialIdTextView.setText(prepareText(contract.getMaterialID(), view.findViewById(R.id.serving_material_id_row)));
        serialNumbField.setText(prepareText(contract.getSerialNumber(), view.findViewById(R.id.serving_serial_number_row)));
        barcodeTextView.setText(prepareText(contract.getBarCode(), view.findViewById(R.id.serving_bar_code_row)));
        nextInfoTextView.setText(prepareText(contract.getNextInfo(), view.findViewById(R.id.serving_info_row)));
        setOnclickCallIntent(nextInfoTextView, contract.getNextInfo());
        responsiblePersonNameTextView.setText(prepareText(contract.getResponsiblePersonName(), view.findViewById(R.id.serving_responsible_person_name_row)));
        responsiblePersonContactTextView.setText(prepareText(contract.getResponsiblePersonContact(), view.findViewById(R.id.serving_responsible_person_contact_row)));

        // Unlike the comment fields, the contact string is dialled whole rather than parsed for
        // numbers.
        if (contract.getResponsiblePersonContact().length() > 0) {
            responsiblePersonContactTextView.setPaintFlags(responsiblePersonContactTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            responsiblePersonContactTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("tel:" + contract.getResponsiblePersonContact()));
                    startActivity(intent);
                }
            });
        }

        technicianCommentTextView.setText(prepareText(contract.getTechnicianComment(), view.findViewById(R.id.serving_technician_note_row)));
        setOnclickCallIntent(technicianCommentTextView, contract.getTechnicianComment());

        deviceTypeTextView.setText(prepareText(contract.getDeviceType(), view.findViewById(R.id.serving_device_type_row)));


        // The spinner is set to the contract's current status before the listener is attached;
        // later calls for that same status fall through the differentStatus check and send
        // nothing.
        setSpinerStatus();
        setButtonColor();
        // The row colour follows the contract's parent status id even when a substatus is
        // selected.
        setStatusRowColor(view, contract.getStatus());

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Status status = ((Status) parent.getItemAtPosition(position));
                int statusId = status.getId();
                // A substatus colours the row by its parent, and its parent id picks the
                // confirmation path below.
                boolean isSubStatus = status instanceof SubStatus;
                if (isSubStatus) {
                    setStatusRowColor(ServingFragment.this.view, ((SubStatus) status).getParentStatusId());
                    statusId = ((SubStatus) status).getParentStatusId();
                } else {
                    setStatusRowColor(ServingFragment.this.view, status.getId());
                }
                // Captured before the contract is changed, so a server refusal can revert to the
                // status that was in force before this pick.
                Status oldStatus = ContractUtil.getContractStatus(contract);
                lastStatus = oldStatus;
                // True unless both are substatuses with the same id or both are parents with the
                // same id. Example: a contract on parent 3 picking parent 3 gives false and
                // nothing is sent, while a parent and a substatus that share a numeric id still
                // count as different.
                boolean differentStatus = !(oldStatus instanceof SubStatus && isSubStatus && oldStatus.getId() == status.getId()) && !(oldStatus instanceof SubStatus == false && isSubStatus == false && oldStatus.getId() == status.getId());

                if (differentStatus) {
                    selecetedStatus = status;
                    // The default of 30 applies to the 9 or 12 branch; the branch that sends at
                    // once returns before the dialog is built.
                    int requestCode = 30;
                    String message = "";


                    // For parent ids 9 and 12 the new status is applied before asking. Case 30
                    // sends the edit whatever the answer, and a positive answer also clears the
                    // planned time.
                    if (statusId == 9 || statusId == 12) {
                        contract.setStatus(status);
                        message = getString(R.string.confirm_pospone_contract);
                        requestCode = 30;

                    } else if (statusId == 4) {
                        message = getString(R.string.confirm_finish_contract);
                        requestCode = 24;
                    } else {
                        // Any other status is applied and sent at once, with no dialog.
                        contract.setStatus(status);
                        sendContractEditRequest();
                        return;
                    }

                    // The dialog key equals requestCode, so the answer returns through
                    // dialogOnBtnClickListener under case 24 or 30.
                    ConfirmDialog dialog = ConfirmDialog.newInstance(requestCode, message, ServingFragment.this);
                    dialog.show(getFragmentManager(), String.valueOf(requestCode));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Uses the listener's own view parameter rather than the fragment field.
                setStatusRowColor(view, contract.getStatus());
            }
        });

        view.findViewById(R.id.serving_button_operation).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // First guard: with permission 4 the contract must be in status 3 before it can be
                // edited. The spare part and "other" buttons repeat this guard and the next one in
                // the same order.
                if (Configuration.hasPermission(4) && contract.getStatus() != 3) {

                    String message = getString(R.string.contract_status_must_be_in_progress);
                    InfoDialog dialog = InfoDialog.newInstance(29, message, ServingFragment.this);
                    dialog.show(getFragmentManager(), String.valueOf(29));
                    return;
                }

                // Second guard: without permission 1, a contract in status 4 cannot be edited.
                if (!Configuration.hasPermission(1) && contract.getStatus() == 4) {
                    //edit not permitted

                    String message = getString(R.string.edit_finished_contract_not_permitted);
                    InfoDialog dialog = InfoDialog.newInstance(27, message, ServingFragment.this);
                    dialog.show(getFragmentManager(), String.valueOf(27));
                    return;
                }


                Intent intent = new Intent(getActivity(), OperationActivity.class);
                intent.putExtra("contract", contract);
                // Request code 0; onActivityResult replaces the contract with the returned copy
                // and posts it.
                AppState.startActivityForResult(ServingFragment.this, intent, 0);

            }
        });

        view.findViewById(R.id.serving_button_spare_part).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Configuration.hasPermission(4) && contract.getStatus() != 3) {

                    String message = getString(R.string.contract_status_must_be_in_progress);
                    InfoDialog dialog = InfoDialog.newInstance(29, message, ServingFragment.this);
                    dialog.show(getFragmentManager(), String.valueOf(29));
                    return;
                }

                if (!Configuration.hasPermission(1) && contract.getStatus() == 4) {
                    //edit not permitted
                    String message = getString(R.string.edit_finished_contract_not_permitted);
                    InfoDialog dialog = InfoDialog.newInstance(27, message, ServingFragment.this);
                    dialog.show(getFragmentManager(), String.valueOf(27));
                    return;
                }

                Intent intent = new Intent(getActivity(), SparePartActivity.class);
                intent.putExtra("contract", contract);
                // Request code 1; handled like code 0, replacing the contract and posting it.
                AppState.startActivityForResult(ServingFragment.this, intent, 1);
            }
        });

        view.findViewById(R.id.serving_button_other).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Configuration.hasPermission(4) && contract.getStatus() != 3) {

                    String message = getString(R.string.contract_status_must_be_in_progress);
                    InfoDialog dialog = InfoDialog.newInstance(29, message, ServingFragment.this);
                    dialog.show(getFragmentManager(), String.valueOf(29));
                    return;
                }

                if (!Configuration.hasPermission(1) && contract.getStatus() == 4) {
                    //edit not permitted
                    String message = getString(R.string.edit_finished_contract_not_permitted);
                    InfoDialog dialog = InfoDialog.newInstance(27, message, ServingFragment.this);
                    dialog.show(getFragmentManager(), String.valueOf(27));
                    return;
                }

                // Both guards passed; the menu dialog offers note, barcode, signature and files.
                showOtherMenuDialog();
            }
        });

        view.findViewById(R.id.serving_button_files).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The files button has no status guards. Request code 3 only replaces the contract
                // on return and sends no edit.
                Intent intent = new Intent(getActivity(), AddFileActivity.class);
                intent.putExtra("contract", contract);
                intent.putExtra("open_photo", true);
                AppState.startActivityForResult(ServingFragment.this, intent, 3);
            }
        });

        // Dynamic rows are appended in this order, so custom info comes before operations and
        // spare parts; the budget is written into a fixed row.
        renderBudget();
        renderCustomInfo();
        renderOperations();
        renderSpareParts();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Location reading, started again by each onCreateView, stops with the view.
        SmartLocation.with(App.getContext()).location().stop();
        super.onDestroyView();
    }

    /**
     * The budget shows as "budget | spent" truncated to whole numbers with ",-" appended; budget
     * 1500.7 and spent 1620.2 give "1500 | 1620,-". A budget of zero or less hides the row.
     */
    public final void renderBudget() {
        TextView budgetTextView = view.findViewById(R.id.serving_budget);

        float budget = contract.getBudget();
        float spentBudget = contract.getSpentBudget();
        String budgetText = (budget > 0) ? Integer.toString((int) budget) + " | " + (int) contract.getSpentBudget() : "";
        budgetTextView.setText(prepareText(budgetText, view.findViewById(R.id.serving_budget_row)) + ",-");

        // The comparison uses the untruncated floats, so the highlight appears as soon as spending
        // passes the budget by any fraction.
        budgetTextView.setBackgroundResource(spentBudget > budget ? R.color.budget_over : R.color.white);
    }

    /**
     * Adds one two-column row per custom info entry, label weighted 0.35 and value 0.65, and
     * records each row for later removal.
     */
    public final void renderCustomInfo() {
        TableLayout tableLayout = view.findViewById(R.id.tableLayout);
        // 10 dp converted to pixels, so the padding scales with screen density.
        int padding = (int) ScreenUtil.dpToPx(getActivity(), 10);

        for (CustomInfo customInfo : contract.getCustomInfo()) {

            TableRow row = new TableRow(getActivity());
            row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            row.setPadding(padding, padding, padding, 0);

            TextView textView = new TextView(getActivity());
            textView.setText(customInfo.getLabel());
            textView.setTextColor(Color.parseColor("#767676"));
            textView.setPadding(padding / 2, 0, 0, 0);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.35f));

            row.addView(textView);

            TextView boxView = new TextView(getActivity());
            boxView.setText(String.valueOf(customInfo.getValue()));
            boxView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.65f));
            boxView.setPadding(padding / 2, 0, padding, 0);
            boxView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            row.addView(boxView);

            tableLayout.addView(row, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            dynamicallyAddedRows.add(row);
        }
    }

    /**
     * Does nothing without permission 32. If fine location is not yet granted, it registers this
     * fragment with a BaseFragmentActivity host and requests the permission with code 167;
     * permissionCallback then calls back here, and since the permission is now granted reading
     * starts.
     */
    public final void checkLocationReading() {
        Log.e(TAG, "checkLocationReading()");
        if (Configuration.hasPermission(32)) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Activity activity = getActivity();
                if(activity instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) activity).setPermissionCallback(this);
                }
                // The request goes through the activity, so the result reaches the activity, which
                // relays it through the callback registered above.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 167);
            } else {
                startReadingLocation();
            }
        }
    }

    /**
     * Called after every activity result so the table matches the contract, which may have been
     * replaced. The rows must be removed and the list reset first, or each redraw would stack
     * another copy.
     */
    public final void redrawAddedRows() {
        TableLayout tableLayout = view.findViewById(R.id.tableLayout);
        for (TableRow row : dynamicallyAddedRows) {
            tableLayout.removeView(row);
        }
        dynamicallyAddedRows = new ArrayList<>();
        renderBudget();
        renderCustomInfo();
        renderOperations();
        renderSpareParts();
    }

    /**
     * Writes a header row before the first operation only, so an empty list adds no rows at all.
     * Operation rows are indented by double padding with the quantity right-aligned.
     */
    public final void renderOperations() {
        TableLayout tableLayout = view.findViewById(R.id.tableLayout);
        int padding = (int) ScreenUtil.dpToPx(getActivity(), 10);

        boolean isFirst = true;

        for (Operation operation : contract.getOperationList()) {

            if (isFirst) {
                TableRow row = new TableRow(getActivity());
                row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                row.setPadding(padding, padding, padding, 0);

                TextView textView = new TextView(getActivity());
                textView.setText(getString(R.string.serving_operation));
                textView.setTextColor(Color.parseColor("#767676"));
                textView.setPadding(padding / 2, 0, 0, 0);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                row.addView(textView);

                tableLayout.addView(row, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                dynamicallyAddedRows.add(row);

                isFirst = false;
            }

            TableRow row = new TableRow(getActivity());
            row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            row.setPadding(padding * 2, padding, padding, 0);

            TextView textView = new TextView(getActivity());
            textView.setText(operation.getLabel());
            textView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.35f));

            row.addView(textView);

            TextView quantityView = new TextView(getActivity());
            quantityView.setText(String.valueOf(operation.getQuantity()));
            quantityView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.65f));
            quantityView.setGravity(Gravity.RIGHT);
            quantityView.setPadding(0, 0, padding, 0);

            row.addView(quantityView);

            tableLayout.addView(row, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            dynamicallyAddedRows.add(row);
        }
    }

    /**
     * Same layout as renderOperations, with its own header and rows built from the contract's
     * spare parts.
     */
    public final void renderSpareParts() {
        TableLayout tableLayout = view.findViewById(R.id.tableLayout);
        int padding = (int) ScreenUtil.dpToPx(getActivity(), 10);

        boolean isFirst = true;

        for (SparePart sparePart : contract.getSparePartsList()) {

            if (isFirst) {
                TableRow row = new TableRow(getActivity());
                row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                row.setPadding(padding, padding, padding, 0);

                TextView textView = new TextView(getActivity());
                textView.setText(getString(R.string.serving_spare_parts));
                textView.setTextColor(Color.parseColor("#767676"));
                textView.setPadding(padding / 2, 0, 0, 0);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                row.addView(textView);

                tableLayout.addView(row, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                dynamicallyAddedRows.add(row);

                isFirst = false;
            }

            TableRow row = new TableRow(getActivity());
            row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            row.setPadding(padding * 2, padding, padding, 0);

            TextView textView = new TextView(getActivity());
            textView.setText(sparePart.getName());
            textView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.35f));

            row.addView(textView);

            TextView quantityView = new TextView(getActivity());
            quantityView.setText(String.valueOf(sparePart.getQuantity()));
            quantityView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 0.65f));
            quantityView.setGravity(Gravity.RIGHT);
            quantityView.setPadding(0, 0, padding, 0);

            row.addView(quantityView);

            tableLayout.addView(row, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            dynamicallyAddedRows.add(row);
        }
    }

    /**
     * Shows relatedView only for non-null, non-empty text and passes the text through unchanged
     * for setText.
     */
    public final String prepareText(String text, View relatedView) {

        int visibility = View.GONE;

        if (text != null && !text.isEmpty()) {
            visibility = View.VISIBLE;
        }

        relatedView.setVisibility(visibility);

        return text;
    }

    /**
     * The numbers come from PhoneUtil through setOnclickCallIntent; the dialog's tag is
     * DialPhoneDialog.TAG.
     */
    public final void showDialPhoneDialog(ArrayList numbers) {
        DialPhoneDialog dialog = DialPhoneDialog.newInstance(numbers, ServingFragment.this);
        dialog.show(getFragmentManager(), DialPhoneDialog.TAG);
    }

    /**
     * The numbers 2, 3, 1 and 4 given to the items are the which values that case 21 of
     * dialogOnBtnClickListener switches on; they need not match the list order.
     */
    public final void showOtherMenuDialog() {

        //Serving
        ArrayList items = new ArrayList();

        {
            MenuItemGroup group = new MenuItemGroup();
            group.addItem(new cz.solledor.mobile.itinerary.model.MenuItem(R.drawable.menu_serving, getString(R.string.serving_add_note), 2, true));
            group.addItem(new cz.solledor.mobile.itinerary.model.MenuItem(R.drawable.menu_barcode, getString(R.string.barcode_reader_dialog), 3, true));
            group.addItem(new cz.solledor.mobile.itinerary.model.MenuItem(R.drawable.menu_edit, getString(R.string.serving_signature), 1, true));
            group.addItem(new cz.solledor.mobile.itinerary.model.MenuItem(R.drawable.menu_file, getString(R.string.serving_file), 4, true));

            items.add(group);
        }

        // Key 21 sends the user's choice back to dialogOnBtnClickListener.
        MenuDialog menuDialog = MenuDialog.newInstance(21, items, this);
        menuDialog.show(getFragmentManager(), String.valueOf(21));
    }

    public final void startSignatureActivity() {
        Intent intent = new Intent(getActivity(), SignatureActivity.class);
        // Request code 2; the result carries the signature file and a description, and
        // onActivityResult passes both to sendSignature.
        AppState.startActivityForResult(this, intent, 2);
    }

    public final void showNoteDialog() {
        // Shown with tag "22"; case 22 of dialogOnBtnClickListener casts the dialog back to
        // NoteDialog to read the note.
        NoteDialog dialog = NoteDialog.newInstance(contract, ServingFragment.this);
        dialog.show(getFragmentManager(), String.valueOf(22));
    }

    /**
     * When the warning is hidden, the scroll view is aligned to the parent's top. When it is
     * shown, that rule is cleared with 0, so the scroll view falls back on its other layout rules.
     */
    public final void visibleWarning(boolean visible) {
        TextView warningView = view.findViewById(R.id.serving_warning);
        warningView.setVisibility(visible ? View.VISIBLE : View.GONE);
        ScrollView scrollView = view.findViewById(R.id.serving_scroll_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, !visible ? RelativeLayout.TRUE : 0);
    }

    /**
     * Each button gets the active background once its list is non-empty or the contract has files,
     * and the plain one otherwise; this is called again after every activity result.
     */
    public final void setButtonColor() {
        //Nebo nejsou zadne a nebo je zadana aspon jedna
        TextView operationTextView = view.findViewById(R.id.serving_button_operation);
        TextView sparePartTextView = view.findViewById(R.id.serving_button_spare_part);
        TextView fileTextView = view.findViewById(R.id.serving_button_files);

        if (contract.getOperationList().isEmpty()) {
            operationTextView.setBackgroundResource(R.drawable.background_flat_button_selector);
        } else {
            operationTextView.setBackgroundResource(R.drawable.background_flat_button_active_selector);
        }

        if (contract.getSparePartsList().isEmpty()) {
            sparePartTextView.setBackgroundResource(R.drawable.background_flat_button_selector);
        } else {
            sparePartTextView.setBackgroundResource(R.drawable.background_flat_button_active_selector);
        }

        if (!contract.hasFiles()) {
            fileTextView.setBackgroundResource(R.drawable.background_flat_button_selector);
        } else {
            fileTextView.setBackgroundResource(R.drawable.background_flat_button_active_selector);
        }
    }

    /**
     * Walks the interleaved list and stops at the first match. A contract with a substatus matches
     * a SubStatus entry by getSubStatusId; otherwise it matches a parent by getStatus. Example:
     * for [parent 3, its substatus 31, parent 4] and a contract on substatus 31, the index is 1.
     */
    public final void setSpinerStatus() {
        int index = 0;


        for (Object statusObject : statusArrayList) {


            Status status = (Status) statusObject;
            if (contract.hasSubstatus() && statusObject instanceof SubStatus && contract.getSubStatusId() == status.getId()) {
                break;
            } else if (!contract.hasSubstatus() && !(statusObject instanceof SubStatus) && contract.getStatus() == status.getId()) {
                break;
            }


            index++;

        }

        statusSpinner.setSelection(index);


    }

    /**
     * Takes the view as a parameter because inside the spinner listener the name view refers to
     * the selected item's view, not the fragment layout.
     */
    public final void setStatusRowColor(View view, int status) {
        TableRow statusRow = view.findViewById(R.id.serving_status_row);
        int[] color = Contract.getColorByStatus(getActivity(), status);
        ColorUtil.changeGradientColor(getActivity(), statusRow, color);
    }

    public final void reload() {
        Toast.makeText(getActivity(), "Není ještě doimplementováno", Toast.LENGTH_LONG).show();
    }

    public final void sendContractEditRequest() {
        // Posts with whatever fix arrived last and does not wait for a new one.
        postContract(lastLocation);
    }

    public final void sendSignature(File signatureFile, String desc) {
        // The thread pool executor keeps the upload from queuing behind other AsyncTasks on the
        // default serial executor.
        new SignatureTask(signatureFile, desc).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Makes the current contract the host activity's result. It runs after every server reply and
     * every activity result, so the caller receives the latest edit.
     */
    public final void setResult() {
        Intent intent = new Intent();
        intent.putExtra("contract", contract);
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Joins the server messages with newlines, so ["A", "B"] is shown as "A\nB", then shows the
     * warning. A JSON error midway leaves the warning text and its visibility unchanged.
     */
    public final void setErrorTextToWarningView(JSONArray errors) {
        try {
            StringBuilder warningBuilder = new StringBuilder();
            for (int i = 0; i < errors.length(); i++) {
                if (warningBuilder.length() > 0) {
                    warningBuilder.append("\n");
                }
                String nextMessage = errors.getString(i);
                warningBuilder.append(nextMessage);
            }
            TextView warningTextView = view.findViewById(R.id.serving_warning);
            warningTextView.setText(warningBuilder.toString());
            visibleWarning(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public final void postContract(Location location) {
        // The active group id is sent as "ag" with every request this fragment makes.
        String contractGroupId = AppState.getActualGroup().getId().toString();

        ArrayList<Operation> operationsArray = contract.getOperationList();
        String contract_comment = contract.getTechnicianComment();

        String vehicle_reg_number = contract.getBarCode();
        // An empty or null comment and barcode are both sent as a single space, so these two
        // parameters are never empty.
        if (contract_comment == null || contract_comment.length() == 0) {
            contract_comment = " ";
        }
        if (vehicle_reg_number == null || vehicle_reg_number.length() == 0) {
            vehicle_reg_number = " ";
        }
        Status status = ContractUtil.getContractStatus(this.contract);


        ArrayList list = new ArrayList();

        int itineraryId = contract.getItineraryId();

        list.add(new RequestParam("ai", String.valueOf(itineraryId)));
        list.add(new RequestParam("it_c_a", String.valueOf(contract.getId())));
        list.add(new RequestParam("it_c_an", String.valueOf(contract.getGpsUnitId())));


        list.add(new RequestParam("ag", contractGroupId));
        // The status is sent only under the same flag 1 or permission 64 test that enables the
        // spinner. A substatus is sent as its id plus 1000 (substatus 5 becomes "1005"); a parent
        // is sent as contract.getStatus().
        if (contract.isFlagSet(1) || Configuration.hasPermission(64)) {
            if (status instanceof SubStatus) {
                list.add(new RequestParam("it_c_g", String.valueOf(status.getId() + 1000)));
            } else {
                list.add(new RequestParam("it_c_g", String.valueOf(contract.getStatus())));
            }
        }
        list.add(new RequestParam("it_c_aj", contract_comment));

        // The planned time goes out under the same test, including the zero that a confirmed
        // dialog 30 sets.
        if (contract.isFlagSet(1) || Configuration.hasPermission(64)) {
            list.add(new RequestParam("it_c_ac", String.valueOf(contract.getPlannedTime())));
        }
        list.add(new RequestParam("it_c_av", vehicle_reg_number));

        // Coordinates are added only once a fix exists.
        if (location != null) {
            list.add(new RequestParam("it_c_ay", String.valueOf(location.getLatitude())));
            list.add(new RequestParam("it_c_az", String.valueOf(location.getLongitude())));
        }


        // Each operation adds a pair of array entries, id and quantity, in the same order so the
        // server can pair them by position. An empty list still sends one it_c_p[] entry with "0".
        if (operationsArray.size() > 0) {
            for (Operation operation : operationsArray) {
                list.add(new RequestParam("it_c_p[]", String.valueOf(operation.getId())));
                list.add(new RequestParam("it_c_af[]", String.valueOf(operation.getQuantity())));
            }
        } else {
            list.add(new RequestParam("it_c_p[]", "0"));
        }

        // Request code 0 routes the reply to the refusal check in onDownloadDataListener.
        executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobilePlan/editItineraryContract", "https://"), list, 0, true);
    }

    /**
     * Takes the contract as a parameter because onCreate calls it before any view exists; the
     * reply arrives with code 1.
     */
    public final void getContractLastInfo(Contract contract) {
        String group = AppState.getActualGroup().getId().toString();

        ArrayList list = new ArrayList();
        list.add(new RequestParam("abd", String.valueOf(contract.getId())));

        list.add(new RequestParam("ag", group));
        executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobilePlan/getLastInfo", "https://"), list, 1, false);
    }

    /**
     * Dispatches every dialog answer by the key the dialog was created with; each path, including
     * unmatched keys, ends by dismissing the dialog.
     */
    @Override
    public void dialogOnBtnClickListener(int dialogKey, DialogFragment dialog, int which) {
        super.dialogOnBtnClickListener(dialogKey, dialog, which);
        switch (dialogKey) {
            case 21: {
                switch (which) {
                    case 1: {
                        //podepsání
                        startSignatureActivity();
                        break;
                    }

                    case 2: {
                        //poznámka
                        showNoteDialog();
                        break;
                    }

                    case 3: {
                        //carovy kod
                        String carCode = contract.getBarCode();
                        BarCodeDialog barCodeDialog = BarCodeDialog.newInstance(carCode, ServingFragment.this);
                        barCodeDialog.show(getFragmentManager(), String.valueOf(28));
                        break;
                    }

                    case 4: {
                        // soubory


                        Intent intent = new Intent(getActivity(), FileActivity.class);
                        intent.putExtra("contract", contract);
                        AppState.startActivityForResult(this, intent, 3);

                        break;
                    }
                }
                break;
            }

            case 22: {
                //pridani techemkce poznamky
                if (which == Dialog.BUTTON_POSITIVE) {
                    NoteDialog obj = (NoteDialog) dialog;
                    contract.setTechnicianComment(obj.getNote());

                    TextView commentTextView = view.findViewById(R.id.serving_technician_note);
                    commentTextView.setText(prepareText(contract.getTechnicianComment(), view.findViewById(R.id.serving_technician_note_row)));
                    setOnclickCallIntent(commentTextView, contract.getTechnicianComment());

                    sendContractEditRequest();
                }
                break;
            }
            case 24: {
                if (which == Dialog.BUTTON_POSITIVE) {
                    // selecetedStatus was held back by the spinner listener and is applied only
                    // now. A refusal calls setSpinerStatus, moving the spinner back to the
                    // contract's unchanged status.
                    contract.setStatus(this.selecetedStatus);
                    sendContractEditRequest();
                } else {
                    setSpinerStatus();
                }
                break;
            }
            case 30: {
                // The status was already applied before this dialog opened, so the edit is sent
                // either way; only a positive answer also clears the planned time.
                if (which == Dialog.BUTTON_POSITIVE) {
                    contract.setPlannedTime(0);

                }
                sendContractEditRequest();
                break;
            }

            case 31:
                // Case 31 follows a scan that differs from the stored code: declining keeps the
                // contract's code, accepting keeps the scanned one in barcode, and the barcode
                // dialog reopens with the result.
                if (which == Dialog.BUTTON_NEGATIVE) {
                    this.barcode = contract.getBarCode();
                }
                BarCodeDialog barCodeDialog = BarCodeDialog.newInstance(barcode, ServingFragment.this);
                barCodeDialog.show(getFragmentManager(), String.valueOf(28));
                break;
            case 28:
                // send
                if (which == Dialog.BUTTON_POSITIVE) {
                    BarCodeDialog obj = (BarCodeDialog) dialog;
                    contract.setBarCode(obj.getBarCode());
                    sendContractEditRequest();
                } else if(which == R.id.btn_barcode_reader) {
                    IntentIntegrator integrator = IntentIntegrator.forFragment(this);
                    integrator.setBeepEnabled(false);
                    integrator.setOrientationLocked(false);
                    integrator.initiateScan();
                }
                break;
        }
        dialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner library returns null for results that are not its own, so scan results are
        // handled first and every other request code falls through to the switch below. A
        // cancelled scan has no contents, opens nothing and matches no case there.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null && scanResult.getContents() != null) {
            // handle scan result
            this.barcode = scanResult.getContents();
            // If the contract has no barcode yet, or the scan equals it, the scan goes straight
            // into the barcode dialog. Otherwise dialog 31 shows "scanned ≠ stored" and asks which
            // to keep.
            if (contract.getBarCode().trim().length() == 0 || contract.getBarCode().equals(barcode)) {
                BarCodeDialog barCodeDialog = BarCodeDialog.newInstance(barcode, ServingFragment.this);
                barCodeDialog.show(getFragmentManager(), String.valueOf(28));
            } else {
                String message = getString(R.string.confirm_barcode) + "\n";
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance(31, message + barcode + " ≠ " + contract.getBarCode(), this);
                confirmDialog.show(getFragmentManager(), String.valueOf(31));
            }
        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0: {
                    //Operace
                    contract = data.getParcelableExtra("contract");
                    sendContractEditRequest();
                    break;
                }
                case 1: {
                    //Nahradni dily
                    contract = data.getParcelableExtra("contract");
                    sendContractEditRequest();
                    break;
                }
                case 2: {
                    //Podpis
                    File file = (File) data.getSerializableExtra("signature_gesture");
                    String desc = data.getStringExtra("description");
                    sendSignature(file, desc);
                    break;
                }
                case 3: {
                    // soubory
                    contract = data.getParcelableExtra("contract");
                    break;
                }
            }
        }

        // These run after every result, including cancelled ones and scans: button backgrounds are
        // refreshed, the warning is hidden, the result is reset and the dynamic rows are redrawn.
        setButtonColor();
        visibleWarning(false);
        setResult();
        redrawAddedRows();
    }

    @Override
    public void onDownloadDataListener(Object downloadData, Response response, int what) {
        super.onDownloadDataListener(downloadData, response, what);
        switch (what) {
            // The first element of the reply is the list of server messages. A non-empty list
            // means the edit was refused: the previous status is restored, the spinner is reset
            // and the messages are shown. An empty list accepts the status now on the contract.
            case 0: {
                //Vraceni stavu
                visibleWarning(false);
                JSONArray jsonArray = ((JSONArray) downloadData);
                try {
                    // The reply's first element replaces the outer array; its length decides
                    // between refusal and acceptance.
                    jsonArray = jsonArray.getJSONArray(0);
                    if (jsonArray.length() > 0) {
                        contract.setStatus(this.lastStatus);
                        setSpinerStatus();
                        setErrorTextToWarningView(jsonArray);
                    } else {
                        // The accepted status becomes the one that a later refusal would restore.
                        this.lastStatus = ContractUtil.getContractStatus(this.contract);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }

            case 1: {
                //ziskani posledni info ke kontraktu
                JSONArray jsonArray = ((JSONArray) downloadData);
                // Request code 1 carries the contract history list.
                handleContractInfoResponse(jsonArray);
                break;
            }
        }
        // add the barcode from the result



        TextView textView_barcode = view.findViewById(R.id.serving_bar_code);
        // The barcode row is refreshed after any reply, since a barcode change is sent through
        // postContract and only takes effect on screen here.
        textView_barcode.setText(contract.getBarCode());


        if (contract.getBarCode().length() > 0) {
            view.findViewById(R.id.serving_bar_code_row).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.serving_bar_code_row).setVisibility(View.GONE);
        }


        // After each reply the result is reset and dialog 1 is dismissed.
        setResult();
        myDismissDialog(1);
    }

    /**
     * Rebuilds contractHistoryList from the reply and shows the first entry's technician comment.
     * An empty list gives "", which hides the row. A parse error midway leaves the list partly
     * filled and the row unchanged.
     */
    public final void handleContractInfoResponse(JSONArray jsonArray) {
        try {

            contractHistoryList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                ContractHistory item = ContractHistory.parseFromJson(jsonArray.getJSONObject(i));
                contractHistoryList.add(item);
            }


            String info = contractHistoryList.size() > 0 ? contractHistoryList.get(0).getTechComment() : "";
            TextView technicianCommentTextView = view.findViewById(R.id.serving_technician_history_note);
            technicianCommentTextView.setText(prepareText(info, view.findViewById(R.id.serving_technician_history_note_row)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items return true so the host and superclass do not act on them again.
        switch (item.getItemId()) {
            case R.id.refresh: {
                reload();
                return true;
            }

            case R.id.order_spare_parts: {
                Intent intent = new Intent(getActivity(), SparePartOrderActivity.class);
                // Only the contract id is passed, not the contract, and no result is expected
                // back.
                intent.putExtra("contract_id", contract.getId());
                AppState.startActivity(this, intent);
                return true;
            }
            case R.id.spare_parts_storage: {
                Intent intent = new Intent(getActivity(), StorageActivity.class);
                AppState.startActivity(this, intent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The storage entry stays hidden without permission 16.
        MenuItem storageMenuItem = menu.findItem(R.id.spare_parts_storage);
        storageMenuItem.setVisible(Configuration.hasPermission(16));
    }

    @Override
    public void permissionCallback() {
        // The permission has just been granted, so this check now passes and starts reading.
        checkLocationReading();
    }

    @Override
    public void permissionCallbackFail() {
        // On denial the app's system details page is opened, where the user can grant location
        // access by hand.
        Toast.makeText(getActivity(), R.string.location_required, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getActivity().getPackageName());
        intent.setData(uri);
        getActivity().startActivity(intent);
    }

    /**
     * Uses the application context so the request is not tied to the activity. Each update
     * overwrites lastLocation until onDestroyView stops reading; the lambda parameter shadows the
     * field, which is why this.lastLocation is used.
     */
    public final void startReadingLocation() {
        Log.e(TAG, "startReadingLocation()");
        Context context = App.getContext();
        SmartLocation.with(context)
                .location(new LocationGooglePlayServicesWithFallbackProvider(context))
                .config(LocationParams.BEST_EFFORT)
                .start(lastLocation -> {
                    this.lastLocation = lastLocation;
                    Log.e(TAG, "OnLocationChange()");
                });
    }

    /**
     * A listener is attached only when PhoneUtil finds at least one number in the text; the
     * numbers are read once here, when it is attached.
     */
    public final void setOnclickCallIntent(TextView textView, String text) {
        final ArrayList numbers = PhoneUtil.gePhoneNumbers(text);
        if (!numbers.isEmpty()) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialPhoneDialog(numbers);
                }
            });
        }
    }

    /**
     * An inner class, so the task reaches the fragment's contract, view and fragment manager; the
     * annotation silences the lint warning about the held reference.
     */
    @SuppressLint("StaticFieldLeak")
    public class SignatureTask extends AsyncTask<Void, Void, Boolean> {

        public File signatureFile;
        public String desc;
        /**
         * Stays null unless the second request gets a reply that parses as JSON; onPostExecute
         * treats null as a failed upload.
         */
        public JSONArray errors;

        public SignatureTask(File signatureFile, String desc) {
            this.signatureFile = signatureFile;
            this.desc = desc;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            ProgressDialog progressDialog = ProgressDialog.newInstance(ServingFragment.this);
            // Tag "1" is the key onPostExecute passes to myDismissDialog.
            progressDialog.show(getFragmentManager(), String.valueOf(1));
        }

        /**
         * Runs two requests. The file is first uploaded as multipart field "al", and the first
         * string in the reply's JSON array is the stored file name. That name is then linked to
         * the contract through saveDocument. Any exception on the way leaves errors null.
         */
        @Override
        public Boolean doInBackground(Void... params) {
            boolean result = false;

            try {
                Uri uri = Uri.fromFile(signatureFile);
                MultipartUtility multipart = new MultipartUtility(getActivity(), RequestData.prepareUrl("/cnt/mobilePlan/uploadFile", "https://"), RequestData.getSessionId(), "UTF-8");

                multipart.addFilePart("al", uri);

                List<String> response = multipart.finish();

                JSONArray jsonResponseArray = new JSONArray(response.get(0));
                String uploadedFileName = jsonResponseArray.getString(0);

                // Whole seconds since the epoch, used to make the document name unique.
                long unixTime = System.currentTimeMillis() / 1000L;

                ArrayList list = new ArrayList();
                list.add(new RequestParam("d_b", "4"));
                list.add(new RequestParam("d_c", String.valueOf(contract.getId())));
                // The stored name and a display name are joined with ";": stored name "x" at time
                // 1000 gives "x;signature-1000.png".
                list.add(new RequestParam("d_d", uploadedFileName + ";signature-" + Long.toString(unixTime) + ".png"));
                list.add(new RequestParam("d_e", "4"));

                // An empty description is replaced by the default signature description string.
                if (desc.length() > 0) {
                    list.add(new RequestParam("d_f", desc));
                } else {
                    list.add(new RequestParam("d_f", getString(R.string.serving_signature_description)));
                }

                String contractGroupId = AppState.getActualGroup().getId().toString();
                list.add(new RequestParam("ag", contractGroupId));

                Response okhttpResponse = RequestData.getInstance().post(RequestData.prepareUrl("/cnt/mobilePlan/saveDocument", "https://"), list);
                String jsonString = okhttpResponse.body().string();
                // The saveDocument reply is read as a list of error messages, where an empty list
                // means the document was saved.
                errors = new JSONArray(jsonString);

                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            myDismissDialog(String.valueOf(1));

            // upload failed, no server answer to evaluate: the user is told it was not saved
            if (errors == null) {
                Toast.makeText(App.getContext(), R.string.file_upload_error, Toast.LENGTH_LONG).show();
                return;
            }

            // Non-empty errors are shown in the warning view; an empty list marks the contract as
            // signed.
            if (errors.length() > 0) {
                setErrorTextToWarningView(errors);
            } else {
                contract.setHasSignature(true);
            }
        }
    }
}
