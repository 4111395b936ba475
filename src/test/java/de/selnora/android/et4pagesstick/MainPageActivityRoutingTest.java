/*
 * Robolectric tests of how a device reaches its first screen. They cover provisioning from
 * stage-config files in a temporary directory, the fallback from the device's MAC file to the
 * default file, the not-configured screen on a Philips TV, and MainPageActivity forwarding a
 * configured device to HostActivity. Before each test the settings singletons are bound to its
 * application, and StandInServer starts with standin.stage.dir pointing at a fresh directory.
 * tearDown clears that property and forgets the singletons.
 */
package de.selnora.android.et4pagesstick;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.selnora.android.et4pagesstick.settings.AllSettings;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.InternalSettingsTest;
import de.selnora.android.et4pagesstick.settings.LocalSettingsProvisioningHelper;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;
import de.selnora.android.et4pagesstick.util.Utils;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityRoutingTest {

    private Application mApp;
    private File mStageDir;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // the settings singletons outlive a test: bind them to this test's application
        InternalSettingsTest.restart(mApp);
        // A new directory for each test, so stage files written by one test never reach another.
        mStageDir = Files.createTempDirectory("stage").toFile();
        System.setProperty("standin.stage.dir", mStageDir.getPath());
        StandInServer.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        System.clearProperty("standin.stage.dir");
        InternalSettingsTest.forget();
    }

    /**
     * Writes a minimal stage config under the given file name; the terminal value tells afterwards
     * which file was applied.
     */
    private void stage(String name, String terminal) throws Exception {
        String json = "{\"internalSettings\": {\"showDialogAgain\": false, \"homeUrl\": \"https://pages.example/de/alpenregion/tv/start\"},"
                + " \"screenSaverSettings\": {\"terminal\": \"" + terminal + "\"}}";
        Files.write(new File(mStageDir, name).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void freshDeviceProvisionsItselfFromTheStageConfigOfItsMac() throws Exception {
        // The first MAC address in plain hex names the device's own file; both files exist, so the
        // test shows that the MAC file wins.
        String mac = Utils.getMacAddresses().get(0).getMacHexSimple();
        stage(mac + ".stage.json", "by-mac");
        stage("default.stage.json", "by-default");

        Activity shown = Start.launch(5);

        assertEquals(HostActivity.class, shown.getClass());
        assertFalse(InternalSettings.get(mApp).isShowDialogAgain());
        assertEquals("by-mac", ScreenSaverSettings.get(mApp).getTerminal());
        // The installation id is the MAC followed by "-autoconf".
        assertEquals(mac + "-autoconf", AllSettings.getInstallationId(mApp));
    }

    @Test
    public void stageConfigFallsBackToTheDefaultThenToNone() throws Exception {
        stage("default.stage.json", "by-default");
        assertTrue(LocalSettingsProvisioningHelper.tryAutoConfig(mApp));
        assertEquals("by-default", ScreenSaverSettings.get(mApp).getTerminal());

        // Set back to true so a failed attempt can be seen to leave the flag untouched; with no
        // stage file left, tryAutoConfig returns false.
        InternalSettings.get(mApp).setShowDialogAgain(true);
        new File(mStageDir, "default.stage.json").delete();
        assertFalse(LocalSettingsProvisioningHelper.tryAutoConfig(mApp));
        assertTrue(InternalSettings.get(mApp).isShowDialogAgain());
    }

    @Test
    public void unconfiguredTvOfPhilipsShowsNotConfigured() throws Exception {
        // The device reports the Philips brand, and the launch uses the leanback launcher
        // category.
        ShadowBuild.setBrand("Philips");

        Activity shown = Start.launch(Intent.CATEGORY_LEANBACK_LAUNCHER, 3);

        assertEquals(NotConfiguredActivity.class, shown.getClass());
    }

    @Test
    public void configuredDeviceGoesStraightToHostActivityWithTheInitialUrl() throws Exception {
        // showDialogAgain false marks the device as configured; the launcher intent carries an
        // initialUrl extra.
        InternalSettings.get(mApp).setShowDialogAgain(false);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(mApp, MainPageActivity.class).putExtra("initialUrl", "https://pages.example/de/alpenregion/tv/hotel");

        Activity activity = Robolectric.buildActivity(MainPageActivity.class, main).setup().get();

        // The activity MainPageActivity started must be HostActivity with the same initialUrl, and
        // MainPageActivity must be finishing itself.
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://pages.example/de/alpenregion/tv/hotel", next.getStringExtra("initialUrl"));
        assertTrue(activity.isFinishing());
    }
}
