/*
 * Robolectric tests for the main web fragment in the host activity. They cover the activation
 * code's start page and the home URL it keeps, asset error pages for HTTP and network errors, the
 * inactivity warning and return to the start page, and the back and home controls on outer pages.
 * They also cover the kids size button, host filtering, app launch links, PDF printing and the
 * JavaScript bridge. Each test calls start with its settings fragments, which fills mHost and
 * mWebView, and reads results through the shadow WebView. HostScreen helpers simulate link
 * following, page finishes, touches and passing time.
 */
package de.selnora.android.et4pagesstick.fragment;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.selnora.android.et4pagesstick.HostActivity;
import de.selnora.android.et4pagesstick.HostScreen;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.camera.CameraFragment;
import de.selnora.android.et4pagesstick.settings.InternalSettings;

import static de.selnora.android.et4pagesstick.HostScreen.finishLoad;
import static de.selnora.android.et4pagesstick.HostScreen.follow;
import static de.selnora.android.et4pagesstick.HostScreen.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    /**
     * Start address of the activation code; HostScreen.redirect resolves it to PORTAL.
     */
    private static final String START = "https://s.pages-short.example/portal";
    private static final String PORTAL = "https://pages.example/de/alpenregion/tv/portal";

    /**
     * Set by start, so every test must call start before using the fields or helpers.
     */
    private HostActivity mHost;
    private WebView mWebView;

    /**
     * Both arguments are JSON fragments appended to the settings; each is empty or starts with a
     * comma.
     */
    private void start(String internalSettings, String screenSaverSettings) throws Exception {
        mHost = HostScreen.start(internalSettings, screenSaverSettings).get();
        mWebView = HostScreen.webView(mHost);
    }

    private String loaded() {
        return shadowOf(mWebView).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(mWebView).getWebViewClient();
    }

    @Test
    public void startPageOfTheActivationCodeKeepsItsFinalInternalUrl() throws Exception {
        start("", "");
        assertEquals(START, loaded());
        String target = HostScreen.redirect(START);
        assertEquals(PORTAL, target);
        // Finishing the load on the redirect target is what stores it as the home URL.
        finishLoad(mWebView, target);
        assertEquals(PORTAL, InternalSettings.get(mHost).getHomeUrl());

        // the kept URL is the start page from now on, with location and terminal for the portal
        WebViewFragment frag = (WebViewFragment) HostScreen.fragment(mHost, "tag_web_frag");
        frag.loadStartPage(false);
        // loadStartPage appends the location as path segments and the terminal as a query
        // parameter to the kept URL.
        assertEquals(PORTAL + "/Lat:47.0/Lng:8.3?terminal=lobby", loaded());
        // an outer page is not kept
        InternalSettings.get(mHost).setHomeUrl("");
        frag.loadStartPage(false);
        finishLoad(mWebView, "https://www.example.org/");
        assertEquals("", InternalSettings.get(mHost).getHomeUrl());
    }

    @Test
    public void errorsShowTheErrorPagesFromTheAssets() throws Exception {
        start("", "");
        // Each status maps to an asset name: 403 and 404 to not found, 500 and 502 to server, 503
        // to unknown.
        Object[][] http = {{403, "error_page_not_found"}, {404, "error_page_not_found"}, {500, "error_server"},
                {502, "error_server"}, {503, "error_unknown"}};
        for (Object[] c : http) {
            client().onReceivedHttpError(mWebView, request(PORTAL, true), new WebResourceResponse("text/html", "utf-8", (int) c[0], "Error", null, null));
            assertEquals("file:///android_asset/html/" + c[1] + ".html", loaded());
            // Opening and closing the asset proves that the named page exists in the assets, not
            // only that its URL was built.
            mHost.getAssets().open("html/" + c[1] + ".html").close();
        }
        // a failed part of the page leaves the page
        mWebView.loadUrl(PORTAL);
        client().onReceivedHttpError(mWebView, request(PORTAL, false), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(PORTAL, loaded());

        // Connection, host lookup and timeout errors all count as no internet; a bad URL falls to
        // the unknown page.
        Object[][] errors = {{WebViewClient.ERROR_CONNECT, "error_no_internet"}, {WebViewClient.ERROR_HOST_LOOKUP, "error_no_internet"},
                {WebViewClient.ERROR_TIMEOUT, "error_no_internet"}, {WebViewClient.ERROR_UNSUPPORTED_SCHEME, "error_unsupported_scheme"},
                {WebViewClient.ERROR_BAD_URL, "error_unknown"}};
        for (Object[] c : errors) {
            client().onReceivedError(mWebView, (int) c[0], "failed", PORTAL);
            assertEquals("file:///android_asset/html/" + c[1] + ".html", loaded());
            mHost.getAssets().open("html/" + c[1] + ".html").close();
        }
    }

    /** A request for the url, as the WebView hands it to its client. */
    public static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void autoRefreshWarnsThenGoesBackToTheStartPageAndATouchPutsItOff() throws Exception {
        start("", "");
        follow(mWebView, "https://www.example.org/info");
        // Without a touch, nothing shows at 49 000 ms and the warning toast appears at 50 000 ms.
        idle(49_000);
        assertNull(ShadowToast.getLatestToast());
        idle(1_000);
        assertEquals(mHost.getString(R.string.toast_please_touch_me), ShadowToast.getTextOfLatestToast());
        HostScreen.touch(mWebView);
        // The touch restarts the wait, so the outer page is still loaded 50 000 ms later and is
        // replaced by START after 10 500 ms more.
        idle(50_000);
        assertEquals("https://www.example.org/info", loaded());
        idle(10_500);
        assertEquals(START, loaded());
    }

    @Test
    public void aTouchShowsBackAndHomeOnOuterPagesForAWhile() throws Exception {
        start("", "");
        View controls = mHost.findViewById(R.id.holder_web_view_controls);
        finishLoad(mWebView, PORTAL);
        follow(mWebView, PORTAL + "/events");
        HostScreen.touch(mWebView);
        assertEquals(View.GONE, controls.getVisibility()); // the portal has its own navigation

        // History entries are pushed before the outer page, so the back control acts on a history.
        shadowOf(mWebView).pushEntryToHistory(PORTAL);
        shadowOf(mWebView).pushEntryToHistory("https://www.example.org/info");
        follow(mWebView, "https://www.example.org/info");
        HostScreen.touch(mWebView);
        assertEquals(View.VISIBLE, controls.getVisibility());
        mHost.findViewById(R.id.btn_web_view_back).performClick();
        assertEquals(1, shadowOf(mWebView).getGoBackInvocations());
        // 2 500 ms later the controls hide again, so they show only for a while after each touch.
        idle(2_500);
        assertEquals(View.GONE, controls.getVisibility());

        follow(mWebView, "https://www.example.org/info");
        HostScreen.touch(mWebView);
        mHost.findViewById(R.id.btn_web_view_home).performClick();
        assertEquals(PORTAL + "/Lat:47.0/Lng:8.3?terminal=lobby", loaded());
        // Without kidsMode, the kids size button stays hidden.
        assertEquals(View.GONE, mHost.findViewById(R.id.btn_web_view_kidsize).getVisibility());
    }

    @Test
    public void kidsSizeButtonLowersThePageUntilTheStartPage() throws Exception {
        start(", \"kidsMode\": true", "");
        View page = HostScreen.fragment(mHost, "tag_web_frag").getView();
        View button = mHost.findViewById(R.id.btn_web_view_kidsize);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The click pads the page's top by half of its measured height once 300 ms pass; loading
        // the start page resets the padding to 0.
        button.performClick();
        idle(300);
        assertTrue(page.getHeight() > 0);
        assertEquals(page.getHeight() / 2, page.getPaddingTop());
        ((WebViewFragment) HostScreen.fragment(mHost, "tag_web_frag")).loadStartPage(false);
        idle(300);
        assertEquals(0, page.getPaddingTop());
    }

    @Test
    public void safeBrowsingLetsOnlyWhiteListedHostsAndOwnPagesThrough() throws Exception {
        start(", \"safeBrowsing\": true, \"safeBrowsingHostWhiteList\": [\"example.org\"]", "");
        // follow returns whether the fragment took over the URL. A foreign host is taken over with
        // the blocked page, a white-listed host is left to the WebView, and an own portal page is
        // taken over with the location appended.
        assertTrue(follow(mWebView, "https://www.elsewhere.test/"));
        assertEquals("file:///android_asset/html/error_blocked.html", loaded());
        assertFalse(follow(mWebView, "https://www.example.org/map"));
        assertTrue(follow(mWebView, PORTAL + "/events"));
        assertEquals(PORTAL + "/events/Lat:47.0/Lng:8.3?terminal=lobby", loaded());

        // With safe browsing turned off, the same foreign host is left to the WebView.
        InternalSettings.get(mHost).setSafeBrowsing(false);
        assertFalse(follow(mWebView, "https://www.elsewhere.test/"));
    }

    @Test
    public void stageLaunchLinksStartTheAppOnlyFromOwnPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers a launcher activity for the package named in the link, so that the fragment
        // can resolve and start it.
        ResolveInfo visitorApp = new ResolveInfo();
        visitorApp.activityInfo = new ActivityInfo();
        visitorApp.activityInfo.packageName = "com.example.visitor";
        visitorApp.activityInfo.name = "com.example.visitor.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.visitor"), visitorApp);
        start("", "");
        // Drains the activities started while the host came up.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the link starts counts
        }
        String link = "stage://launch?id=com.example.visitor";

        follow(mWebView, "https://www.example.org/");
        assertFalse(follow(mWebView, link)); // left to the WebView, which cannot show it
        assertNull(shadowOf(app).getNextStartedActivity());

        // From an own portal page the link is taken over and starts the registered launcher
        // component.
        follow(mWebView, PORTAL);
        assertTrue(follow(mWebView, link));
        assertEquals(new ComponentName("com.example.visitor", "com.example.visitor.Main"), shadowOf(app).getNextStartedActivity().getComponent());
    }

    /** The print framework of the device: keeps each document handed to it. */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        /**
         * Static and shared across tests, so the printing test clears it before starting.
         */
        static final List<PrintDocumentAdapter> JOBS = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter document, PrintAttributes attributes) {
            JOBS.add(document);
            // Returns no PrintJob; it only records the adapter.
            return null;
        }
    }

    @Test
    @Config(shadows = PrintRecorder.class)
    public void pdfOfThePrintHostGoesToThePrintFramework() throws Exception {
        PrintRecorder.JOBS.clear();
        start("", "");
        String link = "https://static.stage-portal.example/FoP/FoPMeta.ashx?id=ticket";
        DownloadListener downloads = shadowOf(mWebView).getDownloadListener();
        // Three downloads are offered: the print host with an HTML type, a PDF from another host,
        // and a PDF from the print host. Only one job may come of them.
        downloads.onDownloadStart(link, "UA", "", "text/html", 448);
        downloads.onDownloadStart("https://static.example/FoP/FoPMeta.ashx?id=ticket", "UA", "", "application/pdf", 448);
        downloads.onDownloadStart(link, "UA", "", "application/pdf", 448);
        assertTrue(HostScreen.await(() -> !PrintRecorder.JOBS.isEmpty()));
        // Sleeping and idling give any further job time to arrive, so the size check shows exactly
        // one.
        Thread.sleep(500);
        idle(0);
        assertEquals(1, PrintRecorder.JOBS.size());

        File printed = new File(mHost.getCacheDir(), "printed.pdf");
        // Writing all pages into a cache file must reproduce the stub PDF byte for byte.
        PrintRecorder.JOBS.get(0).onWrite(new PageRange[]{PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                });
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/print/ticket.pdf").toPath()), Files.readAllBytes(printed.toPath()));
    }

    @Test
    public void pagesReachTheAppThroughTheJavaScriptBridge() throws Exception {
        // The ticker style goes in through the screen saver settings and comes back unchanged
        // through the bridge.
        start("", ", \"tickerStyle\": {\"textColor\": \"#FFFFFF\"}");
        // The bridge object is registered under this name; its methods are invoked by name through
        // call.
        Object api = shadowOf(mWebView).getJavascriptInterface("eT4StageAppApi");
        JSONObject location = new JSONObject((String) call(api, "getLocation"));
        assertEquals(47.0, location.getDouble("lat"), 0);
        assertEquals(8.3, location.getDouble("lon"), 0);
        assertEquals("lobby", call(api, "getTerminal"));
        assertEquals("#FFFFFF", new JSONObject((String) call(api, "getTickerStyle")).getString("textColor"));
        // lastAudience is static, so it is set back to null after the check to keep it from other
        // tests.
        CameraFragment.lastAudience = "person:f:30 alone";
        assertEquals("person:f:30 alone", call(api, "getAudience"));
        CameraFragment.lastAudience = null;

        call(api, "speakText", "en-GB", "Welcome");
        idle(0);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine does not initialise by itself, so the test fires SUCCESS; Welcome is
        // spoken only after that.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Welcome", tts.getLastSpokenText());
        assertEquals(Locale.UK, tts.getCurrentLanguage());
        // A null language gives the German locale, as the assertion expects.
        call(api, "speakText", null, "Willkommen");
        assertEquals("Willkommen", tts.getLastSpokenText());
        assertEquals(Locale.GERMANY, tts.getCurrentLanguage());

        follow(mWebView, "https://www.example.org/");
        // The bridge's start page load shows up only after the main looper idles.
        call(api, "loadStartPage");
        idle(0);
        assertEquals(START, loaded());
    }

    /**
     * Invokes the first public method, inherited ones included, whose name matches. Overloads are
     * not told apart, so the arguments must fit the first one found. It throws
     * NoSuchMethodException when no name matches.
     */
    private static Object call(Object api, String name, Object... args) throws Exception {
        for (Method m : api.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(api, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
