/*
 * Runs an app update check when its alarm fires and installs a found APK. onReceive starts
 * UpdateChecker with this receiver as callback; onUpdateCheckFinish installs any returned file and
 * arms the next check, 15 minutes later after an IOException, otherwise at 23:59:59 the next day.
 * promptInstall installs through a root shell when root is usable, else sends an ACTION_VIEW
 * intent marked with EXTRA_PROMPT_INSTALL so a listener can hand the APK to the package installer.
 */
package de.selnora.android.et4pagesstick.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.MainPageActivity;
import de.selnora.android.et4pagesstick.monitoring.Monitoring;
import de.selnora.android.et4pagesstick.update.UpdateChecker;
import de.selnora.android.et4pagesstick.util.ProgressResponseBody;
import de.selnora.android.et4pagesstick.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.TimeoutException;

/**
 * Checks for app update <br/>
 * When an update is available, it is installed via root
 *
 */
public class UpdateCheckerReceiver extends BroadcastReceiver implements UpdateChecker.IUpdateChecker {

	/**
	 * Action of the alarm intent; cancelNextCheck builds its PendingIntent from it.
	 */
	public static final String ACTION_CHECK_UPDATE = "de.selnora.android.et4pagesstick.UpdateCheckerReceiver.ACTION_CHECK_UPDATE";
	/**
	 * Set to true on the no-root install intent so listeners can tell it from other ACTION_VIEW
	 * intents.
	 */
	public static final String EXTRA_PROMPT_INSTALL = "extra_prompt_install";

	@Override
	public void onReceive(Context context, Intent receiverIntent) {
		UpdateChecker updateChecker = new UpdateChecker(this, context);
		// This receiver is the callback; the next alarm is only set once onUpdateCheckFinish is
		// called.
		updateChecker.executeOnExecutor(UpdateChecker.EXECUTOR_FOR_UPDATE_CHECKER);
	}

	@Override
	public void onUpdateProgress(ProgressResponseBody.ProgressUpdate progressUpdate) {
	}

	@Override
	public void onUpdateCheckFinish(File apkFile, Exception exception, Context context) {
		if (apkFile != null) {
			Utils.printDebugMessage(getClass().getSimpleName(), "New APK file found - installing");
			promptInstall(apkFile, context);
		}
		else {
			Utils.printDebugMessage(getClass().getSimpleName(), "No new APK file found");
		}
		// Only I/O failures lead to the short retry; no exception or any other exception gives the
		// daily schedule.
		if (exception!=null&&exception instanceof IOException) {
			// Try again in 15 minutes.
			scheduleNextCheck(context, Calendar.MINUTE, 15);
		} else {
			// Try again at the end of the next day.
			scheduleNextCheck(context, Calendar.DAY_OF_MONTH, 1);
		}
	}

	public static void scheduleNextCheck(Context ctx, int fieldToAdd, int valueToAdd) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// For daily checks the time first moves to 23:59:59 today, so adding a day gives 23:59:59
		// tomorrow; other fields add to now, e.g. 10:12 plus 15 minutes is 10:27.
		if (fieldToAdd == Calendar.DAY_OF_MONTH) {
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			calendar.set(Calendar.HOUR_OF_DAY, 23);
		}
		calendar.add(fieldToAdd, valueToAdd);
		Utils.printDebugMessage(UpdateCheckerReceiver.class.getSimpleName(), "Next update check " + calendar.getTime().toString());

		AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarmIntent = cancelNextCheck(ctx);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
	}

	public static PendingIntent cancelNextCheck(Context ctx) {
		AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// 1. Alle anderen Alams löschen
		Intent newIntent = new Intent(UpdateCheckerReceiver.ACTION_CHECK_UPDATE);
		// Request code 15 with ACTION_CHECK_UPDATE identifies the one pending check;
		// scheduleNextCheck reuses the returned PendingIntent.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 15, newIntent, 0);
		alarmMgr.cancel(alarmIntent);

		return alarmIntent;
	}

	/**
	 * Installs an APK via a root shell, or without root lets HostActivity offer it to the installer
	 *
	 * @param apkFile APK file to install
	 * @param ctx context
	 */
	public static void promptInstall(final File apkFile, final Context ctx) {
		// Both root presence and granted access are required. Otherwise HostActivity asks the user
		// and hands the APK to the package installer.
		if (RootTools.isRootAvailable() && RootTools.isAccessGiven()) {
			// Observers hear that an update is starting before the install thread's two-second
			// pause and the install itself.
			BroadCastObserver.get().notifyObserver(new Intent(AppContext.ACTION_UPDATE_APP));
			Monitoring.getInstance().pingOnly(ctx, "install-apk");

			new Thread(new Runnable() {
				public void run() {
					Utils.printDebugMessage("UpdateCheckerReceiver", "promptInstall: starting autoinstall");

					try {
						Thread.sleep(2000);

						// pm install -r replaces the installed app and keeps its data; if the
						// shell fails, the main page is reopened instead.
						Command command = new Command(0, "pm install -r " + apkFile.getAbsolutePath());
						RootTools.getShell(true).add(command);
					} catch (RootDeniedException | TimeoutException | IOException | InterruptedException e) {
						Utils.printDebugMessage(this.getClass().getSimpleName(), "Error", e);
						Intent intent = new Intent(ctx, MainPageActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(intent);
					}
				}
			}).start();
		} else {
			Utils.printDebugMessage("UpdateCheckerReceiver", "promptInstall: no root, asking the user");
			BroadCastObserver.get().notifyObserver(new Intent(Intent.ACTION_VIEW)
					.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
					.putExtra(EXTRA_PROMPT_INSTALL, true));
		}
	}
}
