package de.selnora.android.et4pagesstick.broadcast;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.MainPageActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

import static de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppReplacedReceiverTest {

    /** Whether the monitoring stand-in received a ping with this cause since the given time. */
    static boolean pinged(String cause, long since) {
        // listFiles gives null while the pings folder does not exist yet (no ping so far), and the
        // loop then runs over an empty array.
        File[] pings = new File(StandInServer.STATE, "monitoring/pings").listFiles();
        for (File ping : pings == null ? new File[0] : pings) {
            try {
                // The one-second slack also counts files written just before since: with since =
                // 10_500, a file modified at 9_500 or later is checked. The cause is found by a
                // plain substring match, so it must appear exactly as "cause":"x", with no spaces.
                if (ping.lastModified() >= since - 1000
                        && FileUtils.readFileToString(ping, StandardCharsets.UTF_8).contains("\"cause\":\"" + cause + "\"")) {
                    return true;
                }
            } catch (IOException e) {
                // Wrapped unchecked so the helper fits inside a BooleanSupplier passed to waitFor.
                throw new UncheckedIOException(e);
            }
        }
        return false;
    }

    @Test
    public void replacingThisPackagePingsEmptiesTheApkFolderAndStartsTheApp() throws Exception {
        StandInServer.start();
        long start = System.currentTimeMillis();
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(AppContext.getApkFolder(app), "de.selnora.android.et4pagesstick_163.apk");
        FileUtils.write(apk, "placeholder", StandardCharsets.UTF_8);

        // The negative case goes first: the APK placeholder must survive and no activity may be
        // started.
        MediaMountReceiverTest.deliver(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.google.android.webview")));
        assertTrue(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());

        MediaMountReceiverTest.deliver(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        assertEquals(0, AppContext.getApkFolder(app).list().length);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainPageActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(waitFor(() -> pinged("package-replaced", start)));
    }
}
