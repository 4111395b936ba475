/*
 * Checks how the app's device-admin receivers report to the user through toasts. After each call
 * it reads the latest toast text from Robolectric's toast shadow. The first test drives the
 * receivers registered for the admin-enabled broadcast. The second walks AdminReceiver's
 * home-activity calls through three device policy states: no admin, active admin and device owner.
 */
package de.selnora.android.et4pagesstick;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdminReceiverTest {

    @Test
    public void deviceAdminBroadcastsShowAToast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName());
        // Each receiver the package manager resolves for the broadcast is created by reflection
        // and its onReceive is called directly, so it needs a public no-argument constructor. Only
        // the last toast is checked.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(enabled, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, enabled);
        }

        assertEquals("[Device Admin enabled]", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void becomingAndUnbecomingHomeReportsToTheUser() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        ShadowDevicePolicyManager dpm = shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE));

        AdminReceiver.becomeHomeActivity(app);
        assertEquals("This app is not a device admin!", ShadowToast.getTextOfLatestToast());

        // The states only grow, so each call sees the state set just before it: no admin when
        // first becoming home, and an admin that is not owner when unbecoming.
        dpm.setActiveAdmin(admin);
        AdminReceiver.unbecomeHomeActivity(app);
        assertEquals("This app is not the device owner!", ShadowToast.getTextOfLatestToast());

        dpm.setDeviceOwner(admin);
        AdminReceiver.becomeHomeActivity(app);
        assertEquals("Home activity: " + app.getPackageName() + "/.MainPageActivity", ShadowToast.getTextOfLatestToast());
        AdminReceiver.unbecomeHomeActivity(app);
        assertEquals("cleared home activity", ShadowToast.getTextOfLatestToast());
    }
}
