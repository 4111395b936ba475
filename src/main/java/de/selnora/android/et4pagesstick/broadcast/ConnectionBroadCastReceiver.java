/*
 * Tracks network connectivity from connectivity broadcasts and forwards the intent to
 * BroadCastObserver only when the state flips. Both flags are static, so they keep their values
 * across receiver instances for the life of the process.
 */
package de.selnora.android.et4pagesstick.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import de.selnora.android.et4pagesstick.util.Utils;

/**
 * BroadCastReceiver für Connectivity
 */
public class ConnectionBroadCastReceiver extends BroadcastReceiver {
    /**
     * Update bei 'nur' neuen Connectivity Status
     */
    public static boolean mHadConnection;
    public static boolean mHasConnection;

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.printDebugMessage("ConnectionBroadCastReceiver", "onReceive");

        // A missing no-connectivity extra counts as connected.
        boolean noConnection = intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                Boolean.FALSE);
        mHasConnection = !noConnection;

        // Erst wenn sich tatsächlich der Status geändert hat, den Observer benachrichtigen.

        Utils.printDebugMessage("ConnectionBroadCastReceiver", "hadConnection: " + mHadConnection + " hasConnection: " + mHasConnection);

        // Example: both flags start false; a broadcast without the extra sets has to true, so
        // observers are told; an identical repeat is swallowed.
        if (mHadConnection != mHasConnection) {
            mHadConnection = mHasConnection;

            BroadCastObserver.get().notifyObserver(intent);
        }
    }
}
