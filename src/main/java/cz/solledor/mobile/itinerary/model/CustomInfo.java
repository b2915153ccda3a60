/*
 * Holds a label and a value string that can travel in an Intent or Bundle as a Parcelable; there
 * are no setters after construction.
 */
package cz.solledor.mobile.itinerary.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A label/value row of a contract. The parcel holds label, then value.
 */
public class CustomInfo implements Parcelable {

    private String label;
    private String value;

    public CustomInfo(String label, String value) {
        this.label = label;
        this.value = value;
    }

    /**
     * Reads in the order writeToParcel writes; swapping the two reads would swap label and value
     * without any error.
     */
    public CustomInfo(Parcel in) {
        this.label = in.readString();
        this.value = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a parcel, and
     * arrays through newArray.
     */
    public static final Parcelable.Creator<CustomInfo> CREATOR = new Parcelable.Creator<CustomInfo>() {
        public CustomInfo createFromParcel(Parcel in) {
            return new CustomInfo(in);
        }

        public CustomInfo[] newArray(int size) {
            return new CustomInfo[size];
        }
    };

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(label);
        out.writeString(value);
    }
}
