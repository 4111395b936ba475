/*
 * Runs the daily screen-off alarm: each firing forwards the intent to BroadCastObserver and arms
 * the alarm again for the same configured time tomorrow. Scheduling reads hour and minute from
 * InternalSettings, and cancelNextGoingSleep both clears the pending alarm and returns the
 * PendingIntent that scheduling reuses, so at most one sleep alarm is pending.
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

public class GoSleepBroadCastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.printDebugMessage("GoSleepBroadCastReceiver", "onReceive");
        // 2. Monitor benachrichtigen
        BroadCastObserver.get().notifyObserver(intent);
        // 3. nächsten Aufruf planen.
        scheduleNextGoingSleep(context, false);
    }

    public static void scheduleNextGoingSleep(Context ctx, boolean today) {
        // Zeit für Sleep setzen und anlegen.
        int hourOfDay = InternalSettings.get(ctx).getTimeScreenOffHour();
        int minute = InternalSettings.get(ctx).getTimeScreenOffMinute();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        // With today true the configured time stays on the current day even if it has passed;
        // false always adds one day. Example: 22:30 configured, fired Monday 22:30 gives Tuesday
        // 22:30:00.
        if(!today) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        Utils.printDebugMessage("GoSleepBroadCastReceiver", "Next time I go sleeping: " + calendar.getTime().toString());

        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = cancelNextGoingSleep(ctx);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
    }

    public static PendingIntent cancelNextGoingSleep(Context ctx) {
        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // 1. Alle anderen Alams löschen
        Intent newIntent = new Intent(AppContext.ACTION_SLEEP);
        // Request code 12 with ACTION_SLEEP identifies this alarm; cancel and set use the same
        // PendingIntent.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 12, newIntent, 0);
        alarmMgr.cancel(alarmIntent);

        return alarmIntent;
    }
}
