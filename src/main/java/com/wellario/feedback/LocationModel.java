/*
 * Holds one map location (name, coordinates in degrees, a page reference, a type, an image and a
 * description) plus a distance used for ordering. It is Parcelable, so lists of it can pass
 * between activities as intent extras. The parcel constructor must read fields in exactly the
 * order writeToParcel writes them, because a Parcel has no field names. compareTo orders locations
 * by distance, nearest first.
 */
package com.wellario.feedback;

import android.os.Parcel;
import android.os.Parcelable;

/** Class that holds the data for location*/
public class LocationModel implements Comparable<LocationModel>, Parcelable {

    // loc name
    public String locationName;
    // coords
    public double latitude;
    /**
     * Both coordinates are in decimal degrees; map code multiplies them by 1E6 to get integer
     * microdegrees.
     */
    public double longitude;
    //Page reference
    public String locationTarget;
    public String locationType;
    // image
    public String locationImage;
    // description
    public String locationDescription;
    //distance to the current point
    public double distance;

    /**
     * Creates an instance of the class that holds the data.
     * Constructor
     */
    public LocationModel(String inName, double inLat, double inLon, String inTarget, String inType, String inImage, String inDescription) {
    	// distance is not set here and stays 0.0 until a caller assigns it.
    	this.locationName = inName;
    	this.latitude = inLat;
    	this.longitude = inLon;
    	this.locationTarget = inTarget;
    	this.locationType = inType;
    	this.locationImage = inImage;
    	this.locationDescription = inDescription;
    }
    
    /**
     * Builds an empty location: empty strings, coordinates and distance 0.0.
     */
    public LocationModel() {
    	this.locationName = "";
    	this.latitude = 0.0;
    	this.longitude = 0.0;
    	this.locationTarget = "";
    	this.locationType = "";
    	this.locationImage = "";
    	this.locationDescription = "";
    }    
    
    public int compareTo(LocationModel targetObj) {
        // Orders by distance, smaller first, so sorting puts the nearest location first. If either
        // distance is NaN, both comparisons are false and the result is 1.
        return (this.distance < targetObj.distance) ? -1 : ((this.distance == targetObj.distance) ? 0 : 1);
    }
    
    @Override
    public int describeContents() {
        // 0 means the parceled data holds no file descriptors.
        return 0;
    }

    // write your object's data to the passed-in Parcel
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.locationName);
        out.writeDouble(this.latitude);
        out.writeDouble(this.longitude);
        out.writeString(this.locationTarget);
        out.writeString(this.locationType);
        out.writeString(this.locationImage);
        out.writeString(this.locationDescription);
        // distance is written last, so the parcel constructor must also read it last.
        out.writeDouble(this.distance);
    }

    /**
     * Android needs this static CREATOR field to rebuild LocationModel objects from a Parcel, for
     * example when reading a parcelable array list extra.
     */
    public static final Parcelable.Creator<LocationModel> CREATOR
            = new Parcelable.Creator<LocationModel>() {
        public LocationModel createFromParcel(Parcel in) {
            return new LocationModel(in);
        }

        public LocationModel[] newArray(int size) {
            return new LocationModel[size];
        }
    };

    // constructor that takes a Parcel and gives you an object populated with its values
    private LocationModel(Parcel in) {
        // Reads in the same order writeToParcel writes: name, latitude, longitude, target, type,
        // image, description, distance.
        this.locationName = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.locationTarget = in.readString();
        this.locationType = in.readString();
        this.locationImage = in.readString();
        this.locationDescription = in.readString();
        this.distance = in.readDouble();
    }
 
}
