package de.selnora.android.et4pagesstick;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.selnora.android.et4pagesstick.fragment.TutorialFragment;
import de.selnora.android.et4pagesstick.settings.AllSettings;
import de.selnora.android.et4pagesstick.settings.InternalSettingsTest;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the host screen: configures the device from stage-config JSON as provisioning does
 * (AllSettings.saveToCurrent), starts HostActivity as MainPageActivity does on a configured device, and
 * plays the part of the WebView, which does not load pages under Robolectric.
 */
public final class HostScreen {

    /** Stage config of a configured device; the two arguments are added to its two sections. */
    private static final String SETTINGS = "{\"internalSettings\": {\"showDialogAgain\": false, \"activateKioskMode\": false,"
            + " \"activationKey\": \"portal\", \"homeUrl\": \"\", \"autoRefresh\": 1,"
            + " \"location\": {\"name\": \"Bahnhof\", \"latitude\": 47.0, \"longitude\": 8.3}%s},"
            + " \"screenSaverSettings\": {\"terminal\": \"lobby\"%s}}";

    private HostScreen() {
    }

    /** Applies the settings (each argument empty or starting with a comma) as a fresh device takes a stage config. */
    public static void configure(String internalSettings, String screenSaverSettings) throws Exception {
        StandInServer.start();
        // the app's settings singletons outlive a test's application, and a task of an earlier test still
        // running would load them again from that test's storage
        InternalSettingsTest.forget();
        Application app = RuntimeEnvironment.getApplication();
        TutorialFragment.didShowTutorialInSession = false;
        AllSettings.fromJson(String.format(SETTINGS, internalSettings, screenSaverSettings)).saveToCurrent(app);
    }

    public static ActivityController<HostActivity> start(String internalSettings, String screenSaverSettings) throws Exception {
        configure(internalSettings, screenSaverSettings);
        return start(new Intent(RuntimeEnvironment.getApplication(), HostActivity.class));
    }

    public static ActivityController<HostActivity> start(Intent intent) {
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class, intent).setup();
        idle(0);
        return host;
    }

    /** Lets the main looper's clock run on by the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while background threads work, until the condition holds (at most 10 s). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle(0);
        }
        return condition.getAsBoolean();
    }

    public static Fragment fragment(HostActivity host, String tag) {
        return host.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static WebView webView(HostActivity host) {
        return fragment(host, "tag_web_frag").getView().findViewById(R.id.web_view);
    }

    /** What the WebView reports once it has shown the page at url. */
    public static void finishLoad(WebView view, String url) {
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    /** A link followed in the page: the client may take it over, else the WebView loads it. */
    public static boolean follow(WebView view, String url) {
        boolean overridden = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        if (!overridden) {
            view.loadUrl(url);
            finishLoad(view, url);
        }
        return overridden;
    }

    /** Where the stand-in server redirects url to, as the WebView follows it. */
    public static String redirect(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setInstanceFollowRedirects(false);
        try {
            return con.getResponseCode() / 100 == 3 ? con.getHeaderField("Location") : url;
        } finally {
            con.disconnect();
        }
    }

    /** A finger down and up at the middle of the view, dispatched through the activity as the screen does. */
    public static void tap(HostActivity host, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        host.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        host.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    /** A touch on the page. Robolectric's WebView is not laid out (0x0), so it gets the touch directly. */
    public static void touch(WebView view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(0);
    }
}
