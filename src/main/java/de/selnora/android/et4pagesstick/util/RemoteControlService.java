package de.selnora.android.et4pagesstick.util;

import android.content.Context;

import de.selnora.android.et4pagesstick.HostActivity;

import java.lang.ref.WeakReference;

/**
 * Process-wide holder for what a remote control acts on: the application context and the
 * current HostActivity (held weakly). The app defines no transport for remote commands, so it
 * only keeps that target up to date.
 */
public class RemoteControlService {

    private static final String LOG_TAG = "RemoteControlService";

    private static final RemoteControlService sInstance = new RemoteControlService();

    private Context mAppCtx;
    private WeakReference<HostActivity> mHostActivity = new WeakReference<>(null);

    public static RemoteControlService i() {
        return sInstance;
    }

    /** Only the first call takes effect; later calls return at once. */
    public synchronized void init(Context appCtx) {
        if (mAppCtx == null) {
            mAppCtx = appCtx.getApplicationContext();
            Utils.printDebugMessage(LOG_TAG, "init");
        }
    }

    public synchronized void setHostActivity(HostActivity hostActivity) {
        mHostActivity = new WeakReference<>(hostActivity);
    }
}
