/*
 * Lets a user pick spare parts for one contract and send them as an order. onCreate builds a
 * Contract from the activity's contract_id extra and starts DownloadTask, which posts the group id
 * on a worker thread, parses the reply into sparePartArrayList and then, on the UI thread, binds a
 * SparePartAdapter that is given both the list and the contract. Tapping a part opens the edit
 * dialog (id 18), or the menu dialog (id 19) when the part is already in the contract's list; a
 * confirmed edit dialog appends the part. The QR icon asks for camera permission, scans, and
 * writes the result into the search box, whose TextWatcher filters the adapter. The send button
 * posts the order when the list is non-empty and always opens an email draft.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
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
import cz.solledor.mobile.itinerary.activity.BaseActivity;
import cz.solledor.mobile.itinerary.dialog.InfoDialog;
import cz.solledor.mobile.itinerary.dialog.MenuDialog;
import cz.solledor.mobile.itinerary.dialog.SparePartDialog;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.MenuItemGroup;
import cz.solledor.mobile.itinerary.model.SparePart;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.ParserUtil;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;
import cz.solledor.mobile.itinerary.widget.SparePartAdapter;

import java.util.ArrayList;

import nil.android.dialog.ProgressDialog;
import nil.android.fragment.BaseFragment;
import nil.json.JSONArray;
import nil.util.Configuration;
import nil.util.Permission;
import nil.util.PermissionCallback;

import okhttp3.Response;

public class SparePartOrderFragment extends BaseFragment implements PermissionCallback {
	public View view;
	public SparePartAdapter adapter;
	/**
	 * Filled by DownloadTask on a worker thread; stays null until the first successful download.
	 */
	public ArrayList sparePartArrayList;
	public SparePart selectedSparePart;
	/**
	 * Built in onCreate with only its id set; its spare parts list collects the chosen parts and
	 * is what both send paths read.
	 */
	public Contract contract;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 0 is used when the activity was started without a contract_id extra; the id is later
		// sent as it_c_a with the order.
		int contractId = getActivity().getIntent().getIntExtra("contract_id", 0);
		contract = new Contract();
		contract.setId(contractId);
		
		// The download starts before onCreateView has run, so binding the list view waits for
		// onPostExecute, which uses the view field set there.
		downloadSparePartList();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_spare_part_order, container, false);

        view = result;
        ListView listSpareParts = view.findViewById(R.id.list_view_spare_part);
		// When the view is rebuilt after a finished download, the existing adapter is reattached;
		// on first creation it is still null and onPostExecute attaches it.
		if (adapter != null && sparePartArrayList != null) listSpareParts.setAdapter(adapter);
        listSpareParts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// The tapped part is then swapped for the contract's own entry with the same id,
				// so the menu acts on the object already in the order; with no break, the last
				// matching entry wins.
				selectedSparePart = (SparePart) adapter.getItem(position);

				boolean isSpareInList = false;
				ArrayList sparePartsList = contract.getSparePartsList();
				for (Object aSparePartsList : sparePartsList){
					SparePart spare = (SparePart) aSparePartsList;
					if (spare.getSparePartId() == selectedSparePart.getSparePartId()){
						selectedSparePart = spare;
						isSpareInList = true;
					}
				}
				
				// A part already in the order opens the menu; a new one opens the edit dialog,
				// whose positive button adds it in dialogOnBtnClickListener.
				if (isSpareInList) showMenuDialog();
				else showSparePartDialog();
			}
		});
        
        ImageView qr = result.findViewById(R.id.searchbox_qr);
        qr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fragment itself is passed as the PermissionCallback, and the scan is started
				// from permissionCallback.
				Permission p = new Permission(SparePartOrderFragment.this, Manifest.permission.CAMERA, R.string.permission_camera);
				p.check();
			}
		});
        
        EditText search = result.findViewById(R.id.searchbox);
		search.addTextChangedListener(filterTextWatcher);
		search.setFocusable(true);
		search.setFocusableInTouchMode(true);
        
        View btnSend = result.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty order skips the server post, but the email draft still opens, holding
				// only the user's name and a blank line.
				if (contract.getSparePartsList().size()>0) sendOrderToServer();
				sendOrderByEmail();
			}
		});

        return result;
    }
	
	/**
	 * Each text change, including text set from a QR scan in onActivityResult, re-filters the
	 * adapter; before the download finishes there is no adapter and input does not filter
	 * anything.
	 */
	public TextWatcher filterTextWatcher = new TextWatcher() {
	    public void afterTextChanged(Editable s) {
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	if (adapter != null) adapter.getFilter().filter(s);
	    }
	};
	
	@Override
	public void permissionCallback() {
		// forFragment makes the scan result come back to this fragment's onActivityResult rather
		// than the activity's.
		IntentIntegrator qrScanner = IntentIntegrator.forFragment(SparePartOrderFragment.this);
		qrScanner.setBeepEnabled(false);
		qrScanner.setOrientationLocked(false);
		qrScanner.initiateScan();
	}

	@Override
	public void permissionCallbackFail() {

	}

	@Override
	public void dialogOnBtnClickListener(int id, DialogFragment dialog, int buttonId) {
        super.dialogOnBtnClickListener(id, dialog, buttonId);
        // Id 18 is the edit dialog's tag from showSparePartDialog; any other id, such as the
        // menu's 19, is only dismissed below.
        if (id == 18 && buttonId == Dialog.BUTTON_POSITIVE) {
        	SparePartDialog spareDialog = (SparePartDialog) dialog;
        	SparePart newSparePart = spareDialog.getSparePart();
        	ArrayList sparePartList = contract.getSparePartsList();
        	// Only a part with assign id 0 is appended; one with a nonzero assign id stays out of
        	// the list, and the adapter is refreshed either way.
        	if (newSparePart.getAssignId() == 0){
        		sparePartList.add(newSparePart);	
        	}
        	adapter.notifyDataSetChanged();
        }
        dialog.dismiss();
	}

	@Override
	public void dialogOnCancelListener(int id, DialogFragment dialog){
		super.dialogOnCancelListener(id, dialog);
		// Id 25 is the load error dialog from onPostExecute; cancelling it closes the activity,
		// because a failed download leaves no list to work with.
		if (id == 25) {
			getActivity().finish();
		} else if (id == 18) dialog.dismiss();
	}
	
	public final void downloadSparePartList() {
		DownloadTask task = new DownloadTask();
		// THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
		// AsyncTasks on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public class DownloadTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Tag 1 is the one onPostExecute passes to myDismissDialog.
			ProgressDialog.newInstance(SparePartOrderFragment.this).show(getFragmentManager(), String.valueOf(1));
		}

        @Override
        public Boolean doInBackground(Void... args) {
        	boolean result = true;
        	try {
        		ArrayList<RequestParam> requestArray = new ArrayList<RequestParam>();
    			requestArray.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
        		
    			Response response = RequestData.getInstance().post(RequestData.prepareUrl("/cnt/mobilePlan/getSparePartList", "https://"), requestArray);
    			JSONArray json = new JSONArray(response.body().string());
    			// On any exception the previous list is kept, which is null on the first load.
    			sparePartArrayList = ParserUtil.parseSparePartList(json, false);
        	} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
        	return result;
        }

        @Override
        public void onPostExecute(final Boolean result) {
        	super.onPostExecute(result);
        	
    		// The progress dialog is dismissed before the isAdded check, so it closes even when
    		// the reply is dropped.
    		myDismissDialog(String.valueOf(1));
    		// A screen already left takes no reply. A failed download shows the error and builds no
    		// list.
    		if (!isAdded()) return;
    		if (!result) {
    			InfoDialog.newInstance(25, getString(R.string.error_occured_loading_title), getString(R.string.error_msg), SparePartOrderFragment.this).show(getFragmentManager(), String.valueOf(25));
    			return;
    		}
    		// Each successful download replaces the adapter, and the filter watcher then works on
    		// the new one.
    		adapter = new SparePartAdapter(getActivity(), sparePartArrayList, contract);
            ListView listview = view.findViewById(R.id.list_view_spare_part);
            listview.setAdapter(adapter);
        }
	}
	
	/**
	 * The body is the user's full name, a blank line, then four lines per part: code, name,
	 * quantity, description; two parts give 2 + 8 = 10 lines.
	 */
	public String getEmailText(){
	    StringBuilder sbEmail = new StringBuilder(Configuration.getString("user_full_name", "") + "\n");
	    sbEmail.append("\n");
	    ArrayList sparePartsList = contract.getSparePartsList();
	    for (Object aSparePartsList : sparePartsList) {
	    	SparePart spare = (SparePart) aSparePartsList;
		    sbEmail.append(spare.getCode()).append("\n");
		    sbEmail.append(spare.getName()).append("\n");
		    sbEmail.append(spare.getQuantity()).append("\n");
		    sbEmail.append(spare.getDescription()).append("\n");
	    }
		
		return sbEmail.toString();
	}
	
	public final void sendOrderByEmail() {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.spare_part_email_subject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getEmailText());		
		// ACTION_SENDTO with a mailto: URI limits the choice to apps that handle mailto; the
		// recipient is the email configuration value, empty when unset.
		emailIntent.setData(Uri.parse("mailto:" + Configuration.getString("email", "")));
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(emailIntent);
	}
	
	/**
	 * Each part adds one entry to each of it_a[], it_c_ak[] and an[], so the three arrays stay
	 * aligned by index; two parts give 2 + 6 = 8 parameters.
	 */
	public final void sendOrderToServer() {
		ArrayList<RequestParam> requestArray = new ArrayList<RequestParam>();
		ArrayList sparePartsList = contract.getSparePartsList();
		requestArray.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
		requestArray.add(new RequestParam("it_c_a", String.valueOf(contract.getId())));
		for (Object aSparePartsList : sparePartsList) {
			SparePart spare = (SparePart) aSparePartsList;
			requestArray.add(new RequestParam("it_a[]", String.valueOf(spare.getSparePartId())));
			requestArray.add(new RequestParam("it_c_ak[]", String.valueOf(spare.getQuantity())));
			requestArray.add(new RequestParam("an[]", spare.getDescription()));
		}

		// Sent through the base fragment's async JSON array helper under request id 1.
		executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobilePlan/orderSpareParts", "https://"), requestArray, 1);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
       super.onActivityResult(requestCode, resultCode, intent);
       // parseActivityResult returns null for request codes that are not the scanner's, so other
       // activity results pass through untouched.
       IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
       if (scanResult != null) {
           //code from QR
           String contents = scanResult.getContents();
           EditText search = view.findViewById(R.id.searchbox);
           search.setText(contents);
       }
    }
	
	public final void showSparePartDialog() {
		// Shown with tag 18, the id that both dialog callbacks test.
		SparePartDialog.newInstance(selectedSparePart, new ArrayList(), true,false, (BaseActivity) getActivity()).show(getFragmentManager(), String.valueOf(18));
	}
	
	public final void showMenuDialog() {
		ArrayList items = new ArrayList();
  		MenuItemGroup spareGroup = new MenuItemGroup();

  		items.add(spareGroup);   		
  		// Tag and id 19; button clicks from it reach dialogOnBtnClickListener, which for this id
  		// only dismisses it.
  		MenuDialog.newInstance(19, items, (BaseActivity) getActivity()).show(getFragmentManager(), String.valueOf(19));
	}
}
