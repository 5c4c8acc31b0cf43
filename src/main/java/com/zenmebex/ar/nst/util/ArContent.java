package com.zenmebex.ar.nst.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An AR item passed from the sync to the AR view: its data file name and its item id.
 */
public class ArContent implements Parcelable {

	private String arContentName;
	private String arId;

	public ArContent(String arContentName, String arId) {
		this.arContentName = arContentName;
		this.arId = arId;
	}

	public String getArContentName() {
		return arContentName;
	}

	public String getArId() {
		return arId;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match createFromParcel: name first, id second.
		dest.writeString(arContentName);
		dest.writeString(arId);
	}

	public static final Parcelable.Creator<ArContent> CREATOR = new Parcelable.Creator<ArContent>() {
		public ArContent createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first read is the name.
			return new ArContent(in.readString(), in.readString());
		}

		public ArContent[] newArray(int size) {
			return new ArContent[size];
		}
	};
}
