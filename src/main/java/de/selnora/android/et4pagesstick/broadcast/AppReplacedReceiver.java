/*
 * Reacts to an app-replaced package broadcast, but only when its data names this app's own
 * package. It reports the event to monitoring, empties the APK download folder and then relaunches
 * MainPageActivity in a new task.
 */
package de.selnora.android.et4pagesstick.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.MainPageActivity;
import de.selnora.android.et4pagesstick.monitoring.Monitoring;
import de.selnora.android.et4pagesstick.util.Utils;

import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Monitor, wenn eine neue Version (apk) installiert wird. Damit im internen Speicher aufräumen
 * und neustarten.
 */
public class AppReplacedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry a "package:" prefix in the data string.
        if (("package:" + context.getPackageName()).equals(intent.getDataString())) {
            Monitoring.getInstance().pingOnly(context, "package-replaced");
            try {
                // The check keeps cleanDirectory away from a folder that does not exist; an
                // IOException while deleting is only logged, so the relaunch still happens.
                if (AppContext.getApkFolder(context).isDirectory()) {
                    FileUtils.cleanDirectory(AppContext.getApkFolder(context));
                }
            } catch (IOException e) {
                Utils.printDebugMessage(getClass().getSimpleName(), "Error", e);
            }
            Intent i = new Intent(context, MainPageActivity.class);
            // Starting an activity from a receiver's context needs the new-task flag.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
