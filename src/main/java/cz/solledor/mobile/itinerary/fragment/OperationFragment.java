/*
 * Lets the user set quantities for the operations of a contract. onCreate reads the Contract from
 * the activity's intent and requests the operation list for the actual group and that contract.
 * onDownloadDataListener parses the JSON into operationArrayList and binds an OperationAdapter
 * whose count listener writes quantities back to that list. The save button keeps the operations
 * with a positive quantity, puts them into the contract and returns it with RESULT_OK, while the
 * search box filters the adapter.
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
import android.widget.EditText;
import android.widget.ListView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.Operation;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.ParserUtil;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;
import cz.solledor.mobile.itinerary.widget.OperationAdapter;

import java.util.ArrayList;

import nil.android.fragment.BaseFragment;
import nil.json.JSONArray;

import okhttp3.Response;

public class OperationFragment extends BaseFragment
{

   /**
    * The full parsed list and where quantities end up; it stays null until the download finishes,
    * and the save button reads it.
    */
   public ArrayList<Operation> operationArrayList;

   public OperationAdapter adapter;

   public Contract contract;

   public View view;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      Intent intent = getActivity().getIntent();
      // Requires a "contract" extra and an actual group in AppState, since both are dereferenced
      // to build the request.
      contract = intent.getParcelableExtra("contract");
      ArrayList<RequestParam> arrayList = new ArrayList<RequestParam>();
      arrayList.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
      arrayList.add(new RequestParam("it_c_a", String.valueOf(contract.getId())));

      // The JSON array result arrives later in onDownloadDataListener under request code 0.
      executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobilePlan/getOperationList", "https://"), arrayList, 0);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      view = inflater.inflate(R.layout.fragment_operation, container, false);
      ListView listView = view.findViewById(R.id.list_view_operation);
      // When the view is rebuilt after the data has loaded, the existing adapter is reattached;
      // otherwise the download binds it when it arrives.
      if (adapter != null && operationArrayList != null)
      {
         listView.setAdapter(adapter);
      }
      view.findViewById(R.id.operation_button_save).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // nothing to save until the list has loaded
            if (operationArrayList == null)
            {
               return;
            }
            // keep only operations with a positive quantity
            ArrayList<Operation> newOperationList = new ArrayList<Operation>();
            for (Operation operation : operationArrayList)
            {
               // Example: quantities 2, 0 and 1.5 keep the first and third operations and drop the
               // second.
               if (operation.getQuantity() > 0)
               {
                  newOperationList.add(operation);
               }
            }
            contract.setOperationList(newOperationList);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("contract", contract);
            // The caller reads the updated contract from the "contract" extra of this result.
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
         }
      });
      EditText searchBox = view.findViewById(R.id.searchbox);
      searchBox.addTextChangedListener(filterTextWatcher);
      searchBox.setFocusable(true);
      searchBox.setFocusableInTouchMode(true);
      return view;
   }

   @Override
   public void onDownloadDataListener(Object result, Response response, int requestCode)
   {
      super.onDownloadDataListener(result, response, requestCode);
      // The cast matches executeRequestAsyncJsonArray, the only request this fragment makes.
      JSONArray jsonArray = (JSONArray) result;
      operationArrayList = ParserUtil.parseOperationList(jsonArray);
      OperationAdapter.OperationCountListener countListener = new OperationAdapter.OperationCountListener()
      {
         @Override
         public void onCountChange(Operation operation, Float count)
         {
            // The adapter's copy holds the same Operation objects, so indexOf finds the matching
            // entry in operationArrayList and the quantity is set there.
            int indexOfOperation = operationArrayList.indexOf(operation);
            operationArrayList.get(indexOfOperation).setQuantity(count);
         }
      };
      // The adapter gets its own ArrayList, so adding to or removing from its list leaves
      // operationArrayList unchanged.
      adapter = new OperationAdapter(getActivity(), new ArrayList<Operation>(operationArrayList), countListener);
      ((ListView) view.findViewById(R.id.list_view_operation)).setAdapter(adapter);
   }
   
   /**
    * Passes each change of the search text to the adapter's filter.
    */
   public TextWatcher filterTextWatcher = new TextWatcher() {
       public void afterTextChanged(Editable s) {
       }
       public void beforeTextChanged(CharSequence s, int start, 
                                 int count, int after) {
       }
       public void onTextChanged(CharSequence s, int start, 
                                 int before, int count) {
    	   // Before the list has loaded there is no adapter, so typing has no effect.
    	   if(adapter != null){
    		   adapter.getFilter().filter(s);   
    	   }
       }

      };
}
