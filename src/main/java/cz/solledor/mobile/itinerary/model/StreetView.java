/*
 * Keeps a location's latitude, longitude, description and heading, all as strings with no parsing
 * or range checks. It writes and reads them through a Parcel. Both sides use the order lat, lng,
 * description, heading, so any change to one method must be mirrored in the other.
 */
package cz.solledor.mobile.itinerary.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StreetView implements Parcelable {

	public String lat;
	public String lng;
	public String description;
	public String heading;

	public StreetView(String lat, String lng, String description, String heading) {
		this.lat = lat;
		this.lng = lng;
		this.description = description;
		this.heading = heading;
	}

	public StreetView(Parcel in) {
		this.lat = in.readString();
		this.lng = in.readString();
		this.description = in.readString();
		this.heading = in.readString();
	}

	public static final Parcelable.Creator<StreetView> CREATOR = new Parcelable.Creator<StreetView>() {
		public StreetView createFromParcel(Parcel in) {
			return new StreetView(in);
		}

		public StreetView[] newArray(int size) {
			return new StreetView[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public String getDescription() {
		return description;
	}

	public String getHeading() {
		return heading;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(lat);
		out.writeString(lng);
		out.writeString(description);
		out.writeString(heading);
	}
}
