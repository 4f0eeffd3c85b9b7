package com.wellario.seattleclouds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of a form page: its label, its type (date, time, location, image, camera, text, email
 * or list), whether it is required ("yes"), the values of a list, and for a profile form the path
 * of its value in the JSON data and the parameter and URL it is posted to.
 */
public class Field implements Parcelable {
	public String fieldLabel;
	public String fieldType;
	public String fieldRequired = "no";
	public List<String> fieldValues = new ArrayList<String>();
	public String fieldJsonSourcePath;
	public String fieldTargetParam;
	public String fieldTargetURL;

	public Field() {
	}

	private Field(Parcel in) {
		fieldLabel = in.readString();
		fieldType = in.readString();
		fieldRequired = in.readString();
		in.readStringList(fieldValues);
		fieldJsonSourcePath = in.readString();
		fieldTargetParam = in.readString();
		fieldTargetURL = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(fieldLabel);
		out.writeString(fieldType);
		out.writeString(fieldRequired);
		out.writeStringList(fieldValues);
		out.writeString(fieldJsonSourcePath);
		out.writeString(fieldTargetParam);
		out.writeString(fieldTargetURL);
	}

	public static final Parcelable.Creator<Field> CREATOR = new Parcelable.Creator<Field>() {
		public Field createFromParcel(Parcel in) {
			return new Field(in);
		}

		public Field[] newArray(int size) {
			return new Field[size];
		}
	};
}
