/*
 * Group record with a boxed id and a name, passed between components as a Parcelable.
 */
package cz.solledor.mobile.itinerary.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user's group. The parcel holds id, then name.
 */
public class Group implements Parcelable {

    /**
     * Starts at 0 so writeToParcel can unbox it; the shown setter and constructors only assign
     * ints, so it is never null.
     */
    private Integer id = 0;
    private String name;

    public Group() {
    }

    public Group(Parcel in) {
        // Same order as writeToParcel: id first, then name.
        this.id = in.readInt();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    /**
     * Boxed Integer, so callers can call toString() on it directly.
     */
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
    }
}
