/*
 * Checks that kiosk mode locks the task and makes MainPageActivity the persistent home screen only
 * when the app is device owner and its package may lock its task. It also checks that a switch
 * broadcast turns both effects off and on again. Home screens are read back from the package
 * manager's persistent preferred activities.
 */
package de.selnora.android.et4pagesstick;

import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostActivityKioskTest {

    private static List<ComponentName> homeScreens(Application app) {
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> activities = new ArrayList<>();
        // The shadow fills filters and activities as parallel lists, so the activity at index i
        // belongs to the filter at index i; only filters with the home category are kept.
        shadowOf(app.getPackageManager()).getPersistentPreferredActivities(filters, activities, app.getPackageName());
        List<ComponentName> ret = new ArrayList<>();
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).hasCategory(Intent.CATEGORY_HOME)) {
                ret.add(activities.get(i));
            }
        }
        return ret;
    }

    private static void switchKiosk(Application app, boolean on) {
        app.sendBroadcast(new Intent("de.selnora.android.et4pagesstick.MainActivity.ACTION_SWITCH_KIOSK").putExtra("key_kiosk_mode", on));
        HostScreen.idle(0);
    }

    @Test
    public void kioskModeLocksTheTaskAndMakesTheAppHomeUntilSwitchedOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);

        // lock task not permitted: nothing changes
        HostScreen.start(", \"activateKioskMode\": true", "").destroy();
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());

        // the app as device owner, permitted to lock its task (as the wizard's first step sets it up)
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        // Listing the package as a lock task package is what permits locking its task, on top of
        // being device owner.
        dpm.setLockTaskPackages(admin, new String[]{app.getPackageName()});
        HostScreen.start(", \"activateKioskMode\": true", "");
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        List<ComponentName> home = homeScreens(app);
        assertEquals(1, home.size());
        assertEquals(new ComponentName(app, MainPageActivity.class), home.get(0));

        // Switching off must undo both the lock and the home preference, and switching on must
        // restore both, with exactly one home entry again rather than a duplicate.
        switchKiosk(app, false);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        assertTrue(homeScreens(app).isEmpty());
        switchKiosk(app, true);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        assertEquals(1, homeScreens(app).size());
    }
}
