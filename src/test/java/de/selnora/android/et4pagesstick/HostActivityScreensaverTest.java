/*
 * Robolectric tests of the screensaver HostActivity shows after an idle timeout. They cover when
 * it starts and ends, how the remote and touches move through it or leave it, and which layout
 * fits which item. They also cover how a failed load is reported and how the screensaver runs
 * offline from cached items. Each test starts the host with settings as JSON fragments, with HOME
 * filling in the experience name of the home URL, and advances the main looper's clock. Slideshows
 * is reset before each test and settled after it.
 */
package de.selnora.android.et4pagesstick;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import de.selnora.android.et4pagesstick.et4.SequenceItem;
import de.selnora.android.et4pagesstick.fragment.ScreenViewFragment;
import de.selnora.android.et4pagesstick.fragment.WebViewFragment;
import de.selnora.android.et4pagesstick.settings.ScreenSaverCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static de.selnora.android.et4pagesstick.Slideshows.detailsShown;
import static de.selnora.android.et4pagesstick.Slideshows.deliver;
import static de.selnora.android.et4pagesstick.Slideshows.key;
import static de.selnora.android.et4pagesstick.Slideshows.shown;
import static de.selnora.android.et4pagesstick.Slideshows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostActivityScreensaverTest {

    /**
     * Starts with a comma, as HostScreen.configure expects of each settings fragment; %s takes the
     * experience name, e.g. "alpenregion".
     */
    static final String HOME = ", \"homeUrl\": \"https://pages.example/de/%s/tv/start\"";

    @Before
    public void setUp() {
        Slideshows.reset();
    }

    @After
    public void tearDown() throws InterruptedException {
        Slideshows.settle();
    }

    static ScreenViewFragment screen(HostActivity host) {
        return Slideshows.slideshow(host, "tag_screen_frag");
    }

    /**
     * Gives null for a view that is not visible, so comparing with null checks that a field is
     * hidden.
     */
    static String text(View view, int id) {
        TextView txt = view.findViewById(id);
        return txt.getVisibility() == View.VISIBLE ? txt.getText().toString() : null;
    }

    @Test
    public void screensaverStartsAfterTheTimeoutAndFollowsTheRemote() throws Exception {
        HostActivity host = Slideshows.start(String.format(HOME, "alpenregion"),
                ", \"useScreenSaver\": true, \"timeout\": 1, \"timeoutImageChange\": 5");
        // With timeout 1 nothing is shown at 59 s and the screensaver is there at 60 s, so this
        // timeout counts in minutes.
        HostScreen.idle(59_000);
        assertNull(HostScreen.fragment(host, "tag_screen_frag"));
        HostScreen.idle(1_000);

        assertNotNull(shown(host, "Konzert am See, Seedorf"));
        View page = screen(host).getCurrentFragment().getView();
        assertEquals("Bild © Seedorf Tourismus, Veranstalter: Musikverein Seedorf, Datenquelle: Eventdatenbank", text(page, R.id.txtScreenSaverCopyright));
        // the QR code leads through the shortener to the item's page
        assertEquals("https://detailpages.example/de/alpenregion/wlan/detail/Event/e-1001/s", HostScreen.redirect(text(page, R.id.txtScreenSaverQrUrl)));
        assertEquals(View.VISIBLE, page.findViewById(R.id.imgScreenSaverQrCode).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.imgScreenSaverLogo).getVisibility());

        // the item's own duration (20 s), then the setting (5 s)
        long start = SystemClock.uptimeMillis();
        // The next item must take at least 18 s to appear, which only the item's own 20 s can
        // account for, not the 5 s setting.
        assertNotNull(shown(host, "Willkommen im Alpenregion-Land"));
        assertTrue(SystemClock.uptimeMillis() - start >= 18_000);
        assertNotNull(shown(host, "Neu im Tal"));
        // DPAD_LEFT steps back one item at a time; two steps lead back to the first item.
        key(host, KeyEvent.KEYCODE_DPAD_LEFT);
        assertNotNull(shown(host, "Willkommen im Alpenregion-Land"));
        key(host, KeyEvent.KEYCODE_DPAD_LEFT);
        assertNotNull(shown(host, "Konzert am See, Seedorf"));
        // Kept before DPAD_CENTER because that key removes the fragment from the host, as the last
        // check shows.
        ScreenViewFragment screensaver = screen(host);
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        // The center key opens the item's tv detail page, while the QR code above leads to its
        // wlan variant.
        assertEquals("https://detailpages.example/de/alpenregion/tv/detail/Event/e-1001/s", detailsShown(host));
        assertFalse(screensaver.isAdded());
    }

    @Test
    public void aClosedHostScreenLeavesNoScreensaverTimer() throws Exception {
        // Kept as a controller rather than an activity, so the test can drive the lifecycle down
        // to destroy.
        ActivityController<HostActivity> host = HostScreen.start(String.format(HOME, "alpenregion"), ", \"useScreenSaver\": true, \"timeout\": 1");
        // Reads the activity's private handler and its start runnable by reflection; the timer
        // must be pending after start and gone after destroy.
        Handler handler = ReflectionHelpers.getField(host.get(), "mHandler");
        Runnable timer = ReflectionHelpers.getField(host.get(), "mStartScreenView");
        assertTrue(handler.hasCallbacks(timer));
        host.pause().stop().destroy();
        assertFalse(handler.hasCallbacks(timer));
    }

    @Test
    public void layout2ShowsTheItemsPlaceAndCategoriesInItsFontsAndATouchEndsIt() throws Exception {
        // Timeout 1 needs 60 s of looper time; layout2 adds place and category fields, and
        // useTouchMe brings a touch-me image that must fade in fully.
        HostActivity host = Slideshows.start(String.format(HOME, "alpenregion"), ", \"useScreenSaver\": true, \"timeout\": 1, \"imageScreenLayout\": \"layout2\", \"useTouchMe\": true");
        HostScreen.idle(60_000);
        View page = shown(host, "Konzert am See, Seedorf") == null ? null : screen(host).getCurrentFragment().getView();
        assertEquals("Seedorf", text(page, R.id.txtLocation));
        assertEquals("Musik, Kultur", text(page, R.id.txtCategory));
        // The category text is set in a typeface other than the default one.
        assertNotEquals(Typeface.DEFAULT, ((TextView) page.findViewById(R.id.txtCategory)).getTypeface());
        View touchMe = screen(host).getView().findViewById(R.id.imgScreenSaverTouchMe);
        assertTrue(waitFor(() -> touchMe.getAlpha() == 1f));

        // Kept because after the tap screen(host) can no longer find it; the tap must remove it
        // and bring the web fragment back.
        ScreenViewFragment screensaver = screen(host);
        HostScreen.tap(host, screensaver.getView());
        assertTrue(waitFor(() -> !screensaver.isAdded() && HostScreen.fragment(host, "tag_web_frag") instanceof WebViewFragment));
    }

    @Test
    public void theAletschArenaLayoutFollowsTheItemsType() throws Exception {
        // generic, article for an Article, webcam for a webcam POI
        HostActivity host = Slideshows.start(String.format(HOME, "alpenregion"), ", \"useScreenSaver\": true, \"timeout\": 0, \"imageScreenLayout\": \"aletscharena\"");
        View page = shown(host, "Konzert am See, Seedorf") == null ? null : screen(host).getCurrentFragment().getView();
        assertEquals("Seedorf", text(page, R.id.txtLocation));
        assertNotNull(page.findViewById(R.id.grpPrice));
        key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertNotNull(shown(host, "Willkommen im Alpenregion-Land"));
        key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        page = shown(host, "Neu im Tal") == null ? null : screen(host).getCurrentFragment().getView();
        assertEquals("Was es im Tal Neues gibt.", text(page, R.id.txtTeaser));
        assertEquals(View.VISIBLE, page.findViewById(R.id.grpHighlight).getVisibility());
        key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The fourth item is found by its image URL.
        assertNotNull(shown(host, "https://images.example/media/see.png"));
        key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The webcam layout has no teaser view at all and hides the changed-date group.
        page = shown(host, "Webcam Gipfel, Bergli") == null ? null : screen(host).getCurrentFragment().getView();
        assertEquals("Bergli", text(page, R.id.txtLocation));
        assertNull(page.findViewById(R.id.txtTeaser));
        assertEquals(View.GONE, page.findViewById(R.id.grpChangedDate).getVisibility());
    }

    @Test
    public void anUnknownExperienceReportsItsErrorAndNoScreensaverStarts() throws Exception {
        HostActivity host = Slideshows.start(String.format(HOME, "unbekannt"), ", \"useScreenSaver\": true, \"timeout\": 0");
        // Waits until the cache holds an error, then lets one more second of looper time run, so
        // the checks also cover what follows a second later.
        assertTrue(waitFor(() -> ScreenSaverCache.getExceptionMessage(host) != null));
        HostScreen.idle(1_000);
        assertEquals("Unbekannte Experience: unbekannt", ScreenSaverCache.getExceptionMessage(host));
        assertNull(HostScreen.fragment(host, "tag_screen_frag"));
        assertTrue(HostScreen.fragment(host, "tag_web_frag") instanceof WebViewFragment);
    }

    @Test
    public void offlineWithCachedItemsTheScreensaverShowsAtOnceAndATapOpensTheDetails() throws Exception {
        // Only configures, because the cache must be filled and the network taken away before the
        // activity starts; the controls are off and a tap is to open details.
        HostScreen.configure(String.format(HOME, "alpenregion"), ", \"terminal\": \"foyer\", \"useScreenSaver\": true, \"useControls\": false, \"detailsOnTap\": true");
        Application app = RuntimeEnvironment.getApplication();
        // One cached image item with its detail page URL, stored under "screensaver"; the test
        // expects it shown at once although the device is offline.
        ScreenSaverCache.setSequenceItems(app, "screensaver", Collections.singletonList(SequenceItem.newImage("https://images.example/media/wald.png",
                "Spielplatz Wald", "", "", "https://detailpages.example/de/alpenregion/tv/detail/POI/p-3002/s", null)));
        // The current network info is kept so it can be restored; setting null makes the device
        // look offline.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        HostActivity host = Slideshows.start(new Intent(app, HostActivity.class));

        assertNotNull(shown(host, "Spielplatz Wald"));
        View screen = screen(host).getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgScreenSaverErrorInternet).getVisibility());
        // useControls false hides the navigation holder.
        assertEquals(View.GONE, screen.findViewById(R.id.holder_screensaver_navigation).getVisibility());
        assertTrue(waitFor(() -> ((TextView) screen.findViewById(R.id.txtScreenSaverTicker)).getText().toString().contains("Heute Abend Konzert am See")));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Two connectivity broadcasts follow the restored network, first reporting none and then a
        // connection; idle(0) runs what they posted, after which the offline icon is gone.
        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        HostScreen.idle(0);
        assertEquals(View.GONE, screen.findViewById(R.id.imgScreenSaverErrorInternet).getVisibility());
        // After one more second, a tap opens the cached item's details, as detailsOnTap asks.
        HostScreen.idle(1_000);
        HostScreen.tap(host, screen);
        assertEquals("https://detailpages.example/de/alpenregion/tv/detail/POI/p-3002/s", detailsShown(host));
    }
}
