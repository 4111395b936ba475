/*
 * Drives the periodic image change: each alarm forwards its intent to BroadCastObserver and arms
 * the next alarm one interval from now. The interval comes from ScreenSaverSettings in minutes, so
 * alarms follow the firing time rather than a fixed clock grid.
 */
package de.selnora.android.et4pagesstick.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;
import de.selnora.android.et4pagesstick.util.Utils;

import java.util.Calendar;

/**
 * Time to update Images.
 */
public class ImageProviderBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.printDebugMessage("ImageBroadCastReceiver", "onReceive");

        // Observer benachrichtigen.
        BroadCastObserver.get().notifyObserver(intent);

        // Planen des nächsten Wechsel...
        scheduleNextImageUpdate(context);
    }

    public static void scheduleNextImageUpdate(Context ctx) {
        int intervalMinutes = ScreenSaverSettings.get(ctx).getUpdateMinute();
        // Values of 1 or less, including 0 and negatives, become 1 minute, so the next alarm
        // always lies at least a minute ahead. Example: setting 10 at 12:03:20 gives 12:13:20.
        if (intervalMinutes <= 1) {
            intervalMinutes = 1;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MINUTE, intervalMinutes);

        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent newIntent = new Intent(AppContext.ACTION_UPDATE_IMAGES);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 14, newIntent, 0);
        alarmMgr.cancel(alarmIntent);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
    }
}
