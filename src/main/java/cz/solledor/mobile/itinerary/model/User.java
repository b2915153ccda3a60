package cz.solledor.mobile.itinerary.model;

import android.os.Parcel;
import android.os.Parcelable;

import nil.util.StringUtil;

/**
 * A user a transfer can go to. The parcel holds id, then name.
 */
public class User implements Parcelable {

    private int id;
    private String name;

    public User(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public User(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Name without diacritics in lower case; the user filter matches against it.
     */
    @Override
    public String toString() {
        return StringUtil.normalize(name).toLowerCase();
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
