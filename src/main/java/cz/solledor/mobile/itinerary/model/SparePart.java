/*
 * Carries one spare-part record, with identifiers, texts, quantities, type and an int flag field,
 * across a Parcel. The constructor also copies quantity into storeQuantity, after which the two
 * are changed separately through their setters. toString builds lower-case normalized text from
 * the name and whichever of externalId and code are non-empty. The field named assingId is exposed
 * through getAssignId and setAssignId.
 */
package cz.solledor.mobile.itinerary.model;

import android.os.Parcel;
import android.os.Parcelable;

import nil.util.StringUtil;

public class SparePart implements Parcelable {
	public int sparePartId;
	public int assingId;
	public String name;
	public String description;
	public int gpsUnitId;
	public float quantity;
	public float storeQuantity; // stale dostupne mnozstvi (jen jako info)
	public String code;
	public String externalId;
	public int type;
	public String comment;
	public int transferId;
	public int flag;

	/**
	 * The argument order puts quantity before gpsUnitId, while the Parcel stores gpsUnitId first,
	 * so callers and parcel code must not be aligned by position.
	 */
	public SparePart(int sparePartId, int assingId, String name, String description, float quantity, int gpsUnitId,
			String code, String externalId, int type, int transferId, String comment, int flag) {
		this.sparePartId = sparePartId;
		this.assingId = assingId;
		this.name = name;
		this.description = description;
		this.quantity = quantity;
		this.gpsUnitId = gpsUnitId;
		// storeQuantity starts equal to the requested quantity and diverges only through
		// setStoreQuantity.
		this.storeQuantity = quantity;
		this.code = code;
		this.externalId = externalId;
		this.type = type;
		this.transferId = transferId;
		this.comment = comment;
		this.flag = flag;
	}

	/**
	 * Reads fields in the exact order writeToParcel writes them; any change must be made on both
	 * sides.
	 */
	public SparePart(Parcel in) {
		this.sparePartId = in.readInt();
		this.assingId = in.readInt();
		this.name = in.readString();
		this.description = in.readString();
		this.gpsUnitId = in.readInt();
		this.quantity = in.readFloat();
		this.code = in.readString();
		this.externalId = in.readString();
		this.type = in.readInt();
		this.transferId = in.readInt();
		this.comment = in.readString();
		this.flag = in.readInt();
		// storeQuantity comes last here even though it is declared earlier, matching the last
		// write in writeToParcel.
		this.storeQuantity = in.readFloat();
	}

	public static final Parcelable.Creator<SparePart> CREATOR = new Parcelable.Creator<SparePart>() {
		public SparePart createFromParcel(Parcel in) {
			return new SparePart(in);
		}

		public SparePart[] newArray(int size) {
			return new SparePart[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public int getAssignId() {
		return assingId;
	}

	public String getCode() {
		return code;
	}

	public String getComment() {
		return comment;
	}

	public String getDescription() {
		return description;
	}

	public String getExternalId() {
		return externalId;
	}

	public int getFlag() {
		return flag;
	}

	public int getGpsUnitId() {
		return gpsUnitId;
	}

	public String getName() {
		return name;
	}

	public float getQuantity() {
		return quantity;
	}

	public int getSparePartId() {
		return sparePartId;
	}

	public float getStoreQuantity() {
		return storeQuantity;
	}

	public int getTransferId() {
		return transferId;
	}

	public int getType() {
		return type;
	}

	public void setAssignId(int assignId) {
		this.assingId = assignId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setQuantity(float quantity) {
		this.quantity = quantity;
	}

	/**
	 * Changes only storeQuantity, never quantity.
	 */
	public void setStoreQuantity(float quantity) {
		this.storeQuantity = quantity;
	}
	
	@Override
	public String toString() {
		// normalized lower-case text, prefixed by whichever of externalId and code are present
		if (code != null && code.length()  > 0 && externalId != null && externalId.length() > 0) {
			return StringUtil.normalize(externalId + " " + code + " " + name).toLowerCase();
		} else if (code != null && code.length()  > 0) {
			return StringUtil.normalize(code + " " + name).toLowerCase();
		} else if (externalId != null && externalId.length()  > 0) {
			// Only reached with an empty or null code, so the code text is left out rather than
			// printed as "null".
			return StringUtil.normalize(externalId + " " + name).toLowerCase();
		} else {
			return StringUtil.normalize(name).toLowerCase();
		}
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(sparePartId);
		out.writeInt(assingId);
		out.writeString(name);
		out.writeString(description);
		out.writeInt(gpsUnitId);
		out.writeFloat(quantity);
		out.writeString(code);
		out.writeString(externalId);
		out.writeInt(type);
		out.writeInt(transferId);
		out.writeString(comment);
		out.writeInt(flag);
		out.writeFloat(storeQuantity);
	}

}
