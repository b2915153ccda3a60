/*
 * Carries one operation line (id, label, quantity, code, budget and reward) through a Parcel. Only
 * quantity has a setter. toString builds a lower-case, normalized "code label" text from the two
 * strings.
 */
package cz.solledor.mobile.itinerary.model;

import android.os.Parcel;
import android.os.Parcelable;

import nil.util.StringUtil;

public class Operation implements Parcelable {

	public int id;
	public String label;
	public float quantity;
	public String code;
	public float budget; // k dispozici
	public float reward;

	public Operation(int id, String label, float quantity, String code, float budget, float reward) {
		this.id = id;
		this.label = label;
		this.quantity = quantity;
		this.code = code;
		this.budget = budget;
		this.reward = reward;
	}

	/**
	 * Reads in the same order writeToParcel writes: int, string, float, string, float, float.
	 * Changing one side alone shifts every later field.
	 */
	public Operation(Parcel in) {
		this.id = in.readInt();
		this.label = in.readString();
		this.quantity = in.readFloat();
		this.code = in.readString();
		this.budget = in.readFloat();
		this.reward = in.readFloat();
	}

	public static final Parcelable.Creator<Operation> CREATOR = new Parcelable.Creator<Operation>() {
		public Operation createFromParcel(Parcel in) {
			return new Operation(in);
		}

		public Operation[] newArray(int size) {
			return new Operation[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public float getBudget() {
		return budget;
	}

	public String getCode() {
		return code;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public float getQuantity() {
		return quantity;
	}

	public float getReward() {
		return reward;
	}

	public void setQuantity(float quantity) {
		this.quantity = quantity;
	}

	@Override
	public String toString() {
		// normalized lower-case "code label"
		return StringUtil.normalize(code + " " + label).toLowerCase();
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(label);
		out.writeFloat(quantity);
		out.writeString(code);
		out.writeFloat(budget);
		out.writeFloat(reward);
	}
}
