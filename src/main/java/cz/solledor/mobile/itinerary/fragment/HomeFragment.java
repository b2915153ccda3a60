/*
 * Shows the home menu with itinerary, navigation and serving buttons whose look depends on the
 * currently selected itinerary id. onCreate asks the server for formatter constants. From the
 * reply it sets the Formater date and time patterns and either keeps or clears the selected
 * itinerary. Each button click sends an itineraryList request tagged with its own request code,
 * and onDownloadDataListener uses that code to start ContractActivity, an external navigation app
 * or ServingActivity. getContract picks which contract of the returned itinerary is used, and
 * setButtonResource and setButtonText redraw the buttons for a given id, where 0 means none is
 * selected.
 */
package cz.solledor.mobile.itinerary.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.activity.ContractActivity;
import cz.solledor.mobile.itinerary.activity.ItineraryActivity;
import cz.solledor.mobile.itinerary.activity.ServingActivity;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.Itinerary;
import cz.solledor.mobile.itinerary.util.AppState;
import cz.solledor.mobile.itinerary.util.ContractUtil;
import cz.solledor.mobile.itinerary.util.Formater;
import cz.solledor.mobile.itinerary.util.Navigation;
import cz.solledor.mobile.itinerary.util.ParserUtil;
import cz.solledor.mobile.itinerary.util.RequestData;
import cz.solledor.mobile.itinerary.util.RequestParam;

import java.util.ArrayList;

import nil.android.fragment.BaseFragment;
import nil.json.JSONArray;
import nil.json.JSONException;
import nil.util.Configuration;

import okhttp3.Response;

public class HomeFragment extends BaseFragment {

    /**
     * Request codes that route each asynchronous reply in onDownloadDataListener; the first three
     * all expect an itineraryList response.
     */
    private static final int CONTRACT_REQUEST = 0;
    private static final int NAVIGATE_REQUEST = 1;
    private static final int SERVING_REQUEST = 2;
    private static final int FORMATTER_CONSTANT_REQUEST = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The current itinerary id is sent so that the fifth element of the reply can report
        // whether it is still valid.
        int actualItineraryId = ContractUtil.getActualItineraryId();

        ArrayList<RequestParam> paramList = new ArrayList<>();
        paramList.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
        paramList.add(new RequestParam("ai", String.valueOf(actualItineraryId)));

        String url = RequestData.prepareUrl("/cnt/mobilePlan/getFormatterConstants", "https://");

        // This is the only code whose reply is not an itinerary list, which is why the empty-list
        // check in onDownloadDataListener skips it.
        executeRequestAsyncJsonArray(url, paramList, FORMATTER_CONSTANT_REQUEST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        view.findViewById(R.id.menu_itinerary_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int actualItineraryId = ContractUtil.getActualItineraryId();

                // With an itinerary selected, its data is fetched first and ContractActivity opens
                // from the reply; without one, ItineraryActivity opens at once to choose one.
                if(actualItineraryId > 0) {

                    ArrayList<RequestParam> paramList = new ArrayList<>();
                    paramList.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
                    paramList.add(new RequestParam("ai", String.valueOf(actualItineraryId)));

                    String url = RequestData.prepareUrl("/cnt/mobilePlan/itineraryList", "https://");
                    executeRequestAsyncJsonArray(url, paramList, CONTRACT_REQUEST);

                }else{

                    Intent intent = new Intent(getActivity(), ItineraryActivity.class);
                    AppState.startActivity(getActivity(), intent);

                }
            }
        });

        view.findViewById(R.id.menu_navigate_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int actualItineraryId = ContractUtil.getActualItineraryId();

                // With no itinerary selected the navigate button does nothing, and the grey look
                // from setButtonResource marks that state.
                if(actualItineraryId > 0) {

                    ArrayList<RequestParam> paramList = new ArrayList<>();
                    paramList.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
                    paramList.add(new RequestParam("ai", String.valueOf(actualItineraryId)));

                    String url = RequestData.prepareUrl("/cnt/mobilePlan/itineraryList", "https://");
                    executeRequestAsyncJsonArray(url, paramList, NAVIGATE_REQUEST);
                }
            }
        });

        view.findViewById(R.id.menu_serving_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reads the stored "itinerary_select" setting itself, the same setting that holds
                // ContractUtil's current itinerary id.
                int itinerarySelectId = Configuration.getInt("itinerary_select", 0);

                // As with navigation, a stored value of 0 or less leaves the click without effect.
                if(itinerarySelectId > 0) {

                    ArrayList<RequestParam> paramList = new ArrayList<>();
                    paramList.add(new RequestParam("ag", AppState.getActualGroup().getId().toString()));
                    paramList.add(new RequestParam("ai", String.valueOf(itinerarySelectId)));

                    String url = RequestData.prepareUrl("/cnt/mobilePlan/itineraryList", "https://");
                    executeRequestAsyncJsonArray(url, paramList, SERVING_REQUEST);
                }
            }
        });

        // The view starts in the no-itinerary look; onResume runs after this and redraws it for
        // the actual id.
        setButtonResource(view, 0);
        setButtonText(view, 0);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        int actualItineraryId = ContractUtil.getActualItineraryId();

        // Redrawing on every resume picks up any change to the stored itinerary made while another
        // screen was in front.
        setButtonResource(getView(), actualItineraryId);
        setButtonText(getView(), actualItineraryId);
    }

    @Override
    public void onDownloadDataListener(Object data, Response response, int requestCode) {

        super.onDownloadDataListener(data, response, requestCode);

        Itinerary itinerary;

        Intent intent;

        // A stored itinerary that the server no longer has gives an empty list, and the button
        // then opens nothing.
        if (requestCode != FORMATTER_CONSTANT_REQUEST && ParserUtil.parseItineraryListJSONArray((JSONArray) data).isEmpty()) {
            return;
        }

        // Reaching here with codes 0 to 2 means the parsed list is non-empty, so get(0) below
        // finds an itinerary; each case parses the list again.
        switch (requestCode){
            case CONTRACT_REQUEST:

                // Only the first itinerary of the reply is used, and its id goes to
                // ContractActivity as itinerary_id.
                itinerary = ParserUtil.parseItineraryListJSONArray(((JSONArray) data)).get(0);

                intent = new Intent(getActivity(), ContractActivity.class);
                intent.putExtra("itinerary_id", itinerary.getId());

                AppState.startActivity(this, intent);

                break;
            case NAVIGATE_REQUEST:

                itinerary = ParserUtil.parseItineraryListJSONArray(((JSONArray) data)).get(0);

                // getContract returns null when the stored contract id is not in this itinerary,
                // and then no navigation starts.
                Contract contract = getContract(itinerary.getContractArrayList());

                if(contract != null) {
                    int navigation = Configuration.getInt("pref_navigation", 0);

                    // A pref_navigation value of 1 picks the com.waze package; any other value,
                    // including the default 0, picks the Google Maps package.
                    String packageName = navigation == 1 ? "com.waze" : "com.google.android.apps.maps";

                    Navigation navigationActivity = new Navigation();

                    // The chosen contract's latitude and longitude are handed to Navigation
                    // together with the package to launch.
                    navigationActivity.runNavigation(packageName, getActivity(), contract.getLat(), contract.getLng());
                }

                break;
            case SERVING_REQUEST:

                itinerary = ParserUtil.parseItineraryListJSONArray(((JSONArray) data)).get(0);

                contract = getContract(itinerary.getContractArrayList());

                if(contract != null) {
                    // The chosen contract is stored as contract_select before ServingActivity
                    // opens with both the itinerary and the contract.
                    Configuration.set("contract_select", contract.getId());

                    intent = new Intent(getActivity(), ServingActivity.class);
                    intent.putExtra("itinerary", itinerary);
                    intent.putExtra("contract", contract);

                    AppState.startActivity(this, intent);
                }

                break;
            case FORMATTER_CONSTANT_REQUEST:

                try {

                    JSONArray jsonArray = ((JSONArray) data);

                    ArrayList<String> formatList = new ArrayList<>();
                    // Elements 0 to 3 are copied in order, and elements 0, 1 and 2 feed the date,
                    // time and time-with-seconds patterns below.
                    formatList.add(jsonArray.getString(0));
                    formatList.add(jsonArray.getString(1));
                    formatList.add(jsonArray.getString(2));
                    formatList.add(jsonArray.getString(3));

                    Formater.setFormat(Formater.DATE, formatList.get(0));
                    Formater.setFormat(Formater.TIME, formatList.get(1));
                    Formater.setFormat(Formater.TIME_SECOND, formatList.get(2));
                    // The combined patterns are joined with one space: with date pattern D and
                    // time pattern T, DATE_TIME becomes "D T", and DATE_TIME_SECOND uses element 2
                    // in place of T.
                    Formater.setFormat(Formater.DATE_TIME, formatList.get(0) + " " + formatList.get(1));
                    Formater.setFormat(Formater.DATE_TIME_SECOND, formatList.get(0) + " " + formatList.get(2));

                    // If element 4 equals 1, the stored itinerary is kept; any other value clears
                    // it to 0 and greys out the navigate and serving buttons.
                    boolean itineraryValid = jsonArray.getInt(4) == 1;

                    if(itineraryValid) {

                        int actualItineraryId = ContractUtil.getActualItineraryId();

                        setButtonResource(getView(), actualItineraryId);
                        setButtonText(getView(), actualItineraryId);

                    }else{

                        // Clearing the stored itinerary makes later clicks take the no-itinerary
                        // paths.
                        ContractUtil.setActualItinerary(0);

                        setButtonResource(getView(), 0);
                        setButtonText(getView(), 0);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    /**
     * Only id 0 counts as no itinerary and gets inactive text colour and grey icons; every other
     * id gets the normal colour and icons. The screen_large flag picks the large or normal
     * drawable in both cases.
     */
    public final void setButtonResource(View view, int actualItineraryId){

        ImageButton navigateButton = view.findViewById(R.id.menu_navigate_button);
        TextView navigateButtonText = view.findViewById(R.id.menu_navigate_text);

        ImageButton servingButton = view.findViewById(R.id.menu_serving_button);
        TextView servingButtonText = view.findViewById(R.id.menu_serving_text);

        int servingResource = 0;
        boolean largeScreen = getResources().getBoolean(R.bool.screen_large);

        if(actualItineraryId == 0){

            navigateButtonText.setTextColor(getResources().getColor(R.color.home_text_inactive));
            servingButtonText.setTextColor(getResources().getColor(R.color.home_text_inactive));

            if(largeScreen){

                navigateButton.setImageResource(R.drawable.home_navigate_large_gray);
                servingResource = R.drawable.home_serving_large_gray;
            }else{
                navigateButton.setImageResource(R.drawable.home_navigate_gray);
                servingResource = R.drawable.home_serving_gray;
            }

        }else{

            navigateButtonText.setTextColor(getResources().getColor(R.color.home_text));
            servingButtonText.setTextColor(getResources().getColor(R.color.home_text));

            if(largeScreen){

                navigateButton.setImageResource(R.drawable.home_navigate_large);
                servingResource = R.drawable.home_serving_large;
            }else{
                navigateButton.setImageResource(R.drawable.home_navigate);
                servingResource = R.drawable.home_serving;
            }
        }

        servingButton.setImageResource(servingResource);
    }

    public final void setButtonText(View view, int actualItineraryId){

        TextView itineraryText = view.findViewById(R.id.menu_itinerary_text);

        // Id 0 shows the prompt to select an itinerary, and any other id shows the regular
        // itinerary label.
        itineraryText.setText(getText((actualItineraryId == 0) ? R.string.menu_itinerary_select_text : R.string.menu_itinerary_text));
    }

    /**
     * With a stored contract id above 0, the first contract with that id is returned, or null if
     * none matches. Otherwise the first contract in the list is returned, so the list must not be
     * empty in that case.
     */
    public final Contract getContract(ArrayList<Contract> contractList){

        int actualContractId = ContractUtil.getActualContractId();

        Contract resultContract = null;

        if(actualContractId > 0){

            for(int i = 0; i < contractList.size(); i++) {
                Contract contract = contractList.get(i);
                if (contract.getId() == actualContractId) {
                    resultContract = contract;
                }

                if (resultContract != null) {
                    break;
                }
            }
        }else{

            resultContract = contractList.get(0);
        }
        return resultContract;
    }
}
