// Stand-in for the device's root shell (the root shell library's Shell; no registry serves it).
// Nothing is run on this machine: each command line is recorded (getExecutedCommands() and a log
// line with tag "RootShell"), "wm density [N|reset]" keeps a density value and prints it as the
// device does, and every other command completes with exit code 0. Commands run one after the
// other on a background thread.
package com.stericson.RootShell.execution;

import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Shell {
    private static final String LOG_TAG = "RootShell";
    private static final Pattern WM_DENSITY = Pattern.compile("^wm density(?: (\\d+|reset))?$");
    private static final List<String> sExecuted = new ArrayList<>();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, LOG_TAG);
        t.setDaemon(true);
        return t;
    });
    private int mOverrideDensity = 0;

    /** The command lines given to the root shell so far, oldest first. */
    public static List<String> getExecutedCommands() {
        synchronized (sExecuted) {
            return new ArrayList<>(sExecuted);
        }
    }

    public static void record(String line) {
        Log.i(LOG_TAG, "root command: " + line);
        synchronized (sExecuted) {
            sExecuted.add(line);
        }
    }

    public Command add(final Command command) {
        for (String line : command.getCommand()) {
            record(line);
        }
        mExecutor.execute(() -> {
            for (String line : command.getCommand()) {
                run(command, line.trim());
            }
            command.finish(0);
        });
        return command;
    }

    private void run(Command command, String line) {
        Matcher m = WM_DENSITY.matcher(line);
        if (!m.matches()) {
            return;
        }
        if ("reset".equals(m.group(1))) {
            mOverrideDensity = 0;
        } else if (m.group(1) != null) {
            mOverrideDensity = Integer.parseInt(m.group(1));
        } else {
            command.output("Physical density: " + Resources.getSystem().getDisplayMetrics().densityDpi);
            if (mOverrideDensity != 0) {
                command.output("Override density: " + mOverrideDensity);
            }
        }
    }
}
