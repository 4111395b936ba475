/*
 * Runs a geocoding request off the main thread, turning a location or an address from
 * GeoCoderParams into GeoCoderResult entries. The platform Geocoder is tried first when present,
 * and an empty result falls back to Google's geocoding JSON web service. onPreExecute notifies the
 * listener that work has started, and onPostExecute hands the results over. The listener and any
 * pending results are static, so they are shared across all instances. Each constructor replaces
 * the listener, and results that finish with no listener set are kept until setListener supplies
 * one.
 */
package de.selnora.android.et4pagesstick.geocoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.util.CustomAsyncTaskPool;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GeoCoderLocator extends AsyncTask<GeoCoderParams, Void, List<GeoCoderResult>> {

    /**
     * Used only for results from the platform Geocoder; results from the web service take their
     * text from "formatted_address".
     */
    public interface IGeoCoderFormatter {
        public String formatAddress(Address address, Context ctx);
    }

    /**
     * %1$s receives params.getGoogleParams() and %2$s the default locale's language code.
     */
    private static final String GEOCODER_URL = "https://maps.googleapis.com/maps/api/geocode/json?%1$s&sensor=false&language=%2$s";
    /**
     * Holds a copy of the results when a task finishes while no listener is set; cleared when a
     * task finishes with a listener present.
     */
    private static List<GeoCoderResult> mList;
    private static GeoCoderListener mListener;
    private IGeoCoderFormatter mCustomFormatter;
    private Context mContext;

    public GeoCoderLocator(GeoCoderListener listener, Context ctx) {
        super();
        mListener = listener;
        mContext = ctx;
    }

    public GeoCoderLocator(GeoCoderListener listener, IGeoCoderFormatter customFormatter,
                           Context ctx) {
        this(listener, ctx);
        mCustomFormatter = customFormatter;
    }

    /**
     * If results are pending, a non-null listener receives them right away.
     */
    public static void setListener(GeoCoderListener listener) {
        mListener = listener;
        if (mList != null)
            if (mListener != null) {
                mListener.onGeoCoded(mList);
            }
    }

    @SuppressLint("NewApi")
    public void executeTask(GeoCoderParams... params) {
        if (Build.VERSION.SDK_INT > 10)
            executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR, params);
        else executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onStartGeoCoding();
        }
    }

    @Override
    protected List<GeoCoderResult> doInBackground(GeoCoderParams... params) {

        // Only the first parameter object is used.
        return Geocoder.isPresent() ? fromGeoCoder(params[0]) : fromGoogleGeoCoder(params[0]);
    }

    @Override
    protected void onPostExecute(List<GeoCoderResult> addresses) {
        if (mListener != null) {
            mListener.onGeoCoded(addresses);
            mList = null;
        } else {
            // Stored for a later setListener call to deliver.
            mList = new ArrayList<>(addresses);
        }
    }


    private List<GeoCoderResult> fromGeoCoder(GeoCoderParams params) {
        ArrayList<GeoCoderResult> list = new ArrayList<>();

        // Create geocoder
        Geocoder geoCoder = new Geocoder(mContext, Locale.getDefault());
        List<Address> geoAddresses = null;

        // Search by location or by address
        try {
            // A location takes precedence over an address, and each lookup asks for at most 10
            // matches; with neither given, geoAddresses stays null and the result list stays
            // empty.
            if (params.getLocation() != null)
                geoAddresses = geoCoder.getFromLocation(params.getLocation().getLatitude(),
                        params.getLocation().getLongitude(), 10);
            else if (!TextUtils.isEmpty(params.getAddress()))
                geoAddresses = geoCoder.getFromLocationName(params.getAddress(), 10);

        } catch (Exception ex) {
        }

        // Parse address
        if (geoAddresses != null)
            for (Address ad : geoAddresses) {
                GeoCoderResult result = new GeoCoderResult();
                result.setFormattedAddress(formatAddress(ad, mContext));
                result.setLatitude(ad.getLatitude());
                result.setLongitude(ad.getLongitude());
                list.add(result);
            }


        // An empty list, whether from no match, a caught exception or no query, triggers the
        // web-service lookup with the same parameters.
        return list.size() == 0 ? fromGoogleGeoCoder(params) : list;
    }

    private List<GeoCoderResult> fromGoogleGeoCoder(GeoCoderParams params) {
        ArrayList<GeoCoderResult> addresses = new ArrayList<>();
        try {

            // Create request url
            URL url = new URL(String.format(GEOCODER_URL, params.getGoogleParams(), Locale.getDefault()
                    .getLanguage()));

            // Create json object
            JSONObject jsRoot = new JSONObject(IOUtils.toString(url));
            // A response without a "results" array throws; the exception is swallowed and whatever
            // was parsed so far is returned, here an empty list.
            JSONArray jsRes = jsRoot.getJSONArray("results");

            // Parse address
            for (int i = 0; i < jsRes.length(); i++) {
                GeoCoderResult result = new GeoCoderResult();
                JSONObject jsAd = jsRes.getJSONObject(i);
                String address = jsAd.optString("formatted_address");
                if (!TextUtils.isEmpty(address))
                    result.setFormattedAddress(address);
                JSONObject jsGeo = jsAd.optJSONObject("geometry");
                if (jsGeo != null) {
                    JSONObject jsLoc = jsGeo.optJSONObject("location");
                    // optDouble yields NaN when "lat" or "lng" is absent.
                    result.setLatitude(jsLoc.optDouble("lat"));
                    result.setLongitude(jsLoc.optDouble("lng"));
                }
                // Entries for which GeoCoderResult.isEmpty() reports true are dropped.
                if (!result.isEmpty()) addresses.add(result);
            }
        } catch (Exception e) { }


        return addresses;
    }

    private String formatAddress(Address address, Context context) {
        if (mCustomFormatter != null) {
            return mCustomFormatter.formatAddress(address, context);
        }
        // A null Address falls back to the localized no_title text.
        String sAddress = context.getResources().getString(R.string.no_title);
        if (address != null) {
            sAddress = "";
            // Example: address lines "Main St 1" and "Berlin" build "Main St 1, Berlin, ", then
            // trimming gives "Main St 1, Berlin"; with no lines the max index is -1, the loop is
            // skipped and the result is "".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                sAddress += address.getAddressLine(i) + ", ";
            }

            // Remove trailing separator
            if (sAddress.length() >= 2)
                sAddress = sAddress.substring(0, sAddress.length() - 2);
        }
        return sAddress;
    }

}
