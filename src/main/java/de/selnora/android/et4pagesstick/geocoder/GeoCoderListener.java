/*
 * Callback pair that reports when geocoding starts and delivers its results.
 */
package de.selnora.android.et4pagesstick.geocoder;

import java.util.List;

public interface GeoCoderListener {
    public void onStartGeoCoding();
    public void onGeoCoded(List<GeoCoderResult> addresses);
}
