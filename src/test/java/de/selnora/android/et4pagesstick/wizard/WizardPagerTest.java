/*
 * Walks the setup wizard under Robolectric from launch to its last step and records the class name
 * of each step it reaches, so the whole order is checked as one list. Text is typed into the
 * welcome and basic-setting steps, and two waits let slower steps settle first. After the final
 * continue it checks that the pager finishes, that MainPageActivity was started, and that the
 * stored settings still hold after a restart.
 */
package de.selnora.android.et4pagesstick.wizard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.selnora.android.et4pagesstick.MainPageActivity;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.Start;
import de.selnora.android.et4pagesstick.settings.InternalSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WizardPagerTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from whatever state Wizard.restartApp leaves, not from what an earlier
        // test stored.
        Wizard.restartApp();
    }

    @Test
    public void aFreshDeviceIsSetUpStepByStepAndEndsConfigured() throws Exception {
        WizardPager w = (WizardPager) Start.launch(5);
        List<String> seen = new ArrayList<>();
        seen.add(Wizard.stepName(w));
        assertEquals(w.getString(R.string.wizard_tab_welcome), Wizard.step(w).name());

        Wizard.type(w, R.id.edit_wizard_welcome_password, "geheim1");
        Wizard.next(w);
        seen.add(Wizard.stepName(w));
        // back goes to the previous step, continue comes back (the password is kept)
        Wizard.back(w);
        assertEquals("StepWelcome", Wizard.stepName(w));
        // This returns to StepInternet, which is already in the list, so nothing is added here.
        Wizard.next(w);
        // Three continues record StepSuperUser, StepOrientation and StepBasicSetting, in that
        // order.
        for (int i = 0; i < 3; i++) {
            Wizard.next(w);
            seen.add(Wizard.stepName(w));
        }
        Wizard.type(w, R.id.edit_wizard_basic_setting_activation, "demo");
        Wizard.next(w);
        // Leaving StepBasicSetting does not happen at once, so the step is polled until it changes
        // before the next one is recorded.
        assertTrue(Wizard.await(() -> !(Wizard.step(w) instanceof StepBasicSetting)));
        seen.add(Wizard.stepName(w));
        for (int i = 0; i < 2; i++) {
            Wizard.next(w);
            seen.add(Wizard.stepName(w));
        }
        Wizard.next(w);
        seen.add(Wizard.stepName(w));
        // By the expected list this is StepCheckUpdate, and continuing is only tried once it no
        // longer blocks the UI.
        assertTrue(Wizard.await(() -> !Wizard.step(w).isUIBlocked()));
        Wizard.next(w);
        seen.add(Wizard.stepName(w));
        assertEquals(Arrays.asList("StepWelcome", "StepInternet", "StepSuperUser", "StepOrientation", "StepBasicSetting",
                "StepCommonSettings", "StepScreenSettings", "StepScreensaver", "StepCheckUpdate", "StepFinish"), seen);

        // Continuing past StepFinish ends the wizard instead of moving to another step.
        Wizard.next(w);
        assertTrue(w.isFinishing());
        assertTrue(Wizard.started().contains(MainPageActivity.class.getName()));
        // The asserts below run after the restart, so they only pass if the settings outlive it.
        Wizard.restartApp();
        assertFalse(InternalSettings.get(w).isShowDialogAgain());
        assertEquals("https://pages.example/de/alpenregion/tv/start", InternalSettings.get(w).getHomeUrl());
        assertTrue(InternalSettings.get(w).getPassword().passwordMatches("geheim1"));
    }
}
