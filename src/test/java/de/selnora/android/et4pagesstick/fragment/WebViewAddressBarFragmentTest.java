/*
 * Robolectric tests for the web fragment's address bar. A WebView shadow reports a load progress
 * the test can set and counts stopLoading calls, so the refresh button's choice between reload and
 * stop can be checked. The main test follows an own portal page, where the bar stays hidden, and
 * then an outer page, where the bar shows that page's address. It types addresses with the GO and
 * DONE actions and presses back, forward, refresh and home. The second test checks that a WebView
 * with no URL leaves the address field empty.
 */
package de.selnora.android.et4pagesstick.fragment;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import de.selnora.android.et4pagesstick.HostActivity;
import de.selnora.android.et4pagesstick.HostScreen;
import de.selnora.android.et4pagesstick.R;

import static de.selnora.android.et4pagesstick.HostScreen.finishLoad;
import static de.selnora.android.et4pagesstick.HostScreen.follow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewAddressBarFragmentTest {

    /** Robolectric's WebView with the load progress that a real one reports, and its stops. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * Static, so the test sets them before start and reads them afterwards; both are reset at
         * the start of the test, because static values outlive a single test.
         */
        static int progress;
        static int stops;

        @Implementation
        protected int getProgress() {
            // Whatever the test last set, independent of any page actually loading.
            return progress;
        }

        @Implementation
        protected void stopLoading() {
            stops++;
        }
    }

    @Test
    @Config(shadows = LoadingWebView.class)
    public void addressBarNavigatesAndLoadsTypedAddresses() throws Exception {
        // Progress 100 makes the page count as loaded, so the first refresh reloads instead of
        // stopping.
        LoadingWebView.progress = 100;
        LoadingWebView.stops = 0;
        HostActivity host = HostScreen.start(", \"addressBar\": true", "").get();
        WebView web = HostScreen.webView(host);
        View bar = host.findViewById(R.id.address_bar_wrap);
        EditText address = host.findViewById(R.id.txt_url);

        follow(web, "https://pages.example/de/alpenregion/tv/portal");
        finishLoad(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, bar.getVisibility()); // own pages bring their navigation
        // Two history entries are pushed so that the back and forward clicks below act on a
        // history.
        shadowOf(web).pushEntryToHistory("https://pages.example/de/alpenregion/tv/portal");
        shadowOf(web).pushEntryToHistory("https://www.example.org/a");
        follow(web, "https://www.example.org/a");
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("https://www.example.org/a", address.getText().toString());

        // An address typed without a scheme is loaded with http added in front, as the next
        // assertion expects.
        address.setText("www.example.org/b");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://www.example.org/b", shadowOf(web).getLastLoadedUrl());
        address.setText("https://www.example.org/c");
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("https://www.example.org/c", shadowOf(web).getLastLoadedUrl());

        host.findViewById(R.id.btn_back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        host.findViewById(R.id.btn_forward).performClick();
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        host.findViewById(R.id.btn_refresh).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // With progress at 30 and a page just started, refresh stops the load: stops rises to 1
        // and the reload count stays at 1.
        LoadingWebView.progress = 30;
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.example.org/d", null);
        host.findViewById(R.id.btn_refresh).performClick();
        assertEquals(1, LoadingWebView.stops);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        host.findViewById(R.id.btn_home).performClick();
        // Home loads the kept portal with location and terminal appended, not the short start
        // address.
        assertEquals("https://pages.example/de/alpenregion/tv/portal/Lat:47.0/Lng:8.3?terminal=lobby", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aWebViewWithoutAPageYetShowsAnEmptyAddress() throws Exception {
        HostActivity host = HostScreen.start(", \"addressBar\": true", "").get();
        WebViewAddressBarFragment bar = (WebViewAddressBarFragment) HostScreen.fragment(host, "tag_web_frag")
                .getChildFragmentManager().findFragmentById(R.id.address_bar);
        // A new WebView has no URL yet; updateUI with null must give an empty field.
        bar.setWebView(new WebView(host));
        bar.updateUI(null);
        assertEquals("", ((EditText) host.findViewById(R.id.txt_url)).getText().toString());
    }
}
