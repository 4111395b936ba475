/*
 * Robolectric tests that the internal and screensaver settings survive a simulated process
 * restart, plus static helpers that other test classes share. restart drops the singletons and
 * re-initialises them through SharedSettings, forget waits for background saves first, and stored
 * polls the preferences until a background save has written a value. Saves run on
 * CustomAsyncTaskPool, so each test checks with stored before restarting, since a restart ahead of
 * the write would read the old values.
 */
package de.selnora.android.et4pagesstick.settings;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.geocoder.Location;
import de.selnora.android.et4pagesstick.util.CustomAsyncTaskPool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InternalSettingsTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        restart(mApp);
    }

    @After
    public void tearDown() throws InterruptedException {
        forget();
    }

    /** What AppContext.onCreate does on a new start of the process. */
    public static void restart(Application app) {
        drop();
        SharedSettings.getInstance(app).initSettings();
    }

    /** Drops the settings singletons once the background saves are done, so later tests don't see them. */
    public static void forget() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) CustomAsyncTaskPool.THREAD_POOL_EXECUTOR;
        // At most 100 rounds of 50 ms, so 5 s; the singletons are dropped even if work is still
        // pending by then.
        for (int i = 0; i < 100 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            Thread.sleep(50);
        }
        drop();
    }

    private static void drop() {
        InternalSettings.reset();
        ScreenSaverSettings.reset();
        // The cached SharedSettings instance goes too, so restart works on nothing left from
        // before.
        ReflectionHelpers.setStaticField(SharedSettings.class, "settings", null);
    }

    /** Waits for the background save to store a value that contains the given text. */
    public static boolean stored(Application app, SettingKeys key, String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // Reads the preference file named by R.string.app_id, mode 0 being MODE_PRIVATE; a
            // missing key reads as an empty string, and the text is searched inside the stored
            // JSON, as "lobby" with its quotes.
            if (app.getSharedPreferences(app.getString(R.string.app_id), 0).getString(key.getKey(), "").contains(text)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void savedSettingsSurviveARestart() throws Exception {
        InternalSettings iset = InternalSettings.get(mApp);
        iset.setActivationKey("lobby");
        iset.setLocation(new Location("Bahnhof", 47.05, 8.31));
        iset.saveSettings(mApp);
        ScreenSaverSettings sset = ScreenSaverSettings.get(mApp);
        sset.setTerminal("t7");
        sset.setTimeout(9);
        sset.saveSettings();
        assertTrue(stored(mApp, SettingKeys.INTERNAL_SETTING, "\"lobby\""));
        assertTrue(stored(mApp, SettingKeys.SCREENSAVER_SETTING, "\"t7\""));

        restart(mApp);

        assertEquals("lobby", InternalSettings.get(mApp).getActivationKey());
        assertEquals("Bahnhof", InternalSettings.get(mApp).getLocation().getName());
        // A delta of 0 demands that the longitude comes back exactly as 8.31.
        assertEquals(8.31, InternalSettings.get(mApp).getLocation().getLongitude(), 0);
        assertEquals("t7", ScreenSaverSettings.get(mApp).getTerminal());
        assertEquals(9, ScreenSaverSettings.get(mApp).getTimeout());
    }

    @Test
    public void useScreenTimeAloneMarksTheSettingsForSaving() throws Exception {
        InternalSettings.get(mApp).setUseScreenTime(true);
        InternalSettings.get(mApp).saveSettings(mApp);
        assertTrue(stored(mApp, SettingKeys.INTERNAL_SETTING, "\"useScreenTime\":true"));

        restart(mApp);

        // Only useScreenTime changed before the save, so the value can survive the restart only if
        // that change alone made saveSettings write.
        assertTrue(InternalSettings.get(mApp).useScreenTime());
    }

    @Test
    public void anInstanceHeldOverAResetSavesItsOwnChanges() throws Exception {
        InternalSettings iset = InternalSettings.get(mApp);
        ScreenSaverSettings sset = ScreenSaverSettings.get(mApp);
        // After reset the held instances are no longer the singletons, yet their saves must still
        // reach storage and show up after the restart.
        InternalSettings.reset();
        ScreenSaverSettings.reset();
        iset.setActivationKey("lobby");
        iset.saveSettings(mApp);
        sset.setTerminal("t7");
        sset.saveSettings();
        assertTrue(stored(mApp, SettingKeys.INTERNAL_SETTING, "\"lobby\""));
        assertTrue(stored(mApp, SettingKeys.SCREENSAVER_SETTING, "\"t7\""));

        restart(mApp);

        assertEquals("lobby", InternalSettings.get(mApp).getActivationKey());
        assertEquals("t7", ScreenSaverSettings.get(mApp).getTerminal());
    }

    @Test
    public void aViewportWithoutUrlHasTheDefaultTemplateAndLanguage() {
        ViewportSettings vset = new ViewportSettings();
        // A local source with a file and no URL set; template and language fall back to default
        // and de.
        vset.setSource(ViewportSettings.SOURCE_LOCAL);
        vset.setFile("file:///sdcard/Movies/lobby.mp4");
        assertEquals("default", vset.getTemplate());
        assertEquals("de", vset.getLanguage());
    }
}
