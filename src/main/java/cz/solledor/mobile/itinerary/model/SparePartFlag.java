/*
 * Pairs a display title with an int bit value and carries both through a Parcel in the order
 * title, bit. toString joins them with a space, so title "Broken" and bit 4 give "Broken 4", and a
 * null title prints as "null".
 */
package cz.solledor.mobile.itinerary.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SparePartFlag implements Parcelable {
	public String title;
	public int bit;

	public SparePartFlag(Parcel in) {
		this.title = in.readString();
		this.bit = in.readInt();
	}

	public SparePartFlag(String title, int bit) {
		this.title = title;
		this.bit = bit;
	}

	public static final Parcelable.Creator<SparePartFlag> CREATOR = new Parcelable.Creator<SparePartFlag>() {
		public SparePartFlag createFromParcel(Parcel in) {
			return new SparePartFlag(in);
		}

		public SparePartFlag[] newArray(int size) {
			return new SparePartFlag[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return title + " " + bit;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeInt(bit);
	}
}
