/*
 * A Status subtype that also records its parent's id and extends the Parcel format by appending
 * that id after the Status fields.
 */
package cz.solledor.mobile.itinerary.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SubStatus extends Status {

	public int parentStatusId;

	public SubStatus(int id, String label, Status parentStatus) {
		super(id, label);
		// Takes the id through getId, so a SubStatus used as the parent contributes its own
		// 1000-reduced id.
		this.parentStatusId = parentStatus.getId();
	}

	public SubStatus(Parcel in) {
		super(in);
		this.parentStatusId = in.readInt();
	}

	@Override
	public int getId() {
		// Stored id 1005 is returned as 5.
		return super.getId() - 1000;
	}

	public int getParentStatusId() {
		return parentStatusId;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Status writes its fields first. The Parcel constructor calls super(in) first for the
		// same reason, before reading parentStatusId.
		super.writeToParcel(out, flags);
		out.writeInt(parentStatusId);
	}

	public static final Parcelable.Creator<SubStatus> CREATOR = new Parcelable.Creator<SubStatus>() {
		public SubStatus createFromParcel(Parcel in) {
			return new SubStatus(in);
		}

		public SubStatus[] newArray(int size) {
			return new SubStatus[size];
		}
	};
}
