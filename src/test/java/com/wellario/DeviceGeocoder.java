package com.wellario;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's geocoder, as a test sets it: the places it knows by name. Robolectric's own shadow
 * keeps its answers per Geocoder, and the app makes a new one for each lookup.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    private static final Map<String, Address> places = new LinkedHashMap<String, Address>();
    private static final Map<Address, Long> slowPlaces = new HashMap<Address, Long>();

    public static void addPlace(String name, double latitude, double longitude, String... lines) {
        Address address = new Address(java.util.Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        places.put(name, address);
    }

    /** Lookups that find the place answer only after the given time, as a slow server does. */
    public static void answerSlowly(String name, long millis) {
        slowPlaces.put(places.get(name), millis);
    }

    /** The known places within about a kilometre of the point. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<Address>();
        for (Address place : places.values()) {
            if (Math.abs(place.getLatitude() - latitude) < 0.01 && Math.abs(place.getLongitude() - longitude) < 0.01 && found.size() < maxResults) {
                found.add(place);
                if (slowPlaces.containsKey(place)) {
                    try {
                        Thread.sleep(slowPlaces.get(place));
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<Address>();
        if (places.containsKey(locationName)) {
            found.add(places.get(locationName));
        }
        return found;
    }

    @Resetter
    public static void reset() {
        places.clear();
        slowPlaces.clear();
    }
}
