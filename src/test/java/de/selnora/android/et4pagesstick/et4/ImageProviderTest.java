package de.selnora.android.et4pagesstick.et4;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;

import de.selnora.android.et4pagesstick.HostScreen;
import de.selnora.android.et4pagesstick.settings.ScreenSaverCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import standin.MetaHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageProviderTest {

    /**
     * Filled with the experience by fetch; the leading comma lets it be appended to the settings.
     */
    private static final String HOME = ", \"homeUrl\": \"https://pages.example/de/%s/tv/start\"";

    /**
     * The default zone is captured per test instance and restored after each test, since one test
     * switches it.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    /** Fetches the screensaver's items with the given terminal and audience and returns them from the cache. */
    private static List<SequenceItem> fetch(String experience, String terminal, String audience, String more) throws Exception {
        HostScreen.configure(String.format(HOME, experience), ", \"terminal\": \"" + terminal + "\"" + more);
        Application app = RuntimeEnvironment.getApplication();
        // The cache is emptied first, so the result holds only what this update wrote.
        ScreenSaverCache.setSequenceItems(app, "screensaver", new ArrayList<SequenceItem>());
        boolean[] done = {false};
        // The callback sets the flag. The loop waits up to 100 x 100 ms (10 s), idling the main
        // looper each round so the update's main-thread work runs.
        new ImageProvider(app, "screensaver", audience).update(() -> done[0] = true);
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
        return ScreenSaverCache.getSequenceItems(app, "screensaver");
    }

    /** Prepares the next of viewport 2's items as its slideshow does and returns what the preparer hands back. */
    private static SequenceItem prepare(Context ctx, SequenceItem item) throws Exception {
        HostScreen.configure("", "");
        // Viewport 2 gets the single item, and resetOne drops its earlier preparer so prepareInfo
        // starts fresh.
        ScreenSaverCache.setSequenceItems(RuntimeEnvironment.getApplication(), "2", Arrays.asList(item));
        ImagePreparer.resetOne("2");
        SequenceItem[] prepared = {null};
        boolean[] done = {false};
        // The callback stores what the preparer hands back, which can be null, and flags that it
        // was called.
        ImagePreparer.get("2").prepareInfo(info -> {
            prepared[0] = info;
            done[0] = true;
        }, false, ctx, null);
        assertTrue(HostScreen.await(() -> done[0]));
        return prepared[0];
    }

    private static List<String> titles(List<SequenceItem> items) {
        List<String> ret = new ArrayList<>();
        for (SequenceItem item : items) {
            ret.add(item.title);
        }
        return ret;
    }

    @Test
    public void itemsComeFromTheSequenceElseThePredefinedQueriesElseTheSlideshowQueries() throws Exception {
        // the lobby's sequence: its query items are expanded in place, an Article brings its whole gallery
        // (dates in the device's zone)
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
        List<SequenceItem> items = fetch("alpenregion", "lobby", null, "");
        // Each "Neu im Tal" is one gallery image of the same article.
        assertEquals(Arrays.asList("Konzert am See, Seedorf", "Willkommen im Alpenregion-Land", "Neu im Tal", "Neu im Tal", "Webcam Gipfel, Bergli"), titles(items));
        SequenceItem event = items.get(0);
        assertEquals(20000, event.getOptionInt(SequenceItem.O_DURATION, 0));
        assertEquals("https://detailpages.example/de/alpenregion/tv/detail/Event/e-1001/s", event.detailsUrl);
        // The short link resolves to the "wlan" detail page, while detailsUrl keeps the "tv" one.
        assertEquals("https://detailpages.example/de/alpenregion/wlan/detail/Event/e-1001/s", HostScreen.redirect(event.shortDetailsUrl));
        assertEquals("https://pages.example/de/alpenregion/tv/artikel/neu-im-tal", HostScreen.redirect(items.get(2).shortDetailsUrl));
        assertEquals("ab 12.50 CHF", items.get(2).getOptionString("price", null));
        assertEquals("17.03.2030", items.get(2).getOptionString("changed", null));

        // an audience with its own predefined queries
        items = fetch("alpenregion", "lobby", "person:f:35 family", "");
        // Compared as sets, since the order of the predefined queries' items is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("Panoramaweg, Bergli", "Spielplatz Wald, Seedorf", "Webcam Gipfel, Bergli")), new HashSet<>(titles(items)));
        SequenceItem tour = items.get(titles(items).indexOf("Panoramaweg, Bergli"));
        assertEquals("Wandern · 12,3 km · 4 h · mittel", tour.subtitle);
        // a portrait screen takes the item's portrait picture
        assertEquals("https://images.example/media/berg-hoch.png", tour.url);
        // no change date for an item without one
        assertNull(tour.getOptionString("changed", null));

        // a terminal without a sequence: the slideshow queries without terminal
        items = fetch("alpenregion", "halle", null, "");
        assertEquals(Arrays.asList("Konzert am See, Seedorf"), titles(items));
    }

    @Test
    public void anUnknownExperienceLeavesItsErrorAndNoItems() throws Exception {
        List<SequenceItem> items = fetch("unbekannt", "lobby", null, "");
        assertTrue(items.isEmpty());
        // An unknown experience stores the server's error message in the cache instead of items.
        assertEquals("Unbekannte Experience: unbekannt", ScreenSaverCache.getExceptionMessage(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void theConfiguredMetaServerAnswersEveryRequest() throws Exception {
        // Only the log lines written after this length are checked.
        long before = MetaHost.LOG.isFile() ? Files.size(MetaHost.LOG.toPath()) : 0;
        assertFalse(fetch("alpenregion", "lobby", null, ", \"metaServer\": \"stage\"").isEmpty());
        String log = new String(Files.readAllBytes(MetaHost.LOG.toPath()), StandardCharsets.UTF_8).substring((int) before);
        assertTrue(log.contains("/api/multi") && log.contains("/api/shorten"));
        for (String line : log.split("\n")) {
            // Every request, including /api/multi and /api/shorten, went to the stage host.
            assertTrue(line, line.startsWith("meta-stage.service.example "));
        }
    }

    @Test
    public void aVideoThatTheServerDoesNotHaveIsNotCached() throws Exception {
        SequenceItem video = SequenceItem.newVideo("https://images.example/media/fehlt.mp4");
        // A video that the server does not have makes the preparer return null and leaves no
        // cached path.
        assertNull(prepare(RuntimeEnvironment.getApplication(), video));
        assertNull(VideoCache.getCachedPath(video));
    }

    @Test
    public void itemsClearedWhileThePreparerStartsLeaveItPreparingNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the preparer's task reads the items a second time: by then a new start page has cleared them
        Context ctx = new ContextWrapper(app) {
            int mReads;

            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                // mReads++ == 1 holds only on the second read of this preferences file (the first
                // read sees 0), so the items are cleared just then.
                if (name.equals("et4_pages_screensaver_cache") && mReads++ == 1) {
                    ScreenSaverCache.clearImageInfos(app);
                }
                return super.getSharedPreferences(name, mode);
            }
        };
        assertNull(prepare(ctx, SequenceItem.newImage("https://images.example/media/see.png")));
        // The preparer hands back nothing and is no longer working, so it does not wait on an item
        // that is gone.
        assertFalse(ImagePreparer.get("2").isWorking());
    }
}
