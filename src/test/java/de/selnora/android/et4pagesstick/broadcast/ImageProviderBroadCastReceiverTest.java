/*
 * Tests the image refresh alarm. With updateMinute 10, an alarm is set ten minutes ahead.
 * Delivering its broadcast refills both the screensaver cache and the viewport-2 slideshow cache,
 * and the fired alarm is replaced by a new one. A camera audience broadcast then refills the
 * screensaver cache with items for that audience. Slideshows.reset and settle clear busy flags
 * left by earlier fetches and let running fetches finish.
 */
package de.selnora.android.et4pagesstick.broadcast;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import de.selnora.android.et4pagesstick.HostScreen;
import de.selnora.android.et4pagesstick.Slideshows;
import de.selnora.android.et4pagesstick.camera.CameraFragment;
import de.selnora.android.et4pagesstick.et4.SequenceItem;
import de.selnora.android.et4pagesstick.settings.ScreenSaverCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageProviderBroadCastReceiverTest {

    /** The screensaver of the alpenregion home and the talbahn sequence as a slideshow in viewport 2. */
    private static final String SETTINGS = ", \"homeUrl\": \"https://pages.example/de/alpenregion/tv/start\", \"layout\": \"h_1_1\", \"viewports\": {"
            + "\"1\": {\"mode\": \"web\", \"source\": \"code\", \"activationCode\": \"demo\", \"url\": \"https://pages.example/de/alpenregion/tv/start\"},"
            + "\"2\": {\"mode\": \"slideshow\", \"source\": \"code\", \"activationCode\": \"demo\", \"url\": \"https://pages.example/de/talbahn/tv/start\"}}";

    @Before
    public void setUp() {
        Slideshows.reset();
    }

    @After
    public void tearDown() throws InterruptedException {
        Slideshows.settle();
    }

    /**
     * A set, so order and duplicates are not checked. An item with no title adds null.
     */
    private static Set<String> titles(String viewport) {
        Set<String> ret = new HashSet<>();
        for (SequenceItem item : ScreenSaverCache.getSequenceItems(RuntimeEnvironment.getApplication(), viewport)) {
            ret.add(item.title);
        }
        return ret;
    }

    /** Empties both caches, then waits until both are filled again. */
    private static void awaitRefill(Runnable trigger) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Emptying the caches first means hasSequenceItems turns true only after a new fetch.
        // Otherwise the caches filled at startup would end the wait at once.
        for (String viewport : new String[]{"screensaver", "2"}) {
            ScreenSaverCache.setSequenceItems(app, viewport, new ArrayList<SequenceItem>());
        }
        trigger.run();
        // Slideshows.waitFor treats false as no value. It gives null, and fails the assertion,
        // only if both caches are still empty after 40 s of clock.
        assertNotNull(Slideshows.waitFor(() -> ScreenSaverCache.hasSequenceItems(app, "screensaver") && ScreenSaverCache.hasSequenceItems(app, "2")));
    }

    @Test
    public void theAlarmRefreshesEverySlideshowEveryUpdateMinuteWithTheCamerasAudience() throws Exception {
        Slideshows.start(SETTINGS, ", \"updateMinute\": 10");
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The 5 s tolerance covers the time between scheduling at start and this check.
        assertEquals(10 * 60_000, alarm.triggerAtTime - System.currentTimeMillis(), 5_000);

        // the alarm goes off: its broadcast reaches the manifest's receiver
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        awaitRefill(() -> {
            try {
                // Runnable cannot throw checked exceptions, so the failure from deliver is
                // rethrown unchecked.
                Slideshows.deliver(fired);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(new HashSet<>(Arrays.asList("Konzert am See, Seedorf", "Willkommen im Alpenregion-Land", "Neu im Tal", "Webcam Gipfel, Bergli")), titles("screensaver"));
        // Viewport 2's sequence holds a titleless item next to "Talbahn".
        assertEquals(new HashSet<>(Arrays.asList(null, "Talbahn")), titles("2"));
        // Exactly one alarm remains and it is not the object read before. Handling the broadcast
        // therefore armed a new alarm in place of the old one.
        assertTrue(alarms.getScheduledAlarms().size() == 1 && alarms.getNextScheduledAlarm() != alarm);

        // the camera tells who is watching: the screensaver takes the items for that audience
        awaitRefill(() -> BroadCastObserver.get().notifyObserver(new Intent(CameraFragment.ACTION_FACES_DETAILED)
                .putExtra(CameraFragment.KEY_AUDIENCE, "person:f:35 family")));
        assertEquals(new HashSet<>(Arrays.asList("Panoramaweg, Bergli", "Spielplatz Wald, Seedorf", "Webcam Gipfel, Bergli")), titles("screensaver"));
    }
}
