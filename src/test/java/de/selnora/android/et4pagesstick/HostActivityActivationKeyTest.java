/*
 * Types codes into a running HostActivity and checks what they change. A known code sets the
 * activation key and the home URL, together with its language, experience and template parts. A
 * config code imports screensaver settings, and an unknown code leaves all settings alone. Each
 * test types through key events, then waits on the main looper and the shared task pool until an
 * activity is started or the background work ends.
 */
package de.selnora.android.et4pagesstick;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

import de.selnora.android.et4pagesstick.et4.SequenceItem;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.InternalSettingsTest;
import de.selnora.android.et4pagesstick.settings.ScreenSaverCache;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;
import de.selnora.android.et4pagesstick.settings.SettingKeys;
import de.selnora.android.et4pagesstick.util.CustomAsyncTaskPool;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostActivityActivationKeyTest {

    private Application mApp;
    private HostActivity mHost;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        mApp = RuntimeEnvironment.getApplication();
        InternalSettingsTest.restart(mApp);
        InternalSettings.get(mApp).setShowDialogAgain(false);
        // A single screensaver item is cached so the tests can tell whether a typed code clears
        // the cache or keeps it.
        ScreenSaverCache.setSequenceItems(mApp, "screensaver", Collections.singletonList(new SequenceItem()));
        // as MainPageActivity starts it on a configured device
        mHost = Robolectric.buildActivity(HostActivity.class, new Intent(mApp, HostActivity.class)).setup().get();
        // Drains the activities started while setting up the host, so later reads of the next
        // started activity only see those caused by typed input.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // only what the typed code starts counts
        }
    }

    @After
    public void tearDown() throws InterruptedException {
        InternalSettingsTest.forget();
    }

    private void type(String text) {
        // The virtual keyboard map turns each character into the key events that type it, and the
        // host receives them as real key presses. The trailing newline sends Enter.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            mHost.dispatchKeyEvent(event);
        }
    }

    /** Runs the app until it starts an activity or its background tasks are done; returns the started one. */
    private Intent runUntilStarted() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) CustomAsyncTaskPool.THREAD_POOL_EXECUTOR;
        // Runs up to 100 rounds of 50 ms, about 5 seconds. From the 22nd round on, about 1.1
        // seconds in, an idle pool with an empty queue ends the wait with null, so a code that
        // starts nothing returns then instead of after the full time.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(mApp).getNextStartedActivity();
            if (next != null || (i > 20 && pool.getActiveCount() == 0 && pool.getQueue().isEmpty())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void typedCodeSetsTheHomeUrlAndRestartsTheApp() throws Exception {
        type("|hotel\n");

        Intent next = runUntilStarted();
        assertEquals(MainPageActivity.class.getName(), next.getComponent().getClassName());
        InternalSettings iset = InternalSettings.get(mApp);
        assertEquals("hotel", iset.getActivationKey());
        // The path segments after the host are the language, experience and template checked
        // below, followed by the activation key.
        assertEquals("https://pages.example/en/seenland/tv_nogallery/hotel", iset.getHomeUrl());
        assertEquals("en", iset.getLanguage());
        assertEquals("seenland", iset.getExperience());
        assertEquals("tv_nogallery", iset.getTemplate());
        assertFalse(ScreenSaverCache.hasSequenceItems(mApp, "screensaver"));
        assertTrue(InternalSettingsTest.stored(mApp, SettingKeys.INTERNAL_SETTING, "\"template\":\"tv_nogallery\""));
    }

    @Test
    public void typedCodeOfAStageConfigImportsIt() throws Exception {
        type("|lobbycfg\n");

        Intent next = runUntilStarted();
        assertEquals(MainPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("lobby", ScreenSaverSettings.get(mApp).getTerminal());
        assertEquals("https://pages.example/de/alpenregion/tv/start", InternalSettings.get(mApp).getHomeUrl());
    }

    @Test
    public void unknownCodeChangesNothing() throws Exception {
        type("|nosuchcode\n");

        assertNull(runUntilStarted());
        // The key and the empty home URL are the values the settings hold after the restart in
        // setUp, so the unknown code wrote nothing.
        assertEquals("TT-h", InternalSettings.get(mApp).getActivationKey());
        assertEquals("", InternalSettings.get(mApp).getHomeUrl());
        assertTrue(ScreenSaverCache.hasSequenceItems(mApp, "screensaver"));
    }
}
