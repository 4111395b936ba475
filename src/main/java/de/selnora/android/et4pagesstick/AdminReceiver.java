/*
 * Device-admin receiver that shows a toast when admin or lock-task state changes, plus static
 * helpers a device-owner app uses to set or clear MainPageActivity as the persistent home screen.
 * becomeHomeActivity and unbecomeHomeActivity each check, in order, for a non-null context, API 21
 * or higher, an active admin and device-owner status. The first check that fails is reported by
 * toast instead of throwing. getHomeActivity resolves the current home handler so the result of a
 * change can be shown.
 */
package de.selnora.android.et4pagesstick;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        showToast(context, "[Device Admin enabled]");
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The system shows this returned text to the user when confirming that admin rights are
        // being removed.
        return "Warning: Device Admin is going to be disabled.";
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        showToast(context, "[Device Admin disabled]");
    }

    @Override
    public void onLockTaskModeEntering(Context context, Intent intent, String pkg) {
        // The locking package in pkg is not checked, so any lock-task entry produces the same
        // toast.
        showToast(context, "[Kiosk Mode enabled]");
    }

    @Override
    public void onLockTaskModeExiting(Context context, Intent intent) {
        showToast(context, "[Kiosk Mode disabled]");
    }

    /** make MainPageActivity the home activity (only for device owner)
     @param c
     context used to reach the device policy manager*/
    public static void becomeHomeActivity(Context c) {
        if (c != null) {
            // addPersistentPreferredActivity needs API 21, so older devices only get a message.
            if(Build.VERSION.SDK_INT < 21){
                showToast(c, "Only on Lollipop and higher available");
            }else{
                ComponentName deviceAdmin = new ComponentName(c, AdminReceiver.class);
                DevicePolicyManager dpm =  (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);

                if (!dpm.isAdminActive(deviceAdmin)) {
                    showToast(c, "This app is not a device admin!");
                }else if (!dpm.isDeviceOwnerApp(c.getPackageName())) {
                    showToast(c, "This app is not the device owner!");
                } else {

                    // MAIN plus DEFAULT and HOME matches the home intent the system fires, so
                    // registering MainPageActivity for it makes the device open this app as home
                    // without asking.
                    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
                    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    intentFilter.addCategory(Intent.CATEGORY_HOME);
                    ComponentName activity = new ComponentName(c, MainPageActivity.class);

                    dpm.addPersistentPreferredActivity(deviceAdmin, intentFilter, activity);
                    // Reads back the resolved home activity so the toast shows whether the
                    // preference took effect.
                    showToast(c, "Home activity: " + getHomeActivity(c));
                }
            }
        }
    }

    /** restore the normal (android) home activity. For debugging purpose, only for device owner
     @param c
     context used to reach the device policy manager*/
    public static void unbecomeHomeActivity(Context c) {

        if (c != null) {
            // Below API 21 this returns without any message, unlike becomeHomeActivity.
            if(Build.VERSION.SDK_INT >= 21) {

                ComponentName deviceAdmin = new ComponentName(c, AdminReceiver.class);
                DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (!dpm.isAdminActive(deviceAdmin)) {
                    showToast(c, "This app is not a device admin!");
                } else if (!dpm.isDeviceOwnerApp(c.getPackageName())) {
                    showToast(c, "This app is not the device owner!");
                } else {

                    try {
                        // Clears every persistent preferred activity registered for this package,
                        // not only the home entry.
                        dpm.clearPackagePersistentPreferredActivities(deviceAdmin, c.getPackageName());
                        showToast(c, "cleared home activity");

                    }  catch (SecurityException ex) {
                        showToast(c, "un-home error: " + ex.getMessage());
                    }
                }
            }
        }
    }

    static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    static String getHomeActivity(Context c) {
        // "none" is returned when no activity resolves for the home intent; otherwise the result
        // is the short package/class form.
        String home = "none";
        PackageManager pm = c.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ComponentName cn= intent.resolveActivity(pm);
        if (cn != null) home = cn.flattenToShortString();

        return home;
    }

}
