/*
 * Parcelable holding a trigger value, a replacement type and value, a scale and an ID.
 * writeToParcel and the private constructor must use the same field order. Instances come only
 * from CREATOR, because the only constructor is private.
 */
package com.zenlaro.client.android.util.velrora;

import android.os.Parcel;
import android.os.Parcelable;

public class VelroraObject implements Parcelable {

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("VelroraObject[");
		sb.append(", triggerValue="+triggerValue);
		sb.append(", _replacementType="+replacementType);
		sb.append(", _replacementValue="+replacementValue);
		sb.append(" , scale="+scale);
		sb.append(" , id="+id+"]");
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<VelroraObject> CREATOR = new Parcelable.Creator<VelroraObject>() {
		@Override
		public VelroraObject createFromParcel(Parcel in) {
			return new VelroraObject(in);
		}

		@Override
		public VelroraObject[] newArray(int size) {
			return new VelroraObject[size];
		}
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order: three strings, then the double scale, then the int id.
		dest.writeString(triggerValue);
		dest.writeString(replacementType);
		dest.writeString(replacementValue);
		dest.writeDouble(scale);
		dest.writeInt(id);
	}
	
	private VelroraObject(Parcel in) {
		// Must read in the order writeToParcel wrote: strings, then scale, then id.
		triggerValue = in.readString();
		replacementType = in.readString();
		replacementValue = in.readString();
		scale = in.readDouble();
		id = in.readInt();
	}
	
	private String triggerValue;
	private String replacementType;
	private String replacementValue;
	private double scale;
	private int id;
}
