package com.garderio.socialapp.data;

/**
 * Name of the place nearest to a location.
 */
public class LocationModel {

    /**
     * The only value; getPlace returns null when it was never set.
     */
    String place;

    public LocationModel() {
    }

    public String getPlace() {
        return place;
    }
}
