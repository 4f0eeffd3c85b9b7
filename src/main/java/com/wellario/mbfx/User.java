package com.wellario.mbfx;

import android.os.Parcel;
import android.os.Parcelable;

/** A member of the owner's member server. */
public class User implements Parcelable {
	public String username;
	public String userid;
	public String firstName;
	public String lastName;

	public User() {
	}

	private User(Parcel in) {
		username = in.readString();
		userid = in.readString();
		firstName = in.readString();
		lastName = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(username);
		out.writeString(userid);
		out.writeString(firstName);
		out.writeString(lastName);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
