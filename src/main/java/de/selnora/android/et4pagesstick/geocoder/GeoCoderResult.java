package de.selnora.android.et4pagesstick.geocoder;

import android.text.TextUtils;

/**
 * One geocoding hit: the formatted address and its coordinates (NaN while unknown).
 */
public class GeoCoderResult {

    private String formattedAddress;
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public String getFormattedString() {
        return formattedAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * True when the hit holds neither an address nor coordinates.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(formattedAddress) && (Double.isNaN(latitude) || Double.isNaN(longitude));
    }
}
