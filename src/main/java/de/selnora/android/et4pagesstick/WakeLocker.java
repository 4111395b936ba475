/*
 * Keeps at most one screen wake lock in a static field, and both methods synchronize on the class,
 * so acquire and release never interleave.
 */
package de.selnora.android.et4pagesstick;

import android.content.Context;
import android.os.PowerManager;

/**
 * One static wake lock that turns the screen on when acquired.
 */
public abstract class WakeLocker {

    private static PowerManager.WakeLock sWakeLock;

    @SuppressWarnings("deprecation")
    public static synchronized void acquire(Context ctx) {
        // Any earlier lock is freed first, so repeated acquires never leave an older lock held.
        release();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        sWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "et4pagesstick:WakeLocker");
        sWakeLock.acquire();
    }

    public static synchronized void release() {
        if (sWakeLock != null && sWakeLock.isHeld()) {
            sWakeLock.release();
        }
        sWakeLock = null;
    }
}
