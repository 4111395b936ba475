// Stand-in for the root shell library's Command (no registry serves the library): an id and the
// command lines that Shell.add runs; the callbacks arrive on the shell's background thread.
package com.stericson.RootShell.execution;

public class Command {
    private final int mId;
    private final String[] mCommand;
    private boolean mFinished = false;

    public Command(int id, String... command) {
        mId = id;
        mCommand = command;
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

    void output(String line) {
        commandOutput(mId, line);
    }

    /** Reports the exit code, then marks the command finished and wakes those waiting on it. */
    void finish(int exitcode) {
        commandCompleted(mId, exitcode);
        synchronized (this) {
            mFinished = true;
            notifyAll();
        }
    }
}
