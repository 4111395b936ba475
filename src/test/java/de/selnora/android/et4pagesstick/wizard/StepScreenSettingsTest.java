/*
 * Robolectric tests of the screen settings step, reached through Wizard.visit, which passes the
 * basic setting step without a code. The first test makes the app device owner with lock task so
 * the kiosk box can be used. It then saves the kiosk flag, a screen-time window and reboot times,
 * and reads them back after a restart, both from InternalSettings and from the step's fields. The
 * other two tests check that an unreadable time keeps the user on the step with an error on that
 * field only. They also check that unchecking screen time lets the step go on without overwriting
 * the stored hour.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import de.selnora.android.et4pagesstick.AdminReceiver;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.InternalSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: kiosk mode, the screen-time window and the reboot times. */
@RunWith(RobolectricTestRunner.class)
public class StepScreenSettingsTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from reloaded settings; visit then stores the password itself.
        Wizard.restartApp();
    }


    /**
     * The CheckBox type is inferred from Wizard.view's generic return type, so callers need no
     * cast.
     */
    private static CheckBox box(WizardPager w, int id) {
        return Wizard.view(w, id);
    }

    @Test
    public void kioskScreenTimeAndRebootTimesAreSavedAndReadBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // This first visit happens before the app is device owner, so the kiosk box is disabled.
        WizardPager w = Wizard.visit(StepScreenSettings.class);
        // the kiosk needs the lock task, which only the device owner grants
        assertFalse(box(w, R.id.check_wizard_screen_settings_kiosk).isEnabled());
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // The shadow marks the admin receiver as device owner, which allows setLockTaskPackages
        // for the app's package. The second visit builds a new wizard that sees this.
        shadowOf(dpm).setDeviceOwner(admin);
        dpm.setLockTaskPackages(admin, new String[]{app.getPackageName()});
        w = Wizard.visit(StepScreenSettings.class);
        box(w, R.id.check_wizard_screen_settings_kiosk).setChecked(true);
        box(w, R.id.check_wizard_screen_settings_screen_time).setChecked(true);
        // The window runs from 22:30 to 06:15, crossing midnight. The values are stored split into
        // hour and minute: 22, 30 and 6, 15.
        Wizard.type(w, R.id.edit_wizard_screen_settings_screen_time_from, "22:30");
        Wizard.type(w, R.id.edit_wizard_screen_settings_screen_time_till, "06:15");
        // The reboot times are typed with a space after the comma. They are stored as the list
        // "03:00", "04:30" and shown again as "03:00,04:30" without the space.
        Wizard.type(w, R.id.edit_wizard_screen_settings_reboot_times, "03:00, 04:30");
        Wizard.next(w);
        // Continue reaches the screensaver step directly, so every field passed validation.
        assertEquals("StepScreensaver", Wizard.stepName(w));

        Wizard.restartApp();
        // Read after restartApp so the values come from the reloaded store, not from objects the
        // step changed in memory.
        InternalSettings iset = InternalSettings.get(w);
        assertTrue(iset.isActivateKioskMode());
        assertTrue(iset.useScreenTime());
        assertEquals(Arrays.asList(22, 30, 6, 15), Arrays.asList(iset.getTimeScreenOffHour(), iset.getTimeScreenOffMinute(),
                iset.getTimeScreenOnHour(), iset.getTimeScreenOnMinute()));
        assertEquals(Arrays.asList("03:00", "04:30"), iset.getAutoRebootTimes());
        w = Wizard.visit(StepScreenSettings.class);
        assertTrue(box(w, R.id.check_wizard_screen_settings_screen_time).isChecked());
        assertEquals("22:30", Wizard.text(w, R.id.edit_wizard_screen_settings_screen_time_from));
        assertEquals("03:00,04:30", Wizard.text(w, R.id.edit_wizard_screen_settings_reboot_times));
    }

    @Test
    public void aWrongTimeBlocksTheStepUntilItIsCorrected() throws Exception {
        WizardPager w = Wizard.visit(StepScreenSettings.class);
        box(w, R.id.check_wizard_screen_settings_screen_time).setChecked(true);
        Wizard.type(w, R.id.edit_wizard_screen_settings_screen_time_from, "abends");
        Wizard.next(w);
        // "abends" holds no hour and minute, so the step stays, only the from field gets its
        // error, and the till field's error remains null.
        assertEquals("StepScreenSettings", Wizard.stepName(w));
        assertEquals(w.getString(R.string.wizard_screen_settings_edit_error_no_time_screen_time_from),
                Wizard.error(w, R.id.edit_wizard_screen_settings_screen_time_from));
        assertNull(Wizard.error(w, R.id.edit_wizard_screen_settings_screen_time_till));
        // more after the minutes is no time either
        Wizard.type(w, R.id.edit_wizard_screen_settings_screen_time_from, "21:00 Uhr");
        Wizard.next(w);
        assertEquals("StepScreenSettings", Wizard.stepName(w));

        // The corrected value lets the step go on, and hour 21 is stored.
        Wizard.type(w, R.id.edit_wizard_screen_settings_screen_time_from, "21:00");
        Wizard.next(w);
        assertEquals("StepScreensaver", Wizard.stepName(w));
        assertEquals(21, InternalSettings.get(w).getTimeScreenOffHour());
    }

    @Test
    public void uncheckingScreenTimeDropsTheErrorOfAWrongTimeAndKeepsTheStoredOne() throws Exception {
        WizardPager w = Wizard.visit(StepScreenSettings.class);
        // Stored hour from before the wrong entry, used to show that dropping screen time leaves
        // it unchanged.
        int off = InternalSettings.get(w).getTimeScreenOffHour();
        box(w, R.id.check_wizard_screen_settings_screen_time).setChecked(true);
        Wizard.type(w, R.id.edit_wizard_screen_settings_screen_time_from, "abends");
        Wizard.next(w);
        assertEquals("StepScreenSettings", Wizard.stepName(w));

        // With screen time unchecked, continue no longer checks the time, so "abends" neither
        // blocks the step nor is saved.
        box(w, R.id.check_wizard_screen_settings_screen_time).setChecked(false);
        Wizard.next(w);
        assertEquals("StepScreensaver", Wizard.stepName(w));
        assertFalse(InternalSettings.get(w).useScreenTime());
        assertEquals(off, InternalSettings.get(w).getTimeScreenOffHour());
    }
}
