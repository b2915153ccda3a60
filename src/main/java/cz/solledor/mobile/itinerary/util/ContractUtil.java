/*
 * Reads and writes the current contract and itinerary selection and the list of available statuses
 * kept in the configuration store. The status list is parsed from stored JSON on first use and
 * cached. setAvaibleStatusList stores new JSON and clears the cache, so the next read parses it
 * again.
 */
package cz.solledor.mobile.itinerary.util;

import cz.solledor.mobile.itinerary.R;
import cz.solledor.mobile.itinerary.model.Contract;
import cz.solledor.mobile.itinerary.model.Itinerary;
import cz.solledor.mobile.itinerary.model.Status;
import cz.solledor.mobile.itinerary.model.SubStatus;

import java.util.ArrayList;

import nil.android.app.App;
import nil.json.JSONArray;
import nil.json.JSONException;
import nil.util.Configuration;

public abstract class ContractUtil {

    public static ArrayList<Status> avaibleStatusList;

    public static int getActualContractId(){
        // Returns 0 when no selection is stored or it was removed.
        return Configuration.getInt("contract_select", 0);
    }

    public static int getActualItineraryId(){
        return Configuration.getInt("itinerary_select", 0);
    }

    public static ArrayList<Status> getAvaibleStatusList(){
        if(avaibleStatusList == null){
            String array = Configuration.getString("avaible_status_list", "[]");

            try {
                JSONArray jsonArray = new JSONArray(array);

                avaibleStatusList =  ParserUtil.parseStatusList(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure caches an empty list, which is not retried until
                // setAvaibleStatusList clears the cache.
                avaibleStatusList = new ArrayList<>();
            }
        }
        return avaibleStatusList;
    }

    /**
     * Finds the contract's status id in the available list. With a sub-status it returns the
     * matching SubStatus, or the unknown status with id 0 if none matches. Without one it returns
     * the list entry itself, and no id match also gives unknown.
     */
    public static Status getContractStatus(Contract contract){
        Status status = new Status(0, App.getContext().getString(R.string.contract_status_unknown));

        for (Status availableStatus : getAvaibleStatusList()) {
            if (availableStatus.getId() == contract.getStatus()) {
                if (contract.hasSubstatus()) {
                    for (SubStatus subStatus : availableStatus.getSubStatusList()) {
                        if (subStatus.getId() == contract.getSubStatusId()) {
                            return subStatus;
                        }
                    }
                    // unknown sub status
                    return status;
                }
                status = availableStatus;
                break;
            }
        }
        return status;
    }

    public static void removeActualContract(){
        Configuration.remove("contract_select");
    }

    public static void removeActualItinerary(){
        Configuration.remove("itinerary_select");
    }

    public static void setActualItinerary(int id){
        Configuration.set("itinerary_select", id);
    }

    public static void setActualItinerary(Itinerary itinerary){
        setActualItinerary(itinerary.getId());
    }

    public static void setAvaibleStatusList(JSONArray jsonArray) {
        Configuration.set("avaible_status_list", jsonArray.toString());
        avaibleStatusList = null;
    }
}
