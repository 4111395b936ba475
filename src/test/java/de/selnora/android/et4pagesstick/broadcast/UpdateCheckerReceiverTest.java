package de.selnora.android.et4pagesstick.broadcast;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.stericson.RootShell.execution.Shell;
import com.stericson.RootTools.RootTools;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.HostActivity;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.SystemSettingsHelper;
import de.selnora.android.et4pagesstick.update.UpdateChecker;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest.alarm;
import static de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest.launch;
import static de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiverTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerReceiverTest {

    private static final String CHECK = UpdateCheckerReceiver.ACTION_CHECK_UPDATE;

    @After
    public void tearDown() {
        System.clearProperty("standin.update.dir");
        System.clearProperty(RootTools.PROPERTY_DENIED);
        GoSleepBroadCastReceiverTest.release();
    }

    /**
     * Returns 23:59:59 of the next day in the default zone. The milliseconds of the current time
     * are kept, which is why callers allow 1000 ms of difference. Example: now is day 5 at
     * 10:15:30.400, the result is day 6 at 23:59:59.400.
     */
    private static long lateTomorrow() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }

    private static boolean installed(File apk) {
        return Shell.getExecutedCommands().contains("pm install -r " + apk.getAbsolutePath());
    }

    @Test
    public void newerApkIsOfferedWithoutRootAndInstalledWithRootWhenTheNextCheckFires() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Empties the APK folder, so the count of zero checked after launch shows that launch
        // downloads nothing.
        FileUtils.deleteQuietly(AppContext.getApkFolder(app));
        HostActivity host = launch("");
        // Launching schedules the first check for late tomorrow.
        assertTrue(waitFor(() -> alarm(app, CHECK) != null));
        assertEquals(lateTomorrow(), alarm(app, CHECK).triggerAtTime, 1000);
        assertEquals(0, AppContext.getApkFolder(app).list().length);

        System.setProperty("standin.update.dir", new File(StandInServer.DATA, "update-newer").getPath());
        // Root is denied, so the newer APK can only be offered, not installed.
        System.setProperty(RootTools.PROPERTY_DENIED, "true");
        GoSleepBroadCastReceiverTest.fire(app, CHECK);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        // Downloads are named after the package and the versionCode.
        File apk = new File(AppContext.getApkFolder(app), "de.selnora.android.et4pagesstick_163.apk");
        assertTrue(FileUtils.readFileToString(apk, StandardCharsets.UTF_8).contains("versionCode 163"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.update_message_available), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button postpones the update. The next check is set 4 hours from now (5 s
        // tolerance), and the host keeps running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(System.currentTimeMillis() + 4 * 3600 * 1000, alarm(app, CHECK).triggerAtTime, 5000);
        assertFalse(host.isFinishing());

        // With root allowed again, firing the check installs the APK silently, finishes the host,
        // shows a toast and sets the next check for late tomorrow.
        System.clearProperty(RootTools.PROPERTY_DENIED);
        GoSleepBroadCastReceiverTest.fire(app, CHECK);
        assertTrue(waitFor(() -> installed(apk)));
        assertTrue(host.isFinishing());
        assertEquals(app.getString(R.string.update_toast_root_update_started), ShadowToast.getTextOfLatestToast());
        assertEquals(lateTomorrow(), alarm(app, CHECK).triggerAtTime, 1000);
    }

    @Test
    public void nextCheckIsIn15MinutesAfterAnIoErrorElseLateTheNextDay() {
        Application app = RuntimeEnvironment.getApplication();
        // An IOException schedules a retry in 15 minutes. A JSONException is not an I/O error, so
        // it moves the next check to late tomorrow.
        new UpdateCheckerReceiver().onUpdateCheckFinish(null, new IOException("offline"), app);
        assertEquals(System.currentTimeMillis() + 15 * 60 * 1000, alarm(app, CHECK).triggerAtTime, 5000);
        new UpdateCheckerReceiver().onUpdateCheckFinish(null, new JSONException("no list"), app);
        assertEquals(lateTomorrow(), alarm(app, CHECK).triggerAtTime, 1000);
    }

    @Test
    public void newerWebViewOfTheListIsInstalledOnAnEligibleBox() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer.start();
        // Build.DISPLAY is static, so the original value is kept and restored in finally.
        String display = Build.DISPLAY;
        // The display string, the ABI and a forced new root lookup (_hasRootDetermined reset) make
        // the box eligible for the WebView list entry.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "rk3288-userdebug 7.1.2");
        ShadowBuild.setSupportedAbis(new String[]{"armeabi-v7a"});
        ReflectionHelpers.setStaticField(SystemSettingsHelper.class, "_hasRootDetermined", false);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionCode = 300000000;
        ShadowWebView.setCurrentWebViewPackage(webView);
        try {
            // Sent as a real broadcast, so the check runs through the registered receiver rather
            // than a direct call.
            app.sendBroadcast(new Intent(CHECK));
            assertTrue(waitFor(() -> installed(new File(AppContext.getApkFolder(app), "com.google.android.webview_400000000.apk"))));

            // a build that the list keeps to older Android versions is not taken
            assertNull(check(app, "[{\"versionCode\": 500000000, \"packageName\": \"com.google.android.webview\", \"maxApi\": 34,"
                    + " \"link\": \"https://update.example/et4pagesstick/com.google.android.webview_500000000.apk\"},"
                    + " {\"versionCode\": 162, \"packageName\": \"de.selnora.android.et4pagesstick\"}]"));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        }
    }

    @Test
    public void anApkLinkThatAnswersWithAnErrorGivesNoApk() throws Exception {
        StandInServer.start();
        // The list offers version 163 of the app itself, but its link answers with an error, so
        // the check returns no file.
        assertNull(check(RuntimeEnvironment.getApplication(), "[{\"versionCode\": 163, \"packageName\": \"de.selnora.android.et4pagesstick\","
                + " \"link\": \"https://update.example/et4pagesstick/gone_163.apk\"}]"));
    }

    /** Runs one update check against the given version list (beside it a placeholder WebView 500000000); returns the APK downloaded. */
    private static File check(Application app, String versions) throws Exception {
        // The version list sits in a subfolder "et4pagesstick" and the property points at its
        // parent, so the server finds versions.json under that folder name.
        File dir = new File(Files.createTempDirectory("update").toFile(), "et4pagesstick");
        FileUtils.write(new File(dir, "versions.json"), versions, StandardCharsets.UTF_8);
        FileUtils.write(new File(dir, "com.google.android.webview_500000000.apk"), "placeholder", StandardCharsets.UTF_8);
        System.setProperty("standin.update.dir", dir.getParent());
        // Runs the check on its own executor and waits at most 30 s. The task's result is the
        // downloaded APK, or null.
        return new UpdateChecker(new UpdateCheckerReceiver(), app).executeOnExecutor(UpdateChecker.EXECUTOR_FOR_UPDATE_CHECKER).get(30, TimeUnit.SECONDS);
    }
}
