/*
 * Hosts a WebView that shows a configured portal start page, routes every navigation through URL
 * rewriting and blocking rules, and swaps failed loads for bundled error pages. onViewCreated
 * configures the view and loads the first page. MyWebClient.onPageFinished then saves the resolved
 * start URL, wipes history and cookies where needed, and restarts the inactivity countdown that
 * reloads the start page. The flags mClearHistory, mLoadingStartPage and mKeepCookiesOnce are set
 * before a load and consumed in onPageFinished. Page scripts reach the app through a JavaScript
 * bridge, and camera broadcasts, received between onResume and onPause, can shrink the view for
 * kids.
 */
package de.selnora.android.et4pagesstick.fragment;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.broadcast.BroadCastObserver;
import de.selnora.android.et4pagesstick.camera.CameraFragment;
import de.selnora.android.et4pagesstick.et4.ImagePreparer;
import de.selnora.android.et4pagesstick.geocoder.Location;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.JacksonJsonParser;
import de.selnora.android.et4pagesstick.settings.ScreenSaverCache;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;
import de.selnora.android.et4pagesstick.settings.TickerStyleSettings;
import de.selnora.android.et4pagesstick.settings.ViewportSettings;
import de.selnora.android.et4pagesstick.util.PdfPrinter;
import de.selnora.android.et4pagesstick.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a broadcast observer only while resumed: onResume registers it and onPause removes it,
 * so camera events arriving while paused are not seen.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class WebViewFragment extends Fragment implements BroadCastObserver.IBroadCastObserver {

    // Argument whose URL, after rewriteUrl, is loaded instead of the start page, but only when
    // there is no saved WebView state to restore.
    public static final String KEY_CUSTOM_URL = "key_custom_url";
    // Argument that names the viewport whose ViewportSettings supply the start URL and receive the
    // resolved URL in onPageFinished.
    public static final String KEY_VIEWPORT = "viewport";

    // Milliseconds the navigation controls stay visible after the last touch before mHideControls
    // hides them.
    private static final int HIDE_CONTROLS_AFTER = 2500;

    // Passed to InternalSettings.getViewPort whenever viewport settings are read or saved;
    // replaced from the arguments in onViewCreated when arguments exist.
    private String viewportId = "unset";

    private WebView mWebView;
    // True only between onAttach and onDetach; the delayed runnables check it so they do nothing
    // once the fragment has left its activity.
    private boolean mIsAttached;
    // Set by mLoadStartPage and consumed by the next onPageFinished, which clears history so Back
    // cannot leave the start page for an earlier page.
    private boolean mClearHistory;
    // True from a start page load until its onPageFinished; gates saving the resolved URL and the
    // onStartPageLoadFinished callback.
    private boolean mLoadingStartPage;
    // Set true in onPageStarted and false by either error callback; the touch listener only
    // restarts the countdown while it is true.
    private boolean mWebViewLoadSuccess;
    // One-shot exemption: the next history wipe in onPageFinished skips clearing cookies and web
    // storage, then resets this flag.
    private boolean mKeepCookiesOnce;
    private ProgressBar mPrgBarWebView;
    private ProgressBar mPrgBarWebView2;
    private FrameLayout mHolderWeb;
    // Full-screen view handed over by the chrome client, or null; while set, Back hides it instead
    // of navigating.
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private IWebViewFragment mCb;
    private TutorialFragment mTutorialFragment;
    private View mHolderControls;
    private ImageButton mBtnKidSize;
    private WebViewAddressBarFragment mAddressBar;
    private View mAddressBarWrap;
    // Kept as a field so onDestroyView can shut down the text-to-speech engine it creates lazily.
    private MyJavaScriptInterface mJavaScriptInterface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        mWebView = view.findViewById(R.id.web_view);
        mPrgBarWebView = view.findViewById(R.id.web_view_progress);
        mPrgBarWebView2 = view.findViewById(R.id.web_view_progress2);
        mHolderWeb = view.findViewById(R.id.holder_web);
        mHolderControls = view.findViewById(R.id.holder_web_view_controls);
        mTutorialFragment = (TutorialFragment) getChildFragmentManager().findFragmentById(R.id.tutorial_frag);
        mBtnKidSize = view.findViewById(R.id.btn_web_view_kidsize);
        mAddressBarWrap = view.findViewById(R.id.address_bar_wrap);
        mAddressBar = (WebViewAddressBarFragment) getChildFragmentManager().findFragmentById(R.id.address_bar);
        // The address bar child fragment drives this WebView directly, so it must receive the view
        // before any page loads.
        mAddressBar.setWebView(mWebView);
        view.findViewById(R.id.btn_web_view_back).setOnClickListener(mButtonClickListener);
        view.findViewById(R.id.btn_web_view_home).setOnClickListener(mButtonClickListener);
        mBtnKidSize.setOnClickListener(mKidSizeButtonClickListener);
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Clients and the bridge are installed before any loadUrl below, so the first page already
        // passes through processOverrideUrl and the error handlers.
        mWebView.setWebViewClient(new MyWebClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mJavaScriptInterface = new MyJavaScriptInterface();
        // Page scripts reach MyJavaScriptInterface as the global object eT4StageAppApi.
        mWebView.addJavascriptInterface(mJavaScriptInterface, "eT4StageAppApi");
        mWebView.setDownloadListener(mDownloadListener);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCachePath(AppContext.getAppCacheDir(getContext()).toString());
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.setOnTouchListener(mWebViewTouchListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }
        // Percent value for setInitialScale; zero or a negative setting keeps the WebView's own
        // default zoom, while for example 150 starts pages at 150 percent.
        int scale = InternalSettings.get(getContext()).getWebViewScale();
        if (scale > 0) {
            mWebView.setInitialScale(scale);
        }

        WebView.setWebContentsDebuggingEnabled(true);

        Bundle args = getArguments();
        if (args != null) {
            viewportId = args.getString(KEY_VIEWPORT);
        }

        // Default page
        if (savedInstanceState != null) {
            // Priority order: restored WebView state, then the custom URL argument, then the
            // configured start page.
            mWebView.restoreState(savedInstanceState);
        } else if (args != null && args.containsKey(KEY_CUSTOM_URL)) {
            mWebView.loadUrl(rewriteUrl(args.getString(KEY_CUSTOM_URL)));
        } else {
            mLoadStartPage.run();
        }

        // The kids-size button is only made visible here, and only when kids mode is enabled in
        // the settings.
        if (InternalSettings.get(getContext()).isKidsMode()) {
            mBtnKidSize.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mIsAttached = true;
        try {
            // When the activity does not implement IWebViewFragment the cast fails silently, mCb
            // stays null and onPageFinished skips the callback.
            mCb = (IWebViewFragment) getActivity();
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers affects JavaScript timers of every WebView in the process, not only this
        // one; onResume undoes both calls.
        mWebView.onPause();
        mWebView.pauseTimers();
        BroadCastObserver.get().removeObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        mWebView.resumeTimers();
        BroadCastObserver.get().addObserver(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onViewCreated, so a recreated fragment resumes its history
        // instead of reloading the start page.
        mWebView.saveState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The engine exists only if speakText has run at least once; shutdown releases it together
        // with the view.
        if (mJavaScriptInterface._tts != null) {
            mJavaScriptInterface._tts.shutdown();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mIsAttached = false;
    }

    /**
     * @return True if any action was taken, false otherwise.
     */
    public boolean onBackPressed() {
        // A visible custom view takes precedence over history; returning false lets the activity
        // handle Back itself.
        boolean result = true;
        if (mCustomView != null) {
            mCustomViewCallback.onCustomViewHidden();
        } else if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            result = false;
        }
        return result;
    }

    public void onAnyKey() {
        // Forwards key presses to the tutorial child fragment.
        mTutorialFragment.onAnyKey();
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    // A true argument sets the one-shot cookie exemption; a false argument leaves any exemption
    // that is already pending unchanged.
    public void loadStartPage(boolean keepCookiesOnce) {
        if (keepCookiesOnce) {
            mKeepCookiesOnce = true;
        }
        mLoadStartPage.run();
    }

    public void loadPage(String url) {
        mWebView.loadUrl(rewriteUrl(url));
    }

    // Interval in seconds; -1 means the auto-refresh setting in minutes times 60, and zero or less
    // only cancels. Example: auto-refresh 2 gives 120, so the start page is posted at 120000 ms
    // and the warning at 110000 ms. Intervals of 10 seconds or less get no warning. Removing both
    // runnables first makes every call restart the countdown rather than add another timer.
    public void scheduleLoadStartPage(long intervalOverride) {
        mWebView.removeCallbacks(mLoadStartPage);
        mWebView.removeCallbacks(mLoadStartPageWillHappenSoon);
        if (intervalOverride == -1) {
            intervalOverride = 60 * InternalSettings.get(getContext()).getAutoRefresh();
        }
        if (intervalOverride > 0) {
            mWebView.postDelayed(mLoadStartPage, intervalOverride * 1000);
            if (intervalOverride > 10) {
                // Warn the user 10 seconds before the start page is reloaded
                mWebView.postDelayed(mLoadStartPageWillHappenSoon, (intervalOverride - 10) * 1000);
            }
        }
    }

    private void ensureKidsModeDisabled() {
        setKidsModeEnabled(false);
    }

    // Kids mode has no field of its own; it is read from the root view's top padding, which the
    // kid-size animation sets to a non-zero value.
    private boolean getKidsModeEnabled() {
        return getView() != null && getView().getPaddingTop() != 0;
    }

    // Reuses the button listener, which toggles the padding, so it only runs when the current
    // state differs from the requested one.
    private void setKidsModeEnabled(boolean enabled) {
        if (getView() != null && getKidsModeEnabled() != enabled) {
            mKidSizeButtonClickListener.onClick(null);
        }
    }

    // Appends location path segments to internal portal or search links, then a terminal query
    // parameter to any internal link. Example: an internal link with path "portal", latitude 48.1
    // and longitude 11.5 becomes ".../portal/Lat:48.1/Lng:11.5?terminal=T1". The contains checks
    // make a second call return the URL unchanged, which ends the reload cycle in
    // processOverrideUrl.
    @NonNull
    private String rewriteUrl(@NonNull String url) {
        // add location to page url, if possible
        if (Utils.isInternalLink(url) && !url.contains("Lat:") && !url.contains("Lng:")) {
            Location loc = InternalSettings.get(getActivity()).getLocation();
            if (loc != null && loc.isValid()) {
                Map<String, String> parts = ViewportSettings.parsePagesUrlParts(url);
                if (parts != null && parts.get("path") != null) {
                    if (parts.get("path").startsWith("portal") || parts.get("path").startsWith("search")) {
                        url += "/Lat:" + loc.getLatitude() + "/Lng:" + loc.getLongitude();
                    }
                }
            }
        }

        // add terminal to page url, if internal link
        if (!url.contains("terminal=") && Utils.isInternalLink(url) && !TextUtils.isEmpty(ScreenSaverSettings.get(getContext()).getTerminal())) {
            // Uses "&" when the URL already has a query string and "?" otherwise.
            url += (url.contains("?") ? "&" : "?") + "terminal=" + ScreenSaverSettings.get(getContext()).getTerminal();
        }
        return url;
    }

    // Returns false and logs when the package has no launch intent; NEW_TASK lets the activity
    // start even from a non-activity context.
    private static boolean startNewActivityForPackage(Context context, String packageName) {
        Utils.printDebugMessage("WebViewFragment", "launching pkg " + packageName);
        boolean result = true;

        PackageManager manager = context.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(packageName);
        if (i == null) {
            Utils.printDebugMessage("WebViewFragment", "could not find pkg " + packageName);
            result = false;
        } else {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        return result;
    }

    /**
     * Javascript interface
     */
    @SuppressWarnings({"unused"})
    private class MyJavaScriptInterface {

        // Bridge methods are called by page scripts on a WebView background thread, which is why
        // loadStartPage posts to the view instead of running the load directly.
        private TextToSpeech _tts;

        @JavascriptInterface
        public void loadStartPage() {
            mWebView.post(mLoadStartPage);
        }

        // App API
        // --------------------------------------------------------------------------------

        // Camera
        // ******************************

        @JavascriptInterface
        public String getAudience() {
            // Returns the audience last stored statically by CameraFragment, which may be null
            // before any detection.
            return CameraFragment.lastAudience;
        }

        // Geo
        // ******************************

        @JavascriptInterface
        public String getLocation() throws JSONException {
            // Returns a JSON string such as {"lat":48.1,"lon":11.5}, or null when no valid
            // location is stored.
            Location loc = InternalSettings.get(getContext()).getLocation();
            String result = null; // null == unknown
            if (loc != null && loc.isValid()) {
                JSONObject gps = new JSONObject();
                gps.put("lat", loc.getLatitude());
                gps.put("lon", loc.getLongitude());

                result = gps.toString();
            }
            return result;
        }

        // Terminal
        // ******************************

        @JavascriptInterface
        public String getTerminal() {
            // Returns the configured terminal, the same value rewriteUrl appends as a query
            // parameter.
            return ScreenSaverSettings.get(getContext()).getTerminal();
        }

        @JavascriptInterface
        public String getTickerStyle() {
            // Returns the ticker style serialized to JSON, or null when none is configured.
            TickerStyleSettings tss = ScreenSaverSettings.get(getContext()).getTickerStyle();
            String result;
            if (tss == null) {
                result = null;
            } else {
                result = JacksonJsonParser.serialize(tss);
            }
            return result;
        }

        // TTS
        // ******************************

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void speakText(String locale, final String text) {
            // A null tag falls back to German (Germany); otherwise a BCP 47 tag such as "en-US" is
            // parsed.
            final Locale speechLocale;
            if (locale == null) {
                speechLocale = Locale.GERMANY;
            } else {
                speechLocale = Locale.forLanguageTag(locale);
            }

            // The first call creates the engine, and speaking waits for its asynchronous onInit.
            // Later calls speak at once, and QUEUE_FLUSH cuts off any utterance still playing.
            if (_tts == null) {
                _tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // Only speaks if the field is set when initialization completes.
                        if (_tts != null) {
                            _tts.setLanguage(speechLocale);
                            _tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                        }
                    }
                });
            } else {
                _tts.setLanguage(speechLocale);
                _tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }

    }

    /**
     * WebChromeClient, for the native components around the web view.
     */
    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Both progress bars are shown only strictly between 0 and 100, so they disappear once
            // a load completes or before it reports progress.
            mPrgBarWebView.setVisibility(newProgress > 0 && newProgress < 100 ? View.VISIBLE : View.GONE);
            mPrgBarWebView.setProgress(newProgress);
            mPrgBarWebView2.setVisibility(newProgress > 0 && newProgress < 100 ? View.VISIBLE : View.GONE);
            mPrgBarWebView2.setProgress(newProgress);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Places the full-screen view over the web content, filling the holder, and keeps the
            // view and its callback for onHideCustomView and Back.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mHolderWeb.addView(view, params);

            mCustomView = view;
            mCustomViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            mHolderWeb.removeView(mCustomView);
            mCustomView = null;
            mCustomViewCallback = null;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Alerts are cancelled without any dialog; returning true tells the WebView the alert
            // was handled, so it shows no default dialog.
            result.cancel();
            return true;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            Utils.printDebugMessage(getClass().getSimpleName(), "onPermissionRequest: " + request.getOrigin().toString() + " / " + TextUtils.join(", ", request.getResources()));
            // The grant or deny decision runs on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void run() {
                    String host = request.getOrigin().getHost();
                    // Hosts in the first group get every requested resource, hosts in the second
                    // get only camera and microphone, and all others are denied. Example: a
                    // second-group host asking for video capture and a protected media ID is
                    // granted only video capture. If it asks only for the protected media ID, the
                    // filtered list is empty and the request is denied.
                    boolean allowAll = host.endsWith(".stage-portal.example") || host.endsWith("media-vendor.example") || host.endsWith(".destination.one");
                    boolean allowOnlyMedia = host.endsWith(".3cx.de")
                            || host.endsWith(".3cx.ch")
                            || host.endsWith(".3cx.at")
                            || host.endsWith(".wildix.com")
                            || "janus.conf.meetecho.com".equals(host);
                    if (allowAll) {
                        request.grant(request.getResources());
                    } else if (allowOnlyMedia) {
                        String[] resources = filterResourcesOnlyAllowAudioVideo(request.getResources());
                        if (resources.length > 0) {
                            Utils.printDebugMessage(getClass().getSimpleName(), "onPermissionRequest: granted");
                            request.grant(resources);
                        } else {
                            Utils.printDebugMessage(getClass().getSimpleName(), "onPermissionRequest: denied");
                            request.deny();
                        }
                    } else {
                        request.deny();
                    }
                }
            });

        }

        /**
         * Keeps only audio and video capture entries, in their original order; the result is empty
         * if neither was requested.
         */
        private String[] filterResourcesOnlyAllowAudioVideo(String[] resources) {
            List<String> result = new ArrayList<>();
            for (String str : resources) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(str) || PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(str)) {
                    result.add(str);
                }
            }
            return result.toArray(new String[]{});
        }

    }


    // Both overloads of shouldOverrideUrlLoading send the URL to processOverrideUrl; returning
    // true stops the WebView from loading that URL itself.
    private class MyWebClient extends WebViewClient {

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A request without a URL becomes "", which processOverrideUrl answers with false, so
            // the default handling applies.
            return processOverrideUrl(request.getUrl() != null ? request.getUrl().toString() : "")
                    || super.shouldOverrideUrlLoading(view, request);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return processOverrideUrl(url)
                    || super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Returns true when the fragment took over the navigation: a blocked URL replaced by the
         * block page, an app launched, a tel or market URL returned without loading, or a
         * rewritten URL loaded instead. Returns false so the WebView loads the URL unchanged. The
         * skype branch appends "&video=true" and targets a fixed component. If no activity can
         * handle that intent, the URL falls through to rewriting.
         */
        private boolean processOverrideUrl(String url) {
            boolean result = true;
            InternalSettings set = InternalSettings.get(getContext());
            if (set.isSafeBrowsing() && !Utils.isAllowedWhileSafeBrowsing(set, url)) {
                Utils.printDebugMessage(getClass().getSimpleName(), "processOverrideUrl blocking " + url);
                mWebView.loadUrl("file:///android_asset/html/error_blocked.html");
            } else if (TextUtils.isEmpty(url)) {
                result = false;
            } else {
                if (url.startsWith("skype")) { // Init Skype App
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + "&video=true"));
                    myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Utils.canHandleIntent(myIntent, getContext())) {
                        startActivity(myIntent);
                        return result;
                    }
                } else if (url.startsWith("tel") || url.startsWith("market")) { // Init relevant apps
                    return result;
                } else if (url.startsWith("stage://")) { // Init self-registered app (for starting 3rd party app)
                    String currentUrl = mWebView.getUrl();
                    if (currentUrl != null && (Utils.isInternalLink(currentUrl) || currentUrl.startsWith("https://handler.stage-portal.example/"))) {
                        Uri theUri = Uri.parse(url);
                        if ("launch".equals(theUri.getHost())) {
                            String pkgid = theUri.getQueryParameter("id");
                            startNewActivityForPackage(getContext(), pkgid);
                            return result;
                        }
                    }
                }
                // When rewriting changes the URL, the rewritten URL is loaded and the original
                // cancelled. That second navigation comes back here, rewrites to itself and
                // proceeds.
                String rwurl = rewriteUrl(url);
                if (rwurl != null && !url.equals(rwurl)) {
                    mWebView.loadUrl(rwurl);
                } else {
                    result = false;
                }
            }
            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Utils.printDebugMessage(getClass().getSimpleName(), "onPageLoadStarted " + url);
            // Marks the load as successful for now; an error callback later in the same load
            // resets this.
            mWebViewLoadSuccess = true;
            updateAddressBar(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Utils.printDebugMessage(getClass().getSimpleName(), "onPageFinished " + url);
            Utils.printDebugMessage(getClass().getSimpleName(), "onPageFinished orig " + view.getOriginalUrl());
            InternalSettings set = InternalSettings.get(getContext());
            ViewportSettings vset = InternalSettings.getViewPort(getContext(), viewportId);
            // Saves the resolved URL only for a start page load with no stored relevant URL, whose
            // original URL contains the activation code and which landed on an internal link.
            // Later start page loads then go there directly. Cached screen saver images are
            // dropped because they belonged to the previous target.
            if (mLoadingStartPage && !TextUtils.isEmpty(view.getOriginalUrl())
                    && TextUtils.isEmpty(vset.getRelevantUrl())
                    && view.getOriginalUrl().contains(vset.getActivationCode())
                    && Utils.isInternalLink(url)) {
                Utils.printDebugMessage(getClass().getSimpleName(), "onPageFinished saving " + url);
                vset.setUrl(url);
                ScreenSaverCache.clearImageInfos(getContext());
                ImagePreparer.reset();
                InternalSettings.saveViewPort(getContext(), viewportId, vset);
            }
            // Runs after a start page load and after every bundled asset page, including the error
            // pages, so Back cannot return to the failed page. Cookies and web storage are also
            // wiped unless browser data is kept or the one-shot exemption is pending.
            if (mClearHistory || url.startsWith("file:///android_asset/")) {
                mClearHistory = false;
                view.clearHistory();
                view.clearFormData();

                // Clear cookies/storage, unless browser data should be kept
                if (!set.isKeepBrowserData()) {
                    if (mKeepCookiesOnce) {
                        mKeepCookiesOnce = false;
                    } else {
                        CookieManager cookieManager = CookieManager.getInstance();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            cookieManager.removeAllCookies(null);
                        } else {
                            //noinspection deprecation
                            cookieManager.removeAllCookie();
                        }
                        WebStorage.getInstance().deleteAllData();
                    }
                }
            }
            // The clear-cache request is a one-shot setting; it is saved back as false before the
            // cache is cleared.
            if (set.clearCache()) {
                set.setClearCache(false).saveSettings(getContext());
                mWebView.clearCache(true);
            }

            // Fires onStartPageLoadFinished once per start page load, on the first page that
            // finishes afterwards.
            if (mLoadingStartPage) {
                mLoadingStartPage = false;
                if (mCb != null) {
                    mCb.onStartPageLoadFinished();
                }
            }

            // Every finished page restarts the inactivity countdown with the configured
            // auto-refresh interval.
            scheduleLoadStartPage(-1);
            updateAddressBar(url);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Only main-frame failures replace the page; errors for images or scripts leave it as
            // is. For example, 403 and 404 map to the not-found page, 500 and 502 to the server
            // page, and any other status such as 503 to the unknown page.
            if (request.isForMainFrame()) {
                Utils.printDebugMessage(getClass().getSimpleName(), "onReceivedHttpError status=" + errorResponse.getStatusCode() + " url=" + request.getUrl());
                mWebViewLoadSuccess = false;
                switch (errorResponse.getStatusCode()) {
                    case 403:
                    case 404:
                        view.loadUrl("file:///android_asset/html/error_page_not_found.html");
                        break;
                    case 500:
                    case 502:
                        view.loadUrl("file:///android_asset/html/error_server.html");
                        break;
                    default:
                        view.loadUrl("file:///android_asset/html/error_unknown.html");
                        break;
                }
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @SuppressWarnings("deprecation") // Lollipop compatibility
        @Override
        public void onReceivedError(WebView view, final int errorCode, final String description, String failingUrl) {
            // Handles failures below HTTP: connect, host lookup and timeout show the no-internet
            // page, an unsupported scheme has its own page, and everything else gets the unknown
            // page.
            Utils.printDebugMessage(getClass().getSimpleName(), "onReceivedError " + errorCode + " - " + description + " @ " + failingUrl);
            mWebViewLoadSuccess = false;
            switch (errorCode) {
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_HOST_LOOKUP:
                case WebViewClient.ERROR_TIMEOUT:
                    view.loadUrl("file:///android_asset/html/error_no_internet.html");
                    break;
                case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                    view.loadUrl("file:///android_asset/html/error_unsupported_scheme.html");
                    break;
                default:
                    view.loadUrl("file:///android_asset/html/error_unknown.html");
                    break;
            }
        }

    }

    // Does nothing unless the address bar setting is on; the shown state comes from the WebView's
    // current URL, and links with hidden navigation hide the whole bar.
    private void updateAddressBar(String theUrl) {
        if (InternalSettings.get(getContext()).isAddressBar()) {
            String url = mWebView.getUrl();
            boolean isControlsVisible = !Utils.isLinkWithHiddenNavigation(url);
            mAddressBarWrap.setVisibility(isControlsVisible ? View.VISIBLE : View.GONE);
            if (mAddressBar != null) {
                mAddressBar.updateUI(url);
            }
        }
    }

    /**
     * Callback for fragment communication.
     */
    public interface IWebViewFragment {
        /**
         * Implemented by the host activity, which onAttach casts to this interface; called after
         * each start page finishes loading.
         */
        void onStartPageLoadFinished();
    }

    // Returns false so touches still reach the WebView. Only on successfully loaded, non-asset
    // pages, each touch restarts the reload countdown. When the address bar is off and navigation
    // is not hidden, it also shows the controls and restarts the 2.5-second hide timer.
    private View.OnTouchListener mWebViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mIsAttached && mWebViewLoadSuccess && !mWebView.getUrl().startsWith("file:///android_asset/")) {
                scheduleLoadStartPage(-1);
                if (!Utils.isLinkWithHiddenNavigation(mWebView.getUrl()) && !InternalSettings.get(getContext()).isAddressBar()) {
                    mHolderControls.setVisibility(View.VISIBLE);
                    mWebView.removeCallbacks(mHideControls);
                    mWebView.postDelayed(mHideControls, HIDE_CONTROLS_AFTER);
                }
            }
            return false;
        }
    };

    // Home sets the one-shot exemption, so a manual return to the start page keeps cookies while
    // still clearing history.
    private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_web_view_back) {
                mWebView.goBack();
            } else if (v.getId() == R.id.btn_web_view_home) {
                mKeepCookiesOnce = true;
                mLoadStartPage.run();
            }
        }
    };

    // Toggles the root view's top padding between 0 and half its height over 200 ms, pushing the
    // content into the lower half. For example, a 1920-pixel view animates to 960 pixels of
    // padding and back. The clicked view is not read, which is why setKidsModeEnabled can pass
    // null.
    private View.OnClickListener mKidSizeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Make view smaller for kids
            if (getView() != null) {
                final View view = getView();
                int paddingTop = view.getPaddingTop() == 0 ? view.getHeight() / 2 : 0;
                ValueAnimator valueAnimator = ValueAnimator.ofInt(getView().getPaddingTop(), paddingTop);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        view.setPadding(0, (int) valueAnimator.getAnimatedValue(), 0, 0);
                    }
                });
                valueAnimator.setDuration(200);
                valueAnimator.start();
            }
        }
    };

    // Loads the stored relevant URL, or the shortener URL built from the activation code when none
    // is stored. Both flags are set before loadUrl so onPageFinished can see them. It also re-arms
    // the tutorial and turns kids mode off, so the next visitor starts from a clean screen.
    private Runnable mLoadStartPage = new Runnable() {
        @Override
        public void run() {
            if (mIsAttached) {
                ViewportSettings vset = InternalSettings.getViewPort(getContext(), viewportId);
                // Shortener URL
                String url;
                if (TextUtils.isEmpty(vset.getRelevantUrl())) {
                    url = getString(R.string.shortener_url, vset.getActivationCode());
                } else {
                    url = vset.getRelevantUrl();
                }

                // Load page and attach flag
                mClearHistory = true;
                mLoadingStartPage = true;
                mWebView.loadUrl(rewriteUrl(url));

                // reset tutorial so it may be triggered again
                TutorialFragment.didShowTutorialInSession = false;
                mTutorialFragment.maybeShowTutorial();

                // Reset kids mode
                ensureKidsModeDisabled();
            }
        }
    };

    // Posted 10 seconds ahead of mLoadStartPage to ask the user to touch the screen; a touch
    // reschedules both runnables.
    private Runnable mLoadStartPageWillHappenSoon = new Runnable() {
        @Override
        public void run() {
            if (mIsAttached) {
                Toast.makeText(getContext(), R.string.toast_please_touch_me, Toast.LENGTH_LONG).show();
            }
        }
    };

    // Posted by the touch listener; each new touch removes the pending post, so the controls hide
    // 2.5 seconds after the last touch.
    private Runnable mHideControls = new Runnable() {
        @Override
        public void run() {
            if (mIsAttached) {
                mHolderControls.setVisibility(View.GONE);
            }
        }
    };

    private DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            Utils.printDebugMessage(getClass().getSimpleName(),
                    "onDownloadStart " + url + " / " + userAgent + "/" + contentDisposition + "/" + mimetype + "/" + contentLength);
            // Only PDFs whose URL matches the static host's FoP/FoPMeta.ashx pattern are sent to
            // the printer; all other downloads are only logged.
            if (mimetype.equals("application/pdf") && url.matches("^https?://static\\.stage-portal\\.example/FoP/Fo[Pp]Meta\\.ashx.*")) {
                new PdfPrinter().printFromUrl(getActivity(), url);
            }
        }
    };

    // -------------------------------------
    // PUBLIC HELPERS
    // -------------------------------------

    @Override
    public void onUpdateFromBroadCast(Intent intent) {
        // A face-detail broadcast triggers the audience-changed event on portal pages, and only if
        // the page has jQuery. A delayed-faces broadcast turns kids mode on when every detected
        // face is low-flying. For example, 2 of 2 enables it, 2 of 3 does not, and 0 of 0 does not
        // because at least one low-flying face is required. This method never turns kids mode off.
        if ("de.selnora.android.et4pagesstick.camera.CameraFragment.ACTION_FACES_DETAILED".equals(intent.getAction())) {
            if (mWebView.getUrl() != null && mWebView.getUrl().contains("/portal")) {
                mWebView.evaluateJavascript("if (window.$) $(window).trigger('stage:audience-changed');", null);
            }
        }
        if ("de.selnora.android.et4pagesstick.camera.CameraFragment.ACTION_FACES_DELAYED".equals(intent.getAction())) {
            InternalSettings iset = InternalSettings.get(getContext());
            if (iset.isKidsMode() && iset.useCameraAutoKids()) {
                int facesCount = intent.getIntExtra("faces_count", 0);
                int lowFlyingCount = intent.getIntExtra("low_flying_faces_count", 0);
                boolean lowFlyingOnly = lowFlyingCount > 0 && lowFlyingCount == facesCount;
                if (lowFlyingOnly) {
                    setKidsModeEnabled(true);
                }
            }
        }
    }
}
