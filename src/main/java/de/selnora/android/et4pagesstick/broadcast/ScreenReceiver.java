/*
 * Listens for screen-on and screen-off at runtime: either event resets TutorialFragment's
 * per-session tutorial flag, then the intent goes to BroadCastObserver. register creates and
 * registers one static instance with the given context on its first call; later calls do nothing.
 */
package de.selnora.android.et4pagesstick.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.selnora.android.et4pagesstick.fragment.TutorialFragment;
import de.selnora.android.et4pagesstick.util.Utils;

public class ScreenReceiver extends BroadcastReceiver {

    private static ScreenReceiver instance;

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction() is used directly, so intents here need an action; the filter in register
        // admits only the two screen actions.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Utils.printDebugMessage(getClass().getSimpleName(), "main screen turn on");
            TutorialFragment.didShowTutorialInSession = false;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            Utils.printDebugMessage(getClass().getSimpleName(), "main screen turn off");
            TutorialFragment.didShowTutorialInSession = false;
        }

        BroadCastObserver.get().notifyObserver(intent);
    }

    public static void register(Context ctx) {
        if (instance==null) {
            instance = new ScreenReceiver();
            IntentFilter theFilter = new IntentFilter();
            theFilter.addAction(Intent.ACTION_SCREEN_ON);
            theFilter.addAction(Intent.ACTION_SCREEN_OFF);
            ctx.registerReceiver(instance, theFilter);
        }
    }
}
