/*
 * Tests the auto-reboot alarm. Among several configured times, the alarm goes to the nearest
 * future one in HH:MM form. Firing it runs "reboot" through the root shell and arms the alarm
 * again. A time already past today is set for tomorrow, and a list with no valid time leaves no
 * alarm. The helpers come from GoSleepBroadCastReceiverTest, whose release in tearDown takes the
 * started host off the broadcast observers.
 */
package de.selnora.android.et4pagesstick.broadcast;

import android.app.Application;

import com.stericson.RootShell.execution.Shell;

import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.SystemSettingsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import static de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest.alarm;
import static de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest.fire;
import static de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest.hhmm;
import static de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest.inHours;
import static de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest.launch;
import static de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AutoRebootBroadCastReceiverTest {

    static final String ACTION_AUTO_REBOOT = "de.selnora.android.et4pagesstick.MainActivity.ACTION_AUTO_REBOOT";

    @After
    public void tearDown() {
        GoSleepBroadCastReceiverTest.release();
    }

    @Test
    public void rebootsThroughRootAtTheNearestTimeAndSetsTheNextOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the static flag so that root is determined again in this test.
        ReflectionHelpers.setStaticField(SystemSettingsHelper.class, "_hasRootDetermined", false);
        long soon = inHours(1, 0);
        // The list is not in time order (2 h, 1 h, then the next full minute as HH:MM:SS). The
        // assertion expects soon, so the HH:MM:SS entry must not be taken as a time even though it
        // is nearest.
        launch(", \"autoRebootTimes\": [\"" + hhmm(inHours(2, 0)) + "\", \"" + hhmm(soon) + "\", \"" + String.format("%tT", inHours(0, 0) + 60000) + "\"]");
        assertEquals(soon, alarm(app, ACTION_AUTO_REBOOT).triggerAtTime, 1000);

        // The shell's command record may already hold reboots, so waiting for the count to grow
        // detects only the reboot this fire causes.
        int reboots = Collections.frequency(Shell.getExecutedCommands(), "reboot");
        fire(app, ACTION_AUTO_REBOOT);
        assertTrue(waitFor(() -> Collections.frequency(Shell.getExecutedCommands(), "reboot") > reboots));
        // Wall time has not reached soon, so the nearest future time after the fire is still soon.
        assertEquals(soon, alarm(app, ACTION_AUTO_REBOOT).triggerAtTime, 1000);
    }

    @Test
    public void aTimeAlreadyPastIsTakenTomorrowAndNoValidTimeSetsNoAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        InternalSettings settings = InternalSettings.get(app);
        settings.setAutoRebootTimes(Arrays.asList(hhmm(inHours(-1, 0)), "9:30"));
        AutoRebootBroadCastReceiver.schedule(app);
        // Example: at 14:20:45 the entry "13:20" has passed, so the alarm is tomorrow at 13:20:00,
        // which is inHours(-1, 1). The 1 s tolerance covers the milliseconds that inHours keeps.
        assertEquals(inHours(-1, 1), alarm(app, ACTION_AUTO_REBOOT).triggerAtTime, 1000);

        settings.setAutoRebootTimes(Collections.singletonList("9:30"));
        AutoRebootBroadCastReceiver.schedule(app);
        // A one-digit hour such as "9:30" counts as no valid time. The earlier alarm must also be
        // gone after this second schedule.
        assertNull(alarm(app, ACTION_AUTO_REBOOT));
    }
}
