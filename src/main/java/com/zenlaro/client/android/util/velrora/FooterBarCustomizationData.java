/*
 * Parcelable bundle of footer bar appearance settings: four byte arrays, a text colour, title and
 * subtitle, size and padding, a visibility flag and a flags byte. writeToParcel and the private
 * Parcel constructor must handle the fields in exactly the same order. Instances are built only
 * through CREATOR, because the only constructor is private. All four arrays must be non-null when
 * writing, since each length is read first.
 */
package com.zenlaro.client.android.util.velrora;

import android.os.Parcel;
import android.os.Parcelable;

public class FooterBarCustomizationData implements Parcelable {
	private byte backgroundData[];
	private byte borderData[];
	private int textColor;
	private byte iconData[];
	private byte textData[];
	private String title;
	private String subtitle;
	private int width;
	private int height;
	private int padding;
	private boolean visible;
	private byte flags;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each array length is written first so the reader can allocate the array before reading it.
		dest.writeInt(backgroundData.length);
		dest.writeByteArray(backgroundData);
		dest.writeInt(iconData.length);
		dest.writeByteArray(iconData);
		dest.writeInt(textData.length);
		dest.writeByteArray(textData);
		dest.writeInt(borderData.length);
		dest.writeByteArray(borderData);
		dest.writeInt(textColor);
		dest.writeString(title);
		dest.writeString(subtitle);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(padding);
		// The boolean is stored as one byte, 1 or 0.
		dest.writeByte((byte)(visible ? 1 : 0));
		dest.writeByte(this.flags);
	}

	/**
	 * Android uses this static field to rebuild instances and typed arrays from a Parcel.
	 */
	public static final Parcelable.Creator<FooterBarCustomizationData> CREATOR =
			new Parcelable.Creator<FooterBarCustomizationData>() {
				@Override
				public FooterBarCustomizationData createFromParcel(Parcel source) {
					return new FooterBarCustomizationData(source);
				}

				@Override
				public FooterBarCustomizationData[] newArray(int size) {
					return new FooterBarCustomizationData[size];
				}
			};

	private FooterBarCustomizationData(Parcel src) {
		// Same order as writeToParcel
		backgroundData = new byte[src.readInt()];
		// Parcel.readByteArray requires the array to have the stored length and throws on a
		// mismatch, hence the preceding length read.
		src.readByteArray(backgroundData);
		iconData = new byte[src.readInt()];
		src.readByteArray(iconData);
		textData = new byte[src.readInt()];
		src.readByteArray(textData);
		borderData = new byte[src.readInt()];
		src.readByteArray(borderData);
		textColor = src.readInt();
		title = src.readString();
		subtitle = src.readString();
		width = src.readInt();
		height = src.readInt();
		padding = src.readInt();
		// Any nonzero byte reads as true.
		visible = (src.readByte() != 0);
		flags = src.readByte();
	}
}
