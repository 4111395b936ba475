/*
 * Robolectric tests of AllSettings, the JSON form of the internal and screensaver settings plus
 * Wi-Fi networks, and of SettingsHelper's stage-config import from a URL. setUp restarts the
 * settings singletons from storage through InternalSettingsTest.restart and seeds a known
 * activation key, location, password and terminal. The tests then export these values, overwrite
 * them or import over them. tearDown waits for background saves before dropping the singletons, so
 * the next test starts fresh.
 */
package de.selnora.android.et4pagesstick.settings;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.jdeferred.Promise;

import de.selnora.android.et4pagesstick.geocoder.Location;
import de.selnora.android.et4pagesstick.util.CustomAsyncTaskPool;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllSettingsTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Drops any leftover singletons and initialises the settings as at process start, before
        // the seeding below.
        InternalSettingsTest.restart(mApp);
        InternalSettings iset = InternalSettings.get(mApp);
        iset.setActivationKey("lobby");
        iset.setLocation(new Location("Bahnhof", 47.05, 8.31));
        PasswordSettings pw = new PasswordSettings();
        pw.setHash("h-old");
        iset.setPassword(pw);
        ScreenSaverSettings.get(mApp).setTerminal("t7");
    }

    @After
    public void tearDown() throws InterruptedException {
        InternalSettingsTest.forget();
    }

    @Test
    public void exportedSettingsImportBack() {
        // The export is taken before every seeded value is changed, so the import below can only
        // pass by restoring each of them from the JSON.
        String json = AllSettings.fromCurrent(mApp).toJson();
        InternalSettings.get(mApp).setActivationKey("other");
        InternalSettings.get(mApp).setLocation(null);
        InternalSettings.get(mApp).setPassword(null);
        ScreenSaverSettings.get(mApp).setTerminal("other");

        AllSettings.fromJson(json).saveToCurrent(mApp);

        assertEquals("lobby", InternalSettings.get(mApp).getActivationKey());
        assertEquals("Bahnhof", InternalSettings.get(mApp).getLocation().getName());
        assertEquals("h-old", InternalSettings.get(mApp).getPassword().getHash());
        assertEquals("t7", ScreenSaverSettings.get(mApp).getTerminal());
    }

    @Test
    public void importKeepsWhatIsUntouchedAndAddsTheWifis() {
        String id = AllSettings.getInstallationId(mApp);
        // The imported location, password hash and terminal are ignored in favour of the seeded
        // ones, while homeUrl, the viewport and the timeout are taken; the installation id stays
        // the same.
        AllSettings.fromJson("{\"internalSettings\": {\"homeUrl\": \"https://pages.example/en/seenland/tv/start\","
                + " \"location\": {\"name\": \"untouched\"},"
                + " \"password\": {\"hash\": \"5e370017e8fa633e0ca1cfefbe1e27358595cb86d78096c5b892f55b1f4c2b66\"},"
                + " \"viewports\": {\"1\": {\"mode\": \"slideshow\"}}},"
                + " \"screenSaverSettings\": {\"terminal\": \"untouched\", \"timeout\": 3},"
                + " \"wifis\": [{\"ssid\": \"Lobby\", \"password\": \"geheim123\"}, {\"ssid\": \"Gast\"}]}").saveToCurrent(mApp);

        InternalSettings iset = InternalSettings.get(mApp);
        assertEquals("https://pages.example/en/seenland/tv/start", iset.getHomeUrl());
        assertEquals("slideshow", iset.getViewport("1").getMode());
        assertEquals("Bahnhof", iset.getLocation().getName());
        assertEquals("h-old", iset.getPassword().getHash());
        assertEquals("t7", ScreenSaverSettings.get(mApp).getTerminal());
        assertEquals(3, ScreenSaverSettings.get(mApp).getTimeout());
        assertEquals(id, AllSettings.getInstallationId(mApp));

        Map<String, WifiConfiguration> nets = new HashMap<>();
        // WifiConfiguration keeps SSIDs and pre-shared keys wrapped in double quotes, hence the
        // quoted keys and values in these lookups.
        for (WifiConfiguration wc : ((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            nets.put(wc.SSID, wc);
        }
        assertEquals("\"geheim123\"", nets.get("\"Lobby\"").preSharedKey);
        // A network with a password is set up for WPA-PSK, and one without a password for no key
        // management, an open network.
        assertTrue(nets.get("\"Lobby\"").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(nets.get("\"Gast\"").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        // a real password and a null location do replace the current ones
        AllSettings.fromJson("{\"internalSettings\": {\"password\": {\"hash\": \"h-new\"}}, \"screenSaverSettings\": {}}").saveToCurrent(mApp);
        assertEquals("h-new", InternalSettings.get(mApp).getPassword().getHash());
        assertNull(InternalSettings.get(mApp).getLocation());
        // A screensaver object without a terminal leaves the terminal empty rather than keeping
        // t7.
        assertEquals("", ScreenSaverSettings.get(mApp).getTerminal());
    }

    @Test
    public void installationIdIsMadeOnceAndKept() {
        String id = AllSettings.getInstallationId(mApp);
        // restart drops the singletons, so the same id must come back from storage.
        InternalSettingsTest.restart(mApp);
        assertEquals(id, AllSettings.getInstallationId(mApp));
        // 36 characters is the length of a UUID's hyphenated text form.
        assertEquals(36, id.length());
    }

    @Test
    public void aStageConfigFromAUrlIsAppliedOnlyWhenItArrivesAlsoAfterItsStepIsGone() throws Exception {
        StandInServer.start();
        // no such host, an error status with a JSON body, a page without settings
        for (String url : new String[]{"https://nohost.example/a.stage.json",
                "https://westeurope.api.cognitive.microsoft.com/a.stage.json", "https://static.example/tutorial/welcome.png"}) {
            // The async call with a null fragment runs as well, so the checks after the loop also
            // cover that it applies nothing from a failing URL.
            SettingsHelper.setConfigFromStageJsonAsync(mApp, new URL(url), null);
            Promise<Void, Exception, Void> done = SettingsHelper.setConfigFromStageJsonDeferred(mApp, new URL(url));
            // settle runs the main looper until the promise leaves the pending state; each URL
            // must end rejected.
            assertTrue(url, settle(() -> !done.isPending()));
            assertTrue(url, done.isRejected());
        }
        // No activity start and the seeded key still in place show that no failing URL applied
        // anything.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertEquals("lobby", InternalSettings.get(mApp).getActivationKey());

        // the wizard step that asked for it was left before it arrived
        SettingsHelper.setConfigFromStageJsonAsync(mApp, new URL("https://localstageconfig.example/stage-config/example.stage.json"), new Fragment());
        assertTrue(settle(() -> shadowOf(mApp).peekNextStartedActivity() != null));
        assertEquals("demo", InternalSettings.get(mApp).getActivationKey());
    }

    /** Runs the main looper until the app's background tasks are done and the condition holds, at most 10 s. */
    private static boolean settle(BooleanSupplier condition) throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) CustomAsyncTaskPool.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 200; i++) {
            // Idleness is sampled before the looper runs, so work that a finished task posted to
            // the main thread runs in this pass before the condition is checked.
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            shadowOf(Looper.getMainLooper()).idle();
            if (idle && condition.getAsBoolean()) {
                return true;
            }
            // 200 rounds of 50 ms make the 10 s limit; false means the condition never held.
            Thread.sleep(50);
        }
        return false;
    }
}
