/*
 * A Parcelable holder for an image's title, filename and caption, so it can be passed through a
 * Parcel, for example in Intent extras.
 */
package com.wellario.seattleclouds.mosaic;

import android.os.Parcel;
import android.os.Parcelable;

public class ImgMetadata implements Parcelable {
    public String title;
    public String filename;
    public String caption;

    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in the private constructor; swapping either would
     * mix up the fields.
     */
    public void writeToParcel(Parcel out, int i) {
        out.writeString(title);
        out.writeString(filename);
        out.writeString(caption);
    }

    public static final Parcelable.Creator<ImgMetadata> CREATOR
        = new Parcelable.Creator<ImgMetadata>() {
        public ImgMetadata createFromParcel(Parcel in) {
            return new ImgMetadata(in);
        }

        public ImgMetadata[] newArray(int size) {
            return new ImgMetadata[size];
        }
    };

    /**
     * Used only by CREATOR to rebuild an instance from a Parcel.
     */
    private ImgMetadata(Parcel in) {
        title = in.readString();
        filename = in.readString();
        caption = in.readString();
    }

    public ImgMetadata() {
    }

}
