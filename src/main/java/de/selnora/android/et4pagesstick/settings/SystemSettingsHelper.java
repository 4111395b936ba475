/*
 * Runs privileged shell commands through RootTools: root detection, reboot, and reading, setting
 * or resetting the display density via the wm density command. runCommandGetOutput is the shared
 * path. It queues a Command on the root shell, collects each output line and settles a Deferred
 * when the command completes or is terminated. The density methods chain on it and translate the
 * result. The root status can be cached for the process in two static fields.
 */
package de.selnora.android.et4pagesstick.settings;

import android.util.Log;

import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;
import com.stericson.RootTools.RootTools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.impl.DeferredObject;

public class SystemSettingsHelper
{
    private final static String LOG_TAG = "SystemSettingsHelper";

    /**
     * hasRootCached fills these once and nothing resets them, so a later change in root access is
     * not seen through the cached path.
     */
    private static boolean _hasRootDetermined = false;
    private static boolean _hasRoot = false;

    /**
     * exitcode is -42 when the command was terminated rather than completed, and terminatedReason
     * is set only in that case; otherwise it stays null.
     */
    private static final class CommandResult
    {
        public int exitcode;
        public List<String> lines;
        public String terminatedReason;
    }

    public static boolean hasRoot()
    {
        // Both checks run on every call; hasRootCached avoids repeating them.
        return RootTools.isRootAvailable() && RootTools.isAccessGiven();
    }

    public static boolean hasRootCached()
    {
        if (!_hasRootDetermined) {
            _hasRoot = hasRoot();
            _hasRootDetermined = true;
        }
        return _hasRoot;
    }

    public static void reboot()
    {
        // Any exception while getting the shell or queuing the command is caught and dropped, so
        // the caller gets neither a result nor an error.
        try {
            Command command = new Command(0, "reboot");

            Shell shell = RootTools.getShell(true);
            shell.add(command);
        } catch (Exception e) {
        }
    }

    /**
     * The Deferred is rejected only when the shell cannot be obtained or the command cannot be
     * added. A terminated command still resolves, with exitcode -42, so callers have to check
     * exitcode themselves.
     */
    private static Deferred<CommandResult, Exception, Void> runCommandGetOutput(String commandString)
    {
        final DeferredObject<CommandResult, Exception, Void> def = new DeferredObject<>();
        final CommandResult res = new CommandResult();
        res.lines = new ArrayList<>();

        Command command = new Command(0, commandString)
            {
                @Override
                public void commandOutput(int id, String line)
                {
                    Log.d(LOG_TAG, "commandOutput " + id + " " + line);
                    super.commandOutput(id, line);
                    res.lines.add(line);
                }

                @Override
                public void commandTerminated(int id, String reason)
                {
                    Log.d(LOG_TAG, "commandTerminated " + id + " " + reason);
                    super.commandTerminated(id, reason);
                    res.exitcode = -42;
                    res.terminatedReason = reason;
                    def.resolve(res);
                }

                @Override
                public void commandCompleted(int id, int exitcode)
                {
                    Log.d(LOG_TAG, "commandCompleted " + id + " " + exitcode);
                    super.commandCompleted(id, exitcode);
                    res.exitcode = exitcode;
                    def.resolve(res);
                }
            };
        try {
            Shell shell = RootTools.getShell(true);
            shell.add(command);
        } catch (Exception e) {
            def.reject(e);
        }
        return def;
    }

    public static Deferred<Integer, Exception, Void> getDisplayDensity()
    {
        final DeferredObject<Integer, Exception, Void> def = new DeferredObject<>();

        runCommandGetOutput("wm density").then(new DoneCallback<CommandResult>() {
            @Override
            public void onDone(CommandResult result) {
                // Example: the lines "Physical density: 480" and "Override density: 320" give 320,
                // the physical line alone gives 480, and no matching line gives 0. Lines are
                // trimmed first because both patterns are anchored.
                int physDPI =0, overrideDPI=0;
                for (String line : result.lines) {
                    line = line.trim();
                    Pattern p1 = Pattern.compile("^Physical density: (\\d+)$");
                    Matcher m1 = p1.matcher(line);
                    if (m1.find()) {
                        physDPI = Integer.parseInt(m1.group(1));
                    }
                    Pattern p2 = Pattern.compile("^Override density: (\\d+)$");
                    Matcher m2 = p2.matcher(line);
                    if (m2.find()) {
                        overrideDPI = Integer.parseInt(m2.group(1));
                    }
                }
                def.resolve(overrideDPI != 0 ? overrideDPI : physDPI);
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
                def.reject(result);
            }
        });

        return def;
    }

    public static Deferred<Void, Exception, Void> setDisplayDensity(int dpi)
    {
        final DeferredObject<Void, Exception, Void> def = new DeferredObject<>();

        // dpi is appended as is, e.g. 320 gives "wm density 320". The promise resolves whatever
        // the exit code is.
        runCommandGetOutput("wm density " + dpi).then(new DoneCallback<CommandResult>() {
            @Override
            public void onDone(CommandResult result) {
                def.resolve(null);
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
                def.reject(result);
            }
        });

        return def;
    }

    public static Deferred<Void, Exception, Void> resetDisplayDensity()
    {
        final DeferredObject<Void, Exception, Void> def = new DeferredObject<>();

        // Resolves even if the command was terminated or exited with a non-zero code.
        runCommandGetOutput("wm density reset").then(new DoneCallback<CommandResult>() {
            @Override
            public void onDone(CommandResult result) {
                def.resolve(null);
            }
        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
                def.reject(result);
            }
        });

        return def;
    }

    /**
     * Blocks the caller for at most 2000 ms on cmd's monitor and returns earlier if notified; a
     * finished command returns at once. An interrupt is printed and swallowed. The caller is not
     * told whether the command finished, so check isFinished afterwards.
     */
    public static void rootCommandWait(Command cmd)
    {
        synchronized (cmd) {
            try {
                if (!cmd.isFinished()) {
                    cmd.wait(2000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
