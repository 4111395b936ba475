/*
 * Tests the daily screen-time alarms and holds helpers that the other receiver tests import.
 * configure writes the settings JSON. start launches through Start.launch and keeps the host for
 * release. alarm and fire find and trigger a scheduled alarm. waitFor runs the main looper, and
 * inHours and hhmm build times. The test checks that sleep clears FLAG_KEEP_SCREEN_ON and that
 * wake-up sets it again, takes a wake lock and resets the tutorial flag. Each firing must arm its
 * alarm 24 h later.
 */
package de.selnora.android.et4pagesstick.broadcast;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import de.selnora.android.et4pagesstick.HostActivity;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.Start;
import de.selnora.android.et4pagesstick.fragment.TutorialFragment;
import de.selnora.android.et4pagesstick.settings.AllSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoSleepBroadCastReceiverTest {

    static final String ACTION_SLEEP = "de.selnora.android.et4pagesstick.MainActivity.ACTION_SLEEP";
    static final String ACTION_WAKE_UP = "de.selnora.android.et4pagesstick.MainActivity.ACTION_WAKE_UP";

    /**
     * The host from the last start(), kept so that release can take it off BroadCastObserver.
     */
    static HostActivity sHost;

    public static HostActivity launch(String internalSettings) throws Exception {
        // An empty string leaves the screensaverSettings object empty.
        return launch(internalSettings, "");
    }

    public static HostActivity launch(String internalSettings, String screenSaverSettings) throws Exception {
        configure(internalSettings, screenSaverSettings);
        return start();
    }

    /** Configures the device with the given extra internal and screensaver settings. */
    public static void configure(String internalSettings, String screenSaverSettings) {
        // internalSettings is appended after homeUrl inside the object, so it must begin with a
        // comma, e.g. ", \"useScreenTime\": true". screenSaverSettings goes inside its braces
        // without one.
        AllSettings.fromJson("{\"internalSettings\": {\"showDialogAgain\": false, \"activateKioskMode\": false, \"layout\": \"default\","
                + " \"homeUrl\": \"https://pages.example/de/alpenregion/tv/start\"" + internalSettings + "},"
                + " \"screenSaverSettings\": {" + screenSaverSettings + "}}").saveToCurrent(RuntimeEnvironment.getApplication());
    }

    /** Starts the app from the launcher; returns the HostActivity shown. */
    public static HostActivity start() throws Exception {
        // This runs one second of app time. The cast assumes the launcher chain has reached
        // HostActivity by then.
        sHost = (HostActivity) Start.launch(1);
        return sHost;
    }

    @After
    public void tearDown() {
        release();
    }

    /** Takes the started HostActivity off the observers, which outlive the test. */
    public static void release() {
        if (sHost != null) {
            // The removal stops later tests' broadcasts from reaching this test's activity.
            BroadCastObserver.get().removeObserver(sHost);
            sHost = null;
        }
    }

    /** The pending alarm with the given action, or null. */
    static ScheduledAlarm alarm(Application app, String action) {
        // Matches on the action of the pending intent's saved intent and returns the first match.
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm as the system does: takes it off AlarmManager and sends its pending intent. */
    static void fire(Application app, String action) throws Exception {
        ScheduledAlarm alarm = alarm(app, action);
        // Cancelling first leaves the alarm that the receiver sets as the only one with that
        // action, so a later alarm() call finds the new alarm and not the fired one.
        app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        alarm.operation.send();
        // Runs work that the receiver posted to the main looper before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper as Start.launch does until the condition holds, at most 30 s; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each step. Each step sleeps 100 ms of real time so
        // background threads progress, and idles the looper by 100 ms. That gives at most 300
        // steps, or 30 s.
        for (int step = 0; step < 300 && !condition.getAsBoolean(); step++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked once more after the loop, so a condition that became true in the last step still
        // counts.
        return condition.getAsBoolean();
    }

    /** Now plus the given hours and days, on the full minute. */
    static long inHours(int hours, int days) {
        // Example: at 14:20:45.123 with hours 1 and days 0, the result is 15:20:00.123.
        // Milliseconds stay, which is why callers compare with a 1000 ms tolerance.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, hours);
        cal.add(Calendar.DAY_OF_MONTH, days);
        cal.set(Calendar.SECOND, 0);
        return cal.getTimeInMillis();
    }

    /** The WebView of the host's web viewport. */
    public static WebView webView(HostActivity host) {
        return host.getSupportFragmentManager().findFragmentByTag("tag_web_frag").getView().findViewById(R.id.web_view);
    }

    static String hhmm(long time) {
        // %tR formats the millisecond value as 24-hour HH:MM, e.g. "15:20".
        return String.format("%tR", time);
    }

    private static boolean keepsScreenOn(HostActivity host) {
        return (host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void sleepLetsTheScreenGoOffAndWakeUpTurnsItOnEachDay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Calendar off = Calendar.getInstance();
        off.add(Calendar.HOUR_OF_DAY, 1);
        Calendar on = Calendar.getInstance();
        // Both keep the current minute and seconds; an hour past 23 wraps to the next day's 0.
        on.add(Calendar.HOUR_OF_DAY, 2);
        HostActivity host = launch(String.format(", \"useScreenTime\": true, \"timeScreenOffHour\": %d, \"timeScreenOffMinute\": %d,"
                + " \"timeScreenOnHour\": %d, \"timeScreenOnMinute\": %d", off.get(Calendar.HOUR_OF_DAY), off.get(Calendar.MINUTE),
                on.get(Calendar.HOUR_OF_DAY), on.get(Calendar.MINUTE)));
        assertTrue(keepsScreenOn(host));
        // as the screen-time step does when it is left
        GoSleepBroadCastReceiver.scheduleNextGoingSleep(app, true);
        WakeUpBroadCastReceiver.scheduleNextWakeUp(app, true);
        long sleep = alarm(app, ACTION_SLEEP).triggerAtTime;
        long wake = alarm(app, ACTION_WAKE_UP).triggerAtTime;
        // Compared as HH:MM, because the Calendars keep seconds and a date that the alarms need
        // not share.
        assertEquals(hhmm(off.getTimeInMillis()), hhmm(sleep));
        assertEquals(hhmm(on.getTimeInMillis()), hhmm(wake));

        fire(app, ACTION_SLEEP);
        assertFalse(keepsScreenOn(host));
        // The fired alarm was cancelled, so this is the one the receiver set, one day after the
        // first.
        assertEquals(sleep + 24 * 3600 * 1000, alarm(app, ACTION_SLEEP).triggerAtTime, 1000);

        // Set to true so the test can see that wake-up resets it.
        TutorialFragment.didShowTutorialInSession = true;
        // Clears older wake locks so that getLatestWakeLock can only return one taken by this
        // wake-up.
        ShadowPowerManager.clearWakeLocks();
        fire(app, ACTION_WAKE_UP);
        assertTrue(keepsScreenOn(host));
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        assertFalse(TutorialFragment.didShowTutorialInSession);
        assertEquals(wake + 24 * 3600 * 1000, alarm(app, ACTION_WAKE_UP).triggerAtTime, 1000);
    }
}
