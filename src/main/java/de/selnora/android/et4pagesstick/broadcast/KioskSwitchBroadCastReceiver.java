package de.selnora.android.et4pagesstick.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Leitet den Kiosk-Wechsel an die Observer weiter.
 */
public class KioskSwitchBroadCastReceiver extends BroadcastReceiver {

    /**
     * Only forwards the intent to all registered observers. Nothing is scheduled here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Observer benachrichtigen...
        BroadCastObserver.get().notifyObserver(intent);
    }
}
