package de.selnora.android.et4pagesstick.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Leitet den Intent für den Internet-Schritt des Wizards an die Observer weiter.
 */
public class WizardStepInternetBroadCastReceiver extends BroadcastReceiver {

    /**
     * Only forwards the intent unchanged to all registered observers. No state is kept here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Observer benachrichtigen...
        BroadCastObserver.get().notifyObserver(intent);
    }
}
