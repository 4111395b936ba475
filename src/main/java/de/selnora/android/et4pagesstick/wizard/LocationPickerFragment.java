/*
 * Shows a bundled map page in a WebView and trades the chosen point with it through a JavaScript
 * bridge. The page reads the current location as a "lat|lon" string and writes back a new one,
 * which the hosting activity then reads with getLocation. The field is volatile because bridge
 * methods run on a WebView thread, while the activity reads it on the UI thread.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.geocoder.Location;

import java.util.Locale;

public class LocationPickerFragment extends Fragment {

    private WebView _webView;
    private volatile Location _location;

    public Location getLocation() {
        return _location;
    }

    public void setLocation(Location location) {
        _location = location;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_location_picker_fragment, container, false);
        _webView = (WebView)v.findViewById(R.id.web_view);
        return v;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The newer callback forwards to the string overload, so both API levels use one
                // rule.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only the bundled map page opens in this web view, as every page in it gets the bridge
                return !url.startsWith("file:///android_asset/");
            }
        });
        _webView.setWebChromeClient(new WebChromeClient());
        // The page's script reaches the bridge under this name; only methods marked
        // @JavascriptInterface are visible to it.
        _webView.addJavascriptInterface(new LocationPickerJavaScriptInterface(), "eT4StageAppApi");
        _webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading in onStart reloads the page each time the fragment starts, so it asks the bridge
        // for the current location again.
        _webView.loadUrl("file:///android_asset/html/location_picker_map.html");
    }

    @Override
    public void onPause() {
        super.onPause();
        _webView.onPause();
        _webView.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        _webView.onResume();
        _webView.resumeTimers();
    }

    /**
     * Rounds to six decimal places: 52.5200066 becomes 52520006.6, rounds to 52520007 and divides
     * back to 52.520007.
     */
    private static double roundCoord(double val) {
        return (double)Math.round(val * 1000000) / 1000000;
    }

    private class LocationPickerJavaScriptInterface {

        @JavascriptInterface
        public String getLocation() {
            // Locale.US keeps a dot as the decimal separator, giving for example
            // "52.520007|13.404954"; with no valid location the page receives null.
            if (_location != null && _location.isValid())
                return String.format(Locale.US, "%f|%f", _location.getLatitude(), _location.getLongitude());
            else
                return null;
        }

        @JavascriptInterface
        public void setLocation(double lat, double lon) {
            // The coordinates in text form become the display name, while the stored values are
            // rounded to six decimals.
            String name = String.format(Locale.US, "%f, %f", lat, lon);
            _location = new Location(name, roundCoord(lat), roundCoord(lon));
        }
    }
}
