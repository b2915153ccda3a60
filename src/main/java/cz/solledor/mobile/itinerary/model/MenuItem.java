/*
 * Holds one menu entry (icon resource, title, integer tag and display flags) and moves it across a
 * Parcel. A regular item is built by one of the first two constructors. A header is built by the
 * title-only constructor. The Parcel constructor and writeToParcel must keep the same field order.
 */
package cz.solledor.mobile.itinerary.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MenuItem implements Parcelable {

	public String title;
	public int iconResId;
	public boolean isDoubleSize;
	public boolean isHeader;
	public boolean isActive;
	public int tag;

	public MenuItem(int iconResId, String title, int tag) {
		this.iconResId = iconResId;
		this.title = title;
		this.isDoubleSize = false;
		this.isHeader = false;
		this.isActive = false;
		this.tag = tag;
	}

	public MenuItem(int iconResId, String title, int tag, boolean isDoubleSize) {
		this.iconResId = iconResId;
		this.title = title;
		this.isDoubleSize = isDoubleSize;
		this.isHeader = false;
		this.isActive = false;
		this.tag = tag;
	}

	/**
	 * Header form: it is always double size, its tag is 0, and iconResId keeps the int default of
	 * 0.
	 */
	public MenuItem(String title) {
		this.title = title;
		this.isDoubleSize = true;
		this.isHeader = true;
		this.isActive = false;
		this.tag = 0;
	}

	/**
	 * Booleans arrive as ints. Only 1 reads as true, which matches the 1/0 that writeToParcel
	 * writes.
	 */
	public MenuItem(Parcel in) {
		iconResId = in.readInt();
		title = in.readString();
		isDoubleSize = in.readInt() == 1;
		isHeader = in.readInt() == 1;
		isActive = in.readInt() == 1;
		tag = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getIconResId() {
		return iconResId;
	}

	public int getTag() {
		return tag;
	}

	public String getTitle() {
		return title;
	}

	public boolean isDubleSize() {
		return isDoubleSize;
	}

	public boolean isHeader() {
		return isHeader;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(iconResId);
		dest.writeString(title);
		dest.writeInt(isDoubleSize ? 1 : 0);
		dest.writeInt(isHeader ? 1 : 0);
		dest.writeInt(isActive ? 1 : 0);
		dest.writeInt(tag);
	}

	public static final Parcelable.Creator<MenuItem> CREATOR = new Parcelable.Creator<MenuItem>() {
		public MenuItem createFromParcel(Parcel in) {
			return new MenuItem(in);
		}

		public MenuItem[] newArray(int size) {
			return new MenuItem[size];
		}
	};

}
