/*
 * Robolectric tests of the orientation step. Each test reloads the settings, starts the wizard
 * with a stored admin password and presses continue until the orientation step shows. One test
 * switches between automatic and fixed rotation and checks both the system rotation settings and
 * the orientation stored after a restart. The other test drives the density field and checks the
 * root shell commands it ran.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.content.ContentResolver;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.widget.CheckBox;

import com.stericson.RootShell.execution.Shell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.InternalSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 5: rotation and display density. */
@RunWith(RobolectricTestRunner.class)
public class StepOrientationTest {

    /**
     * Wizard activity that setUp builds fresh for each test, already standing on the orientation
     * step.
     */
    private WizardPager mWizard;

    @Before
    public void setUp() throws Exception {
        // The restart comes first so that background saves from an earlier test finish and are
        // reloaded before the password is stored.
        Wizard.restartApp();
        mWizard = Wizard.startWithPassword();
        Wizard.goTo(mWizard, StepOrientation.class);
    }

    @Test
    public void autoOrAFixedRotationIsSavedAndApplied() throws Exception {
        ContentResolver cr = mWizard.getContentResolver();
        CheckBox auto = Wizard.view(mWizard, R.id.check_wizard_orientation_auto);
        assertTrue(auto.isChecked());
        // While auto is checked, the step has turned system accelerometer rotation on, and the
        // rotate button stays disabled.
        assertEquals(1, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION));
        assertFalse(Wizard.view(mWizard, R.id.btn_wizard_orientation_rotate).isEnabled());

        auto.setChecked(false);
        assertEquals(0, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION));
        // Unchecking switches to a fixed rotation that starts at ROTATION_0. The two presses then
        // go from 0 to 90 to 180, so each press moves one quarter turn.
        assertEquals(Surface.ROTATION_0, Settings.System.getInt(cr, Settings.System.USER_ROTATION));
        Wizard.click(mWizard, R.id.btn_wizard_orientation_rotate);
        Wizard.click(mWizard, R.id.btn_wizard_orientation_rotate);
        assertEquals(Surface.ROTATION_180, Settings.System.getInt(cr, Settings.System.USER_ROTATION));

        // the next step saves the settings when the user leaves it
        Wizard.next(mWizard);
        Wizard.back(mWizard);
        Wizard.restartApp();
        // After the restart the value comes from the reloaded app settings, not from the system
        // setting, so this proves the step saved it.
        assertEquals(Surface.ROTATION_180, InternalSettings.get(mWizard).getSurfaceOrientation());
    }

    @Test
    public void theDensityIsShownSetAndResetThroughTheRootShell() throws Exception {
        Wizard.click(mWizard, R.id.wizard_dpi_show);
        assertTrue(Wizard.await(() -> Wizard.view(mWizard, R.id.wizard_dpi_group).getVisibility() == View.VISIBLE));
        assertEquals(String.valueOf(mWizard.getResources().getDisplayMetrics().densityDpi), Wizard.text(mWizard, R.id.edit_wizard_dpi));

        // Number of root commands run so far; rootCommands looks only past this index, so commands
        // from earlier tests are ignored.
        int before = Shell.getExecutedCommands().size();
        Wizard.type(mWizard, R.id.edit_wizard_dpi, "601");
        Wizard.click(mWizard, R.id.wizard_dpi_set);
        // 601 is just above the allowed range of 50 to 600, so only a toast appears and no wm
        // command runs, as the final list confirms.
        assertEquals("DPI Wert muss zwischen 50 und 600 liegen", ShadowToast.getTextOfLatestToast());
        Wizard.type(mWizard, R.id.edit_wizard_dpi, "320");
        Wizard.click(mWizard, R.id.wizard_dpi_set);
        Wizard.click(mWizard, R.id.wizard_dpi_reset);
        // Only the two accepted actions produced wm commands: the set with 320, then the reset.
        assertEquals(java.util.Arrays.asList("wm density 320", "wm density reset"),
                Wizard.rootCommands(before, "wm"));
    }
}
