/*
 * Holds one visit record for an itinerary: its location, time values, status codes, client and
 * device details, plus lists of spare parts, operations, route points, custom info and phone
 * numbers. It moves between Android components as a Parcelable, so writeToParcel and the Parcel
 * constructor must read and write the same fields in the same order. getBudget and getSpentBudget
 * derive totals from the Operation list. Static helpers turn a status code or a remaining-time
 * value into a two-entry color array loaded from resources. Itinerary reads Contract objects from
 * its own parcel through CREATOR and checks them with isSelectable and getStatus.
 */
package cz.solledor.mobile.itinerary.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.m4b.maps.model.LatLng;

import cz.solledor.mobile.itinerary.R;

import java.util.ArrayList;

public class Contract implements Parcelable {

    public int id;
    /**
     * Coordinates are kept as floats, and Itinerary.getPointsToCenterMap wraps them in LatLng to
     * center the map.
     */
    public float lat;
    public float lng;
    public String clientAddress;

    public int plannedTime;
    public int timeFrom;
    public int timeTo;

    /**
     * The status codes handled in this class are 2, 3, 4, 7, 9 and 12, and the resource names used
     * in getColorByStatus tie them to assigned, in progress, finished and postponed.
     * setStatus(Status) sets this field to the parent id when it gets a SubStatus.
     */
    public int status;
    /**
     * A value of 0 means no sub-status. hasSubstatus tests for a value above 0, and
     * setStatus(Status) resets it to 0 for a plain Status.
     */
    public int subStatusId;

    public int itineraryId;
    public boolean hasSignature;
    public boolean hasFiles;

    public String contract;
    public String clientName;
    public String phoneNumber;
    public String note;
    public String contractName;
    public String itiContractPlaceId;
    public String dispatcherNote;
    public String materialID;
    public String serialNumber;
    public String barCode;
    public String nextInfo;


    public String comment;
    public String responsiblePersonName;
    public String responsiblePersonContact;
    public String technicianComment;

    public int gpsUnitId;

    public String deviceType;

    public int priority;

    /**
     * These lists are raw ArrayLists, but the parcel constructor fills them with SparePart,
     * Operation, LatLng and CustomInfo, and the getters hand them out as typed lists without a
     * check. An element of another type fails only when it is cast, for example inside getBudget.
     */
    public ArrayList sparePartsList;
    public ArrayList operationList;
    public ArrayList latLngArrayList;
    public ArrayList customInfoList;

    public boolean onRide;

    /**
     * The value is a bit mask that isFlagSet tests with a bitwise AND.
     */
    public int flag;

    /**
     * This field starts as an empty string instead of null, as does backgroundColor.
     */
    public String serviceCase = "";

    /**
     * This list is separate from the single phoneNumber field. addPhoneNumber appends to it, and
     * the parcel carries it as a string list.
     */
    public ArrayList phoneNumberList = new ArrayList();

    public String backgroundColor = "";

    /**
     * All four lists are created here so the budget loops and writeTypedList never meet a null
     * list on a new object.
     */
    public Contract() {
        sparePartsList = new ArrayList();
        operationList = new ArrayList();
        latLngArrayList = new ArrayList();
        customInfoList = new ArrayList();
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. If a field is added or moved
     * on only one side, every later value is read from the wrong slot.
     */
    public Contract(Parcel parcel) {
        this.sparePartsList = new ArrayList();
        this.operationList = new ArrayList();
        this.latLngArrayList = new ArrayList();
        this.customInfoList = new ArrayList();


        this.id = parcel.readInt();
        this.status = parcel.readInt();
        this.subStatusId = parcel.readInt();
        this.lat = parcel.readFloat();
        this.lng = parcel.readFloat();
        this.clientAddress = parcel.readString();
        this.plannedTime = parcel.readInt();
        this.timeFrom = parcel.readInt();
        this.timeTo = parcel.readInt();
        this.itineraryId = parcel.readInt();
        this.contract = parcel.readString();
        this.clientName = parcel.readString();
        this.phoneNumber = parcel.readString();
        this.note = parcel.readString();
        this.contractName = parcel.readString();
        this.itiContractPlaceId = parcel.readString();
        this.dispatcherNote = parcel.readString();
        this.materialID = parcel.readString();
        this.serialNumber = parcel.readString();
        this.barCode = parcel.readString();
        this.nextInfo = parcel.readString();
        this.comment = parcel.readString();
        this.responsiblePersonName = parcel.readString();
        this.responsiblePersonContact = parcel.readString();
        this.technicianComment = parcel.readString();
        // The two booleans travel as ints, where 1 means true and any other value means false.
        this.hasSignature = parcel.readInt() == 1;
        this.hasFiles = parcel.readInt() == 1;
        this.gpsUnitId = parcel.readInt();
        this.deviceType = parcel.readString();
        this.priority = parcel.readInt();
        // readTypedList fills the existing list, which is why the lists are created at the top of
        // this constructor. Each element is built with the CREATOR of its type.
        parcel.readTypedList(sparePartsList, SparePart.CREATOR);
        parcel.readTypedList(operationList, Operation.CREATOR);
        parcel.readTypedList(latLngArrayList, LatLng.CREATOR);
        parcel.readTypedList(customInfoList, CustomInfo.CREATOR);
        this.onRide = parcel.readInt() == 1;
        this.flag = parcel.readInt();

        serviceCase = parcel.readString();

        // The phone list is filled in place. It already exists because of its field initializer.
        parcel.readStringList(phoneNumberList);
        backgroundColor = parcel.readString();
    }

    /**
     * Parcelable needs this factory, and Itinerary also uses it to read its contract list.
     */
    public static final Creator<Contract> CREATOR = new Creator<Contract>() {
        @Override
        public Contract createFromParcel(Parcel in) {
            return new Contract(in);
        }

        @Override
        public Contract[] newArray(int size) {
            return new Contract[size];
        }
    };

    /**
     * Numbers are appended with no check for duplicates or null.
     */
    public void addPhoneNumber(String s) {
        phoneNumberList.add(s);
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBarCode() {
        return barCode;
    }

    /**
     * Adds up Operation.getBudget over all operations. An empty list gives 0, and budgets of 100
     * and 50.5 give 150.5. The list must not be null, and each element must be an Operation.
     */
    public float getBudget() {

        float budget = 0;

        for (Object aOperationList : operationList) {
            Operation operation = (Operation) aOperationList;
            budget += operation.getBudget();
        }

        return budget;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public String getClientName() {
        return clientName;
    }

    public String getComment() {
        return comment;
    }

    public String getContract() {
        return contract;
    }

    /**
     * Returns the field itself, so changes made by the caller change this contract.
     */
    public ArrayList<CustomInfo> getCustomInfo() {
        return customInfoList;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDispatcherNote() {
        return dispatcherNote;
    }

    public int getGpsUnitId() {
        return gpsUnitId;
    }

    public int getId() {
        return id;
    }

    public String getItiContractPlaceId() {
        return itiContractPlaceId;
    }

    /**
     * Returns serviceCase, which is "" unless it was set or read from a parcel.
     */
    public String getItiContractServiceCase() {
        return serviceCase;
    }

    public int getItineraryId() {
        return itineraryId;
    }

    public float getLat() {
        return lat;
    }

    public ArrayList getLatLngArrayList() {
        return latLngArrayList;
    }

    public float getLng() {
        return lng;
    }

    public String getMaterialID() {
        return materialID;
    }

    /**
     * Returns contractName, not the contract field.
     */
    public String getName() {
        return contractName;
    }

    public String getNextInfo() {
        return nextInfo;
    }

    public String getNote() {
        return note;
    }

    public ArrayList<Operation> getOperationList() {
        return operationList;
    }

    public ArrayList<String> getPhoneNumberList() {
        return phoneNumberList;
    }

    public int getPlannedTime() {
        return plannedTime;
    }

    public int getPriority() {
        return priority;
    }

    public String getResponsiblePersonContact() {
        return responsiblePersonContact;
    }

    public String getResponsiblePersonName() {
        return responsiblePersonName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public ArrayList<SparePart> getSparePartsList() {
        return sparePartsList;
    }

    /**
     * Adds up reward times quantity for each operation. For example, reward 20 with quantity 3
     * plus reward 10 with quantity 1 gives 70. An empty list gives 0.
     */
    public float getSpentBudget() {

        float spentBudget = 0;

        Operation operation;
        for (Object aOperationList : operationList) {
            operation = (Operation) aOperationList;
            spentBudget += operation.getReward() * operation.getQuantity();
        }

        return spentBudget;
    }

    public int getStatus() {
        return status;
    }

    public int getSubStatusId() {
        return subStatusId;
    }

    public String getTechnicianComment() {
        return technicianComment;
    }

    public int getTimeFrom() {
        return timeFrom;
    }

    public int getTimeTo() {
        return timeTo;
    }

    /**
     * Both entries get the same start color, so the result is a flat color. A status not listed
     * here leaves both entries at 0, which is a fully transparent ARGB value.
     */
    public static int[] getColorByStatus(Context context, int aStatus) {
        int[] gradient = new int[2];
        Resources resources = context.getResources();

        switch (aStatus) {
            case 2:
                gradient[0] = resources.getColor(R.color.status_contract_assigned_start);
                gradient[1] = resources.getColor(R.color.status_contract_assigned_start);
                break;
            case 3:
                gradient[0] = resources.getColor(R.color.status_contract_in_progress_start);
                gradient[1] = resources.getColor(R.color.status_contract_in_progress_start);
                break;
            case 4:
            case 7:
                gradient[0] = resources.getColor(R.color.status_contract_finished_start);
                gradient[1] = resources.getColor(R.color.status_contract_finished_start);
                break;
            case 9:
            case 12:
                gradient[0] = resources.getColor(R.color.status_contract_postponed_start);
                gradient[1] = resources.getColor(R.color.status_contract_postponed_start);
                break;
        }

        return gradient;
    }

    /**
     * The thresholds are 14400, 86400 and 172800, which the inline comments call 4, 24 and 48
     * hours. A value of 20000 lands in the 24-hour band. Any negative value falls into the first
     * band, and anything from 172800 up uses the in-progress status color.
     */
    public static int[] getColorByRemainTime(Context context, long aTimeDifference) {
        int[] gradient = new int[2];
        Resources resources = context.getResources();

        if (aTimeDifference < 14400) { // 4 hours
            gradient[0] = resources.getColor(R.color.remaining_time_less_4h_start);
            gradient[1] = resources.getColor(R.color.remaining_time_less_4h_start);
        } else if (aTimeDifference < 86400) { // 24 hours
            gradient[0] = resources.getColor(R.color.remaining_time_less_24h_start);
            gradient[1] = resources.getColor(R.color.remaining_time_less_24h_start);
        } else if (aTimeDifference < 86400 * 2) { // 48 hours
            gradient[0] = resources.getColor(R.color.remaining_time_less_48h_start);
            gradient[1] = resources.getColor(R.color.remaining_time_less_48h_start);
        } else {
            gradient[0] = resources.getColor(R.color.status_contract_in_progress_start);
            gradient[1] = resources.getColor(R.color.status_contract_in_progress_start);
        }

        return gradient;
    }

    public boolean hasFiles() {
        return hasFiles;
    }

    /**
     * Only a sub-status id above 0 counts, so 0 and negative ids mean none.
     */
    public boolean hasSubstatus() {
        return subStatusId > 0;
    }

    /**
     * Returns true when the mask and flag share a set bit. With flag 5 (binary 101), aFlag 4 gives
     * 4 and returns true, while aFlag 2 gives 0 and returns false.
     */
    public boolean isFlagSet(int aFlag) {
        return (aFlag & flag) > 0;
    }

    /**
     * Itinerary.getStatus calls this to decide whether the itinerary is still open.
     */
    public boolean isSelectable() {
        // assigned, in progress or postponed
        return (status == 2) || (status == 3) || (status == 9) || (status == 12);
    }

    public boolean onRide() {
        return onRide;
    }

    public void setBackgroundColor(String aBackgroundColor) {
        backgroundColor = aBackgroundColor;
    }

    public void setBarCode(String aBarCode) {
        barCode = aBarCode;
    }

    public void setClientAddress(String aClientAddress) {
        clientAddress = aClientAddress;
    }

    public void setClientName(String aClientName) {
        clientName = aClientName;
    }

    public void setComment(String aComment) {
        comment = aComment;
    }

    public void setContract(String aContract) {
        contract = aContract;
    }

    public void setContractName(String aContractName) {
        contractName = aContractName;
    }

    /**
     * The list setters keep the caller's list itself, so that list is shared with this contract.
     * The list passed to setOperationList must not be null if getBudget or getSpentBudget is
     * called later.
     */
    public void setCustomInfoList(ArrayList aCustomInfoList) {
        customInfoList = aCustomInfoList;
    }

    public void setDeviceType(String aDeviceType) {
        deviceType = aDeviceType;
    }

    public void setDispatcherNote(String aDispatcherNote) {
        dispatcherNote = aDispatcherNote;
    }

    public void setFlag(int aFlag) {
        flag = aFlag;
    }

    public void setGpsUnitId(int aGpsUnitId) {
        gpsUnitId = aGpsUnitId;
    }

    public void setHasFiles(boolean aHasFiles) {
        hasFiles = aHasFiles;
    }

    public void setHasSignature(boolean aHasSignature) {
        hasSignature = aHasSignature;
    }

    public void setId(int aId) {
        id = aId;
    }

    public void setItiContractPlaceId(String aItiContractPlaceId) {
        itiContractPlaceId = aItiContractPlaceId;
    }

    /**
     * This setter writes serviceCase, the field that getItiContractServiceCase reads.
     */
    public void setItiContractServiceCase(String aServiceCase) {
        serviceCase = aServiceCase;
    }

    public void setItineraryId(int aItineraryId) {
        itineraryId = aItineraryId;
    }

    public void setLat(float aLat) {
        lat = aLat;
    }

    public void setLatLngArrayList(ArrayList aLatLngArrayList) {
        latLngArrayList = aLatLngArrayList;
    }

    public void setLng(float aLng) {
        lng = aLng;
    }

    public void setMaterialID(String aMaterialID) {
        materialID = aMaterialID;
    }

    public void setNextInfo(String aNextInfo) {
        nextInfo = aNextInfo;
    }

    public void setNote(String aNote) {
        note = aNote;
    }

    public void setOnRide(boolean aOnRide) {
        onRide = aOnRide;
    }

    public void setOperationList(ArrayList aOperationList) {
        operationList = aOperationList;
    }

    /**
     * This sets the single phoneNumber string and does not touch phoneNumberList.
     */
    public void setPhoneNumber(String aPhoneNumber) {
        phoneNumber = aPhoneNumber;
    }

    public void setPlannedTime(int aPlannedTime) {
        plannedTime = aPlannedTime;
    }

    public void setPriority(int aPriority) {
        priority = aPriority;
    }

    public void setResponsiblePersonContact(String aResponsiblePersonContact) {
        responsiblePersonContact = aResponsiblePersonContact;
    }

    public void setResponsiblePersonName(String aResponsiblePersonName) {
        responsiblePersonName = aResponsiblePersonName;
    }

    public void setSerialNumber(String aSerialNumber) {
        serialNumber = aSerialNumber;
    }

    public void setSparePartList(ArrayList aSparePartList) {
        sparePartsList = aSparePartList;
    }

    /**
     * Only the main status changes here, and subStatusId keeps its old value.
     */
    public void setStatus(int aStatus) {
        this.status = aStatus;
    }

    /**
     * For a SubStatus with id 15 and parent 3, status becomes 3 and subStatusId becomes 15. For a
     * plain Status with id 4, status becomes 4 and subStatusId becomes 0.
     */
    public void setStatus(Status aStatus) {
        if (aStatus instanceof SubStatus) {
            this.status = ((SubStatus) aStatus).getParentStatusId();
            this.subStatusId = aStatus.getId();
        } else {
            this.status = aStatus.getId();
            this.subStatusId = 0;
        }
    }

    public void setSubStatusId(int aSubStatusId) {
        subStatusId = aSubStatusId;
    }

    public void setTechnicianComment(String aTechnicianComment) {
        technicianComment = aTechnicianComment;
    }

    public void setTimeFrom(int aTimeFrom) {
        timeFrom = aTimeFrom;
    }

    public void setTimeTo(int aTimeTo) {
        timeTo = aTimeTo;
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The text leaves out the lists, onRide, flag and backgroundColor.
     */
    @Override
    public String toString() {
        return "Contract{" +
                "id=" + id +
                ", status=" + status +
                ", subStatusId=" + subStatusId +
                ", lat=" + lat +
                ", lng=" + lng +
                ", clientAddress='" + clientAddress + '\'' +
                ", plannedTime=" + plannedTime +
                ", timeFrom=" + timeFrom +
                ", timeTo=" + timeTo +
                ", itineraryId=" + itineraryId +
                ", hasSignature=" + hasSignature +
                ", hasFiles=" + hasFiles +
                ", contract='" + contract + '\'' +
                ", clientName='" + clientName + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", note='" + note + '\'' +
                ", contractName='" + contractName + '\'' +
                ", itiContractPlaceId='" + itiContractPlaceId + '\'' +
                ", dispatcherNote='" + dispatcherNote + '\'' +
                ", materialID='" + materialID + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", barCode='" + barCode + '\'' +
                ", nextInfo='" + nextInfo + '\'' +
                ", comment='" + comment + '\'' +
                ", responsiblePersonName='" + responsiblePersonName + '\'' +
                ", responsiblePersonContact='" + responsiblePersonContact + '\'' +
                ", technicianComment='" + technicianComment + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", serviceCase='" + serviceCase + '\'' +
                ", gpsUnitId=" + gpsUnitId +
                ", priority=" + priority +
                '}';
    }

    /**
     * The write order here must match the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(status);
        dest.writeInt(subStatusId);
        dest.writeFloat(lat);
        dest.writeFloat(lng);
        dest.writeString(clientAddress);
        dest.writeInt(plannedTime);
        dest.writeInt(timeFrom);
        dest.writeInt(timeTo);
        dest.writeInt(itineraryId);
        dest.writeString(contract);
        dest.writeString(clientName);
        dest.writeString(phoneNumber);
        dest.writeString(note);
        dest.writeString(contractName);
        dest.writeString(itiContractPlaceId);
        dest.writeString(dispatcherNote);
        dest.writeString(materialID);
        dest.writeString(serialNumber);
        dest.writeString(barCode);
        dest.writeString(nextInfo);


        dest.writeString(comment);
        dest.writeString(responsiblePersonName);
        dest.writeString(responsiblePersonContact);
        dest.writeString(technicianComment);
        dest.writeInt(hasSignature ? 1 : 0);
        dest.writeInt(hasFiles ? 1 : 0);
        dest.writeInt(gpsUnitId);
        dest.writeString(deviceType);
        dest.writeInt(priority);
        // writeTypedList writes each element through its own writeToParcel, so the element types
        // must match the creators used when reading.
        dest.writeTypedList(sparePartsList);
        dest.writeTypedList(operationList);
        dest.writeTypedList(latLngArrayList);
        dest.writeTypedList(customInfoList);
        dest.writeInt(onRide ? 1 : 0);
        dest.writeInt(flag);

        dest.writeString(serviceCase);

        // Written as a string list so that readStringList can fill phoneNumberList on the other
        // side.
        dest.writeStringList(phoneNumberList);
        dest.writeString(backgroundColor);
    }
}
