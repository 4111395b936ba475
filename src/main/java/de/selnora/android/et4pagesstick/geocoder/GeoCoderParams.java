package de.selnora.android.et4pagesstick.geocoder;

import android.net.Uri;

/**
 * A geocoding request for an address text.
 */
public class GeoCoderParams {

    private final String address;

    public GeoCoderParams(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Always null: requests are made by address, not by position.
     */
    public Location getLocation() {
        return null;
    }

    /**
     * The query part for the Google geocoding web API.
     */
    public String getGoogleParams() {
        return "address=" + Uri.encode(address);
    }
}
