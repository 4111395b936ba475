/*
 * Launches MainPageActivity once boot completes and ignores other actions; FLAG_ACTIVITY_NEW_TASK
 * is required because a receiver context is not an activity.
 */
package de.selnora.android.et4pagesstick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startActivity(new Intent(context, MainPageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
