// Stand-in for the root shell library's Command (no registry serves the library): an id and the
// command lines that Shell.add runs; the callbacks arrive on the looper of the thread that made the
// command (the UI thread for the app's steps), else on the shell's background thread.
package com.stericson.RootShell.execution;

import android.os.Handler;
import android.os.Looper;

public class Command {
    private final int mId;
    private final String[] mCommand;
    private final Handler mHandler;
    private boolean mFinished = false;

    public Command(int id, String... command) {
        mId = id;
        mCommand = command;
        mHandler = Looper.myLooper() == null ? null : new Handler(Looper.myLooper());
    }

    String[] getCommand() {
        return mCommand;
    }

    public void commandOutput(int id, String line) {
    }

    public void commandTerminated(int id, String reason) {
    }

    public void commandCompleted(int id, int exitcode) {
    }

    public synchronized boolean isFinished() {
        return mFinished;
    }

    void output(final String line) {
        deliver(() -> commandOutput(mId, line));
    }

    /** Marks the command finished, wakes those waiting on it and reports the exit code. */
    void finish(final int exitcode) {
        synchronized (this) {
            mFinished = true;
            notifyAll();
        }
        deliver(() -> commandCompleted(mId, exitcode));
    }

    private void deliver(Runnable callback) {
        if (mHandler == null) {
            callback.run();
        } else {
            mHandler.post(callback);
        }
    }
}
