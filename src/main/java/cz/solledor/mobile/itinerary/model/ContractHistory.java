/*
 * Stores one history entry as four final fields, an id and three comment strings, and builds it
 * from a JSON object.
 */
package cz.solledor.mobile.itinerary.model;

import nil.json.JSONException;
import nil.json.JSONObject;

public class ContractHistory {

    public final int id;
    public final String techComment;
    public final String operatorComment;
    public final String problemDescription;

    public ContractHistory(int aId, String aContractTechComment, String aOperatorComment, String aContractProblemDesc) {

        id = aId;
        techComment = aContractTechComment;
        operatorComment = aOperatorComment;
        problemDescription = aContractProblemDesc;
    }

    /**
     * Reads the keys id, tech_comment, operator_comment and problem_desc. The method declares
     * JSONException, so a failed read goes to the caller and no partial object is built.
     */
    public static ContractHistory parseFromJson(JSONObject aContractHistoryObject) throws JSONException {

        return new ContractHistory(
                aContractHistoryObject.getInt("id"),
                aContractHistoryObject.getString("tech_comment"),
                aContractHistoryObject.getString("operator_comment"),
                aContractHistoryObject.getString("problem_desc")
        );
    }

    public String getTechComment() {
        return techComment;
    }
}
