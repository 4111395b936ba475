package de.selnora.android.et4pagesstick;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

import de.selnora.android.et4pagesstick.et4.ImagePreparer;
import de.selnora.android.et4pagesstick.et4.ImageProvider;
import de.selnora.android.et4pagesstick.et4.SequenceItem;
import de.selnora.android.et4pagesstick.et4.TickerProvider;
import de.selnora.android.et4pagesstick.fragment.ScreenViewFragment;
import de.selnora.android.et4pagesstick.fragment.WebViewFragment;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the slideshow viewports (screensaver, autoplay, slideshow mode): waits for what they
 * show while the clock runs on, and plays the display (which runs the slides' switch animations),
 * the remote control and the system's broadcasts.
 */
public final class Slideshows {

    /** The activity on the display. */
    private static HostActivity sHost;

    private Slideshows() {
    }

    /** Starts HostActivity as HostScreen does and puts it on the display. */
    public static HostActivity start(String internalSettings, String screenSaverSettings) throws Exception {
        sHost = HostScreen.start(internalSettings, screenSaverSettings).get();
        return sHost;
    }

    public static HostActivity start(Intent intent) {
        sHost = HostScreen.start(intent).get();
        return sHost;
    }

    /**
     * Runs the switch animation of each slideshow on the display up to the clock's time, as drawing does
     * on a device (Robolectric's ViewAnimator switches without animations).
     */
    private static void draw() {
        for (Fragment frag : sHost == null ? new ArrayList<Fragment>() : sHost.getSupportFragmentManager().getFragments()) {
            if (frag instanceof ScreenViewFragment && frag.getView() != null) {
                ViewFlipper flipper = frag.getView().findViewById(R.id.viewSwitcher);
                Animation out = flipper.getOutAnimation();
                if (out != null && !out.hasEnded()) {
                    if (!out.isInitialized()) {
                        out.initialize(flipper.getWidth(), flipper.getHeight(), flipper.getWidth(), flipper.getHeight());
                    }
                    out.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
                }
            }
        }
    }

    /**
     * Clears the display and the app's busy flags and preparers that a fetch cut short by the end of an
     * earlier test left (call before each test that shows a slideshow).
     */
    public static void reset() {
        sHost = null;
        ImageProvider.IS_WORKING = false;
        TickerProvider.IS_WORKING = false;
        for (String viewport : new String[]{"screensaver", "autoplay", "1", "2", "3"}) {
            ImagePreparer.resetOne(viewport);
        }
    }

    /**
     * Lets the running fetches and preparations end, so that none of them reads the next test's empty
     * cache on its thread (call after each test that shows a slideshow).
     */
    public static void settle() throws InterruptedException {
        waitFor(() -> {
            boolean working = ImageProvider.IS_WORKING;
            for (String viewport : new String[]{"screensaver", "autoplay", "1", "2", "3"}) {
                working |= ImagePreparer.get(viewport).isWorking();
            }
            return !working;
        });
    }

    /**
     * Lets the clock run on in steps of 100 ms, four times as fast as background work goes on, until the
     * value is there (at most 40 s of the clock); null if it does not come.
     */
    public static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            T ret = value.get();
            if (ret != null && !Boolean.FALSE.equals(ret)) {
                return ret;
            }
            Thread.sleep(25);
            HostScreen.idle(100);
            draw();
        }
        return null;
    }

    /** The slideshow under the tag, once it has its view. */
    public static ScreenViewFragment slideshow(HostActivity host, String tag) {
        Fragment frag = HostScreen.fragment(host, tag);
        return frag instanceof ScreenViewFragment && frag.getView() != null ? (ScreenViewFragment) frag : null;
    }

    /** Waits until the slideshow under the tag shows the item with the title (or URL). */
    public static SequenceItem shown(HostActivity host, String tag, String titleOrUrl) throws InterruptedException {
        return waitFor(() -> {
            ScreenViewFragment slideshow = slideshow(host, tag);
            SequenceItem item = slideshow == null ? null : slideshow.getCurrentFragment().getCurrentInfo();
            return item != null && (titleOrUrl.equals(item.title) || titleOrUrl.equals(item.url)) ? item : null;
        });
    }

    /** Waits until the screensaver (or autoplay) shows the item with the title (or URL). */
    public static SequenceItem shown(HostActivity host, String titleOrUrl) throws InterruptedException {
        return shown(host, "tag_screen_frag", titleOrUrl);
    }

    /** Waits until the web viewport loads a detail page and returns it (without the query the web viewport adds). */
    public static String detailsShown(HostActivity host) throws InterruptedException {
        return waitFor(() -> {
            Fragment web = HostScreen.fragment(host, "tag_web_frag");
            String url = web instanceof WebViewFragment && web.getView() != null ? shadowOf(HostScreen.webView(host)).getLastLoadedUrl() : null;
            return url != null && url.startsWith("https://detailpages.example/") ? url.replaceFirst("\\?.*", "") : null;
        });
    }

    /** A key press on the remote, a moment after the last slide appeared. */
    public static void key(HostActivity host, int keyCode) {
        for (int i = 0; i < 15; i++) {
            HostScreen.idle(100);
            draw();
        }
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Hands the broadcast to the manifest's receivers for it, as the system does. */
    public static void deliver(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
    }
}
