package de.selnora.android.et4pagesstick.geocoder;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A named coordinate pair. Stored in the internal settings by field name; NaN stands for a
 * missing coordinate.
 */
public class Location {

    private String name;
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;

    public Location() {
    }

    public Location(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * False for missing (NaN) or out-of-range coordinates.
     */
    @JsonIgnore
    public boolean isValid() {
        return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }
}
