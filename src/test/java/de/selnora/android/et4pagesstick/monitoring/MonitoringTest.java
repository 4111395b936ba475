/*
 * Robolectric tests of the monitoring pings. Each test starts the host screen through HostScreen,
 * waits with HostScreen.await and moves simulated time with HostScreen.idle. It then reads back
 * the JSON files written under target/standin/monitoring/<kind>, named by the installation id from
 * AllSettings. received and count select those files by id prefix. A class-wide default
 * uncaught-exception handler records throwables in CRASHES, and resetSingletons clears it and the
 * statically cached monitoring and helper state before each test.
 */
package de.selnora.android.et4pagesstick.monitoring;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import com.stericson.RootShell.execution.Shell;

import de.selnora.android.et4pagesstick.HostActivity;
import de.selnora.android.et4pagesstick.HostScreen;
import de.selnora.android.et4pagesstick.MainPageActivity;
import de.selnora.android.et4pagesstick.settings.AllSettings;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.util.MarvelOmcHelper;
import de.selnora.android.et4pagesstick.util.TeamViewerHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    /** The handler that the app's crash handler hands on to (a device's kills the process). */
    private static final List<Throwable> CRASHES = new ArrayList<>();
    /**
     * The runner's previous default handler, put back after the class so later test classes don't
     * record into CRASHES.
     */
    private static Thread.UncaughtExceptionHandler sOldHandler;

    @BeforeClass
    public static void setPlatformCrashHandler() {
        sOldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before any test starts the app, so it is the end of the chain for a crash the
        // app hands on; the crash test expects exactly one entry here.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> CRASHES.add(ex));
    }

    @AfterClass
    public static void restoreCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(sOldHandler);
    }

    @Before
    public void resetSingletons() {
        CRASHES.clear();
        // the monitoring singleton and the cached device ids outlive a test's application
        for (String field : new String[]{"_context", "_handler", "_mainHandler"}) {
            // Without this the singleton would keep the previous test's Application and handlers,
            // since Robolectric makes a new Application for each test.
            ReflectionHelpers.setField(Monitoring.getInstance(), field, null);
        }
        ReflectionHelpers.setStaticField(TeamViewerHelper.class, "cachedId", null);
        // Both helpers must re-read the preference files the current test writes instead of an id
        // cached by an earlier test.
        ReflectionHelpers.setStaticField(MarvelOmcHelper.class, "cachedId", "UNSET");
    }

    /** The JSON bodies that the monitoring stand-in kept for the installation under kind ("pings", "configs"), oldest first. */
    static List<JSONObject> received(String id, String kind) throws Exception {
        // Matching the id plus a hyphen keeps out files of an id that merely starts with this one;
        // listFiles gives null for a missing folder, which yields an empty list.
        File[] files = new File("target/standin/monitoring/" + kind).listFiles((dir, name) -> name.startsWith(id + "-"));
        List<JSONObject> ret = new ArrayList<>();
        if (files != null) {
            // named <id>-<time>-<n>.json, n counting up in the server's run
            Arrays.sort(files, Comparator.comparingInt(f -> Integer.parseInt(f.getName().replaceAll(".*-(\\d+)\\.json$", "$1"))));
            for (File file : files) {
                ret.add(new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8)));
            }
        }
        return ret;
    }

    @Test
    public void hostPingsAtStartWithDeviceDetailsStoresItsConfigAndPingsEveryFiveMinutesOrDailyWhenOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // TeamViewer and Marvel OMC installed: their preferences lie beside the app's data folder
        File apps = app.getFilesDir().getCanonicalFile().getParentFile().getParentFile();
        FileUtils.writeStringToFile(new File(apps, "com.teamviewer.host.market/shared_prefs/com.teamviewer.host.market_preferences.xml"),
                "<map>\n<int name=\"ClientID\" value=\"123456789\" />\n</map>", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(apps, "com.marvel1.marvelomc/shared_prefs/marvelomc.xml"),
                "<map>\n<string name=\"ternimal.nubmer\">T-17</string>\n</map>", StandardCharsets.UTF_8);

        HostActivity host = HostScreen.start(", \"monitoring\": true, \"label\": \"Eingang\"", "").get();
        String id = AllSettings.getInstallationId(app);
        // The start ping and the config upload arrive in the background, so the test waits for one
        // file of each.
        assertTrue(HostScreen.await(() -> count(id, "pings") == 1 && count(id, "configs") == 1));
        JSONObject ping = received(id, "pings").get(0);
        assertEquals("start", ping.getString("cause"));
        assertEquals("portal", ping.getString("activationCode"));
        assertEquals("lobby", ping.getString("terminal"));
        assertEquals("Eingang", ping.getString("label"));
        assertEquals(162, ping.getInt("version"));
        assertEquals("2024-04-22T09:00:28Z", ping.getString("buildDate"));
        JSONObject misc = ping.getJSONObject("system").getJSONObject("misc");
        assertEquals("123456789", misc.getString("teamviewer_id"));
        assertEquals("T-17", misc.getString("marvelomc_terminalid"));
        assertEquals(0, misc.getInt("counter_keyevents"));
        assertEquals("portal", received(id, "configs").get(0).getJSONObject("internalSettings").getString("activationKey"));

        // the kernel reboots on a panic: a value outside 1..10 is set through the root shell
        int panic = Integer.parseInt(FileUtils.readFileToString(new File("/proc/sys/kernel/panic"), StandardCharsets.UTF_8).trim());
        assertEquals(panic < 1 || panic > 10, Shell.getExecutedCommands().contains("sysctl kernel.panic=1"));

        // a key press is counted; monitoring switched off takes effect after the next 5-minute ping
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        InternalSettings.get(app).setMonitoring(false);
        // 300 000 ms of simulated time fires the interval ping, which must carry the one key press
        // counted above.
        HostScreen.idle(5 * 60_000);
        assertTrue(HostScreen.await(() -> count(id, "pings") == 2));
        ping = received(id, "pings").get(1);
        assertEquals("interval", ping.getString("cause"));
        assertEquals(1, ping.getJSONObject("system").getJSONObject("misc").getInt("counter_keyevents"));
        // 23 h is short of a day, so the count must stay at 2; the real second and idle(0) give a
        // ping sent too early time to land before that check.
        HostScreen.idle(23 * 3600_000);
        Thread.sleep(1000);
        HostScreen.idle(0);
        assertEquals(2, count(id, "pings"));
        // One more hour makes 24 h since the last ping, which brings the daily ping.
        HostScreen.idle(3600_000);
        assertTrue(HostScreen.await(() -> count(id, "pings") == 3));
        // The config goes out only once in this test, not again with the later pings.
        assertEquals(1, count(id, "configs"));
    }

    @Test
    public void pingAnswerAppliesAPushedConfigOnlyWhenAllowedAndRebootsOnOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostScreen.start(", \"allowSettingsUpdate\": false", "");
        String id = AllSettings.getInstallationId(app);
        assertTrue(HostScreen.await(() -> count(id, "pings") == 1));
        String pushConfig = "{\"pushConfig\": \"https://localstageconfig.example/stage-config/example.stage.json\"}";

        orderOnReconnect(app, id, pushConfig);
        // An ignored order leaves nothing to await, so a real second plus a looper idle give a
        // wrongly applied config time to act before the key is checked.
        Thread.sleep(1000);
        HostScreen.idle(0);
        assertEquals("portal", InternalSettings.get(app).getActivationKey());

        InternalSettings.get(app).setAllowSettingsUpdate(true);
        orderOnReconnect(app, id, pushConfig);
        assertTrue(HostScreen.await(() -> "demo".equals(InternalSettings.get(app).getActivationKey())));
        assertEquals(MainPageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Shell's recorded commands may already hold reboots, so the test expects exactly one more
        // than this count.
        long reboots = Shell.getExecutedCommands().stream().filter("reboot"::equals).count();
        orderOnReconnect(app, id, "{\"pushReboot\": \"reboot\"}");
        assertTrue(HostScreen.await(() -> Shell.getExecutedCommands().stream().filter("reboot"::equals).count() == reboots + 1));
    }

    /** Queues the order at the monitoring stand-in and reconnects, which pings; returns once the order was sent. */
    private static void orderOnReconnect(Application app, String id, String order) throws Exception {
        File file = new File("target/standin/monitoring/orders/" + id + ".json");
        FileUtils.writeStringToFile(file, order, StandardCharsets.UTF_8);
        // EXTRA_NO_CONNECTIVITY false reports the network as up, the reconnect that triggers the
        // ping.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        assertTrue(HostScreen.await(() -> !file.exists()));
    }

    @Test
    public void anUncaughtCrashIsPingedAndHandedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String id = AllSettings.getInstallationId(app);
        HostScreen.start("", "");
        assertTrue(HostScreen.await(() -> count(id, "pings") == 1));
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("Speicher voll");
        });
        worker.start();
        // join returns only after the dying thread has run the uncaught handlers, so CRASHES is
        // filled by then; the crash ping still goes out in the background, hence the await.
        worker.join();
        assertTrue(HostScreen.await(() -> count(id, "pings") == 2));
        JSONObject ping = received(id, "pings").get(1);
        assertEquals("crash", ping.getString("cause"));
        assertEquals("Speicher voll", ping.getJSONObject("error").getString("message"));
        // The first line of a stack trace is the throwable's toString: class name, colon, message.
        assertTrue(ping.getJSONObject("error").getString("stacktrace").startsWith("java.lang.IllegalStateException: Speicher voll"));
        assertEquals(1, CRASHES.size());
    }

    static int count(String id, String kind) {
        String[] names = new File("target/standin/monitoring/" + kind).list((dir, name) -> name.startsWith(id + "-"));
        return names == null ? 0 : names.length;
    }
}
