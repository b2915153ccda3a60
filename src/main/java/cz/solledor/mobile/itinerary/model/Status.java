/*
 * Contract status with an id, a label and a mutable list of SubStatus entries, parceled with the
 * list nested after the two scalar fields. The list starts empty, so a status built with the
 * two-argument constructor parcels an empty list.
 */
package cz.solledor.mobile.itinerary.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Contract status with its sub statuses. The parcel holds id, label, then the sub status list.
 */
public class Status implements Parcelable {

    private int id;
    private String label;
    /**
     * Created here because readTypedList in the Parcel constructor fills an existing list rather
     * than making one.
     */
    private ArrayList<SubStatus> subStatusList = new ArrayList<SubStatus>();

    public Status(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public Status(Parcel in) {
        this.id = in.readInt();
        this.label = in.readString();
        // Must come last, mirroring writeTypedList in writeToParcel; SubStatus.CREATOR rebuilds
        // each element.
        in.readTypedList(subStatusList, SubStatus.CREATOR);
    }

    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        public Status createFromParcel(Parcel in) {
            return new Status(in);
        }

        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the live list, not a copy; edits show up in the next parcel.
     */
    public ArrayList<SubStatus> getSubStatusList() {
        return subStatusList;
    }

    /**
     * Keeps the caller's list reference as is.
     */
    public void setSubStatusList(ArrayList<SubStatus> subStatusList) {
        this.subStatusList = subStatusList;
    }

    /**
     * The closed spinner shows this.
     */
    @Override
    public String toString() {
        return label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the raw id, not getId(), which SubStatus reduces by 1000.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(label);
        out.writeTypedList(subStatusList);
    }
}
