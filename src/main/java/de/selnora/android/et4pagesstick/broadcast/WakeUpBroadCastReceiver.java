/*
 * Runs the daily screen-on alarm: each firing forwards the intent to BroadCastObserver and arms
 * the next wake-up for the configured time tomorrow. Hour and minute come from InternalSettings;
 * cancelNextWakeUp clears the pending alarm and returns the PendingIntent that scheduling sets
 * again, so at most one wake-up alarm is pending.
 */
package de.selnora.android.et4pagesstick.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.util.Utils;

import java.util.Calendar;

/**
 * Evtl. Device aufwecken
 */
public class WakeUpBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.printDebugMessage("WakeUpBroadCastReceiver", "onReceive");

        BroadCastObserver.get().notifyObserver(intent);

        // 3. nächsten Aufruf planen
        scheduleNextWakeUp(context, false);
    }

    /**
     * @param ctx application context
     * @param today true if scheduled for today, false for tomorrow
     */
    public static void scheduleNextWakeUp(Context ctx, boolean today) {
        int hourOfDay = InternalSettings.get(ctx).getTimeScreenOnHour();
        int minute = InternalSettings.get(ctx).getTimeScreenOnMinute();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        // With today false one day is always added; with true the time stays on today even if it
        // has passed. Example: 06:45 configured, called Tuesday 10:00 with false gives Wednesday
        // 06:45:00.
        if (!today) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        Utils.printDebugMessage("WakeUpBroadCastReceiver", "Next time I will wake up: " + calendar.getTime().toString());

        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = cancelNextWakeUp(ctx);
        // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
    }

    public static PendingIntent cancelNextWakeUp(Context ctx) {
        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // 1. Alle anderen Alams löschen
        Intent newIntent = new Intent(AppContext.ACTION_WAKE_UP);
        // Request code 13 with ACTION_WAKE_UP identifies this alarm for both cancel and set.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 13, newIntent, 0);
        alarmMgr.cancel(alarmIntent);

        return alarmIntent;
    }
}
