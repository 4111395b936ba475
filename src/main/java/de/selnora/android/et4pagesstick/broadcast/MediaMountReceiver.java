/*
 * Logs the action of each broadcast it receives and forwards the intent unchanged to the
 * BroadCastObserver listeners.
 */
package de.selnora.android.et4pagesstick.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MediaMountReceiver extends BroadcastReceiver {
	static final String LOG_TAG = "MediaMountReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOG_TAG, "onReceive: " + intent.getAction());

		BroadCastObserver.get().notifyObserver(intent);
	}
}
