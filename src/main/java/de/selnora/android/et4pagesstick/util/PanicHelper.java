/*
 * Helps a rooted device recover from and report kernel panics. tryConfigureAutoRebootOnPanic makes
 * the kernel reboot shortly after a panic, and trySendPanicPing uploads the console log preserved
 * from the previous boot as a special monitoring ping. A SHA-256 of that log, stored in private
 * preferences only after the ping is confirmed, stops the same log being sent twice. Both methods
 * catch exceptions and report them through their result instead of throwing.
 */
package de.selnora.android.et4pagesstick.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;
import com.stericson.RootTools.RootTools;

import de.selnora.android.et4pagesstick.monitoring.Monitoring;
import de.selnora.android.et4pagesstick.monitoring.PingData;
import de.selnora.android.et4pagesstick.settings.PasswordCryptography;
import de.selnora.android.et4pagesstick.settings.SystemSettingsHelper;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.jdeferred.DoneCallback;

public class PanicHelper {

    private static final String LOG_TAG = "PanicHelper";

    public static enum ResultStatus {
        NotEligible,
        AlreadyConfigured,
        DidConfigure,
        Failed
    }

    public static ResultStatus tryConfigureAutoRebootOnPanic() {
        ResultStatus status;

        try {
            if (!SystemSettingsHelper.hasRootCached()) {
                status = ResultStatus.NotEligible;
            } else {
                // kernel.panic holds the seconds the kernel waits before rebooting after a panic,
                // 0 meaning never; values 1 to 10 count as already set, so 0 and 30 are both
                // rewritten to 1.
                int currentPanicValue = Integer.parseInt(FileUtils.readFileToString(new File("/proc/sys/kernel/panic")).trim());
                if (currentPanicValue >= 1 && currentPanicValue <= 10) {
                    status = ResultStatus.AlreadyConfigured;
                } else {
                    // Runs on a root shell and blocks until the command finishes; a read or parse
                    // error above yields Failed instead.
                    Command cmdChmod = new Command(0, "sysctl kernel.panic=1");
                    Shell sh = RootTools.getShell(true);
                    sh.add(cmdChmod);
                    SystemSettingsHelper.rootCommandWait(cmdChmod);
                    status = ResultStatus.DidConfigure;
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "tryConfigureAutoRebootOnPanic error", ex);
            status = ResultStatus.Failed;
        }
        return status;
    }

    public static boolean trySendPanicPing(final Context ctx) {
        boolean result = false;
        try {
            if (!SystemSettingsHelper.hasRootCached()) {
                Log.d(LOG_TAG, "trySendPanicPing no root");
            } else {
                // pstore's console-ramoops holds the console log of the previous boot; without it
                // there is nothing to send.
                final File oopsFile = new File("/sys/fs/pstore/console-ramoops");
                if (!oopsFile.exists()) {
                    Log.d(LOG_TAG, "trySendPanicPing no oops file");
                } else {
                    final File tmpFile = File.createTempFile("ramoops", "txt", ctx.getCacheDir());
                    tmpFile.deleteOnExit();
                    // Copied through RootTools to a cache temp file and read from there.
                    RootTools.copyFile(oopsFile.getAbsolutePath(), tmpFile.getAbsolutePath(), false, false);
                    final String oopsText = FileUtils.readFileToString(tmpFile);
                    tmpFile.delete();
                    final String oopsTextHash = PasswordCryptography.SHA256(oopsText);

                    final SharedPreferences prefs = ctx.getSharedPreferences("et4_pages_panic_cache", Context.MODE_PRIVATE);
                    String prevPanic = prefs.getString("previously_sent_panic", "NOT_SET");

                    // Equal hashes mean this exact log was already confirmed, so an unchanged log
                    // is skipped on later calls.
                    if(prevPanic.equals(oopsTextHash)) {
                        Log.d(LOG_TAG, "trySendPanicPing did send this oops previously");
                    } else {
                        Log.d(LOG_TAG, "trySendPanicPing sending " + oopsTextHash);
                        Monitoring.getInstance().pingSpecial(ctx, new Monitoring.PingDataProvider() {
                            @Override
                            public void enrich(PingData data) {
                                data.setCause("panic");
                                data.setError(new HashMap<>());
                                data.getError().put("type", "panic");
                                data.getError().put("stacktrace", oopsText);
                            }
                        })
                        .done(new DoneCallback<Monitoring.PingResultStatus>() {
                            @Override
                            public void onDone(Monitoring.PingResultStatus pingResultStatus) {
                                Log.d(LOG_TAG, "trySendPanicPing confirmed ping received");
                                // The hash is stored only on confirmation, so a failed or lost
                                // ping leaves the old value and the log is sent again on the next
                                // call.
                                prefs.edit().putString("previously_sent_panic", oopsTextHash).apply();
                                Log.d(LOG_TAG, "trySendPanicPing confirmed ping received/stored");
                            }
                        });
                        // true means the ping was started, not that it arrived, since the done
                        // callback runs later.
                        result = true;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "trySendPanicPing error", ex);
        }
        return result;
    }



}
