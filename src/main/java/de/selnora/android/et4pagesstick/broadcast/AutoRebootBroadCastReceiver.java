/*
 * Reboots the device when the auto-reboot alarm fires and root is available, then arms one alarm
 * for the next configured time. schedule cancels any pending alarm with the same action and
 * request code before setting the new one, so repeated calls leave at most one alarm.
 * getNextReboot turns the "HH:MM" strings from InternalSettings into concrete calendar times and
 * picks the earliest.
 */
package de.selnora.android.et4pagesstick.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.SystemSettingsHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * this receiver reboots the device (if root is available) and sets an alarm manager
 * for the next configured reboot time
 */
public class AutoRebootBroadCastReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "AutoRebootBroadCastRec";

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (!AppContext.ACTION_AUTO_REBOOT.equals(action)) {
			Log.e(LOG_TAG, "did receive a wrong intent, this should never happen");
			return;
		}

		Log.i(LOG_TAG, "onReceive: rebooting!");

		if (SystemSettingsHelper.hasRootCached()) {
			SystemSettingsHelper.reboot();
		}

		// Scheduling runs whether or not root was found, so a device without root still gets its
		// next alarm.
		schedule(context);
	}

	public static void schedule(Context ctx) {
		final AlarmManager alarmMgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

		final Intent newIntent = new Intent(AppContext.ACTION_AUTO_REBOOT);
		// An equal PendingIntent (same action, request code 20) identifies the earlier alarm, so
		// cancel removes it before a new one is set.
		final PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 20, newIntent, 0);
		alarmMgr.cancel(alarmIntent);

		Calendar nextReboot = getNextReboot(ctx);
		// With no valid times the old alarm stays cancelled and nothing is armed.
		if (nextReboot != null) {
			Log.i(LOG_TAG, "schedule: next reboot shall be at " + nextReboot.getTime().toString());
			alarmMgr.set(AlarmManager.RTC_WAKEUP, nextReboot.getTimeInMillis(), alarmIntent);
		}
		else {
			Log.i(LOG_TAG, "schedule: nothing to schedule");
		}
	}

	/**
	 * returns the closest reboot time or null if no reboot times
	 */
	private static Calendar getNextReboot(Context ctx) {
		Calendar result = null;

		InternalSettings settings = InternalSettings.get(ctx);
		List<String> autoRebootTimes = settings.getAutoRebootTimes();
		if (autoRebootTimes != null && autoRebootTimes.size() != 0) {
			Calendar now = Calendar.getInstance();
			List<Calendar> potentialReboots = new ArrayList<>();

			for (String hhmm : autoRebootTimes) {
				// Only two digits, a colon and two digits match, e.g. "07:05"; "7:05" is skipped.
				// Values are not range-checked, and a lenient Calendar rolls "25:00" into the next
				// day.
				Matcher m = Pattern.compile("^(\\d\\d):(\\d\\d)$").matcher(hhmm);
				if (m.find()) {
					int hour = Integer.parseInt(m.group(1));
					int minute = Integer.parseInt(m.group(2));

					Calendar nextRebootTime = Calendar.getInstance();
					nextRebootTime.set(Calendar.HOUR_OF_DAY, hour);
					nextRebootTime.set(Calendar.MINUTE, minute);
					nextRebootTime.set(Calendar.SECOND, 0);

					// Example: at 14:30, entry "03:00" gives today 03:00:00, which is past, so it
					// becomes tomorrow 03:00:00; "18:00" stays today.
					if (nextRebootTime.before(now)) {
						nextRebootTime.add(Calendar.DAY_OF_MONTH, 1);
					}

					if (nextRebootTime.before(now)) {
						Log.e(LOG_TAG, "getNextReboot +1 day and still in the past? this should never happen");
						continue;
					}

					potentialReboots.add(nextRebootTime);
				}
			}

			if (potentialReboots.size() == 0) {
				Log.e(LOG_TAG, "getNextReboot no valid reboot times? only invalid settings?");
			}
			else {
				// select the earliest reboot time
				result = Collections.min(potentialReboots);
			}
		}

		return result;
	}
}
