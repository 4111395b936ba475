/*
 * Tests the basic setting step against the activation code lookup and a web geocoder. setUp stores
 * a code and a home URL, opens the wizard and moves to this step. enter() types the fields,
 * presses continue and waits until the step leaves or stops checking. The tests then read field
 * errors, the text the geocoder wrote back, and the settings read after Wizard.restartApp(). Three
 * cases are covered: an unknown code, an unknown place followed by a found one, and a code that
 * imports a saved configuration and starts the main page.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowGeocoder;

import de.selnora.android.et4pagesstick.MainPageActivity;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 6: the activation code (shortener stand-in), the location (web geocoder stand-in), terminal and refresh. */
@RunWith(RobolectricTestRunner.class)
public class StepBasicSettingTest {

    /**
     * The home URL stored in setUp. The first test checks that it stays unchanged after a code is
     * rejected.
     */
    private static final String PORTAL = "https://pages.example/de/alpenregion/tv/portal";

    /**
     * Opened once per test. Every enter() and assertion in that test works on this same wizard.
     */
    private WizardPager mWizard;

    @Before
    public void setUp() throws Exception {
        Wizard.restartApp();
        // a stick without a platform geocoder backend: GeoCoderLocator asks the web geocoder
        ShadowGeocoder.setIsPresent(false);
        InternalSettings iset = InternalSettings.get(RuntimeEnvironment.getApplication());
        iset.setActivationKey("portal");
        iset.setHomeUrl(PORTAL);
        mWizard = Wizard.startWithPassword();
        Wizard.goTo(mWizard, StepBasicSetting.class);
    }

    /**
     * The visible checking notice is how the tests tell a running check from a finished one.
     */
    private boolean checking() {
        return Wizard.view(mWizard, R.id.txt_wizard_basic_setting_checking).getVisibility() == View.VISIBLE;
    }

    /** Enters the code (null keeps the field) and the location and presses continue. */
    private void enter(String code, String location) throws Exception {
        // A null code leaves the field as typed before, so a second enter() re-checks only the
        // location.
        if (code != null) {
            Wizard.type(mWizard, R.id.edit_wizard_basic_setting_activation, code);
        }
        Wizard.type(mWizard, R.id.edit_wizard_basic_setting_location, location);
        mWizard.findViewById(R.id.continueButton).performClick();
        // The notice must show at once after continue, before the check completes.
        assertTrue(checking());
        // Leaving the step or hiding the notice both mean the check ended, passed or failed. The
        // await result is asserted, so a check that never ends fails the test.
        assertTrue(Wizard.await(() -> !(Wizard.step(mWizard) instanceof StepBasicSetting) || !checking()));
    }

    @Test
    public void anUnknownCodeShowsTheErrorAndACorrectedOneIsSavedWithTerminalAndRefresh() throws Exception {
        enter("gibtsnicht", "Brig");
        // The lookup does not know the code, so the error sits on the activation field.
        assertEquals(mWizard.getString(R.string.wizard_basic_setting_edit_error_activation),
                Wizard.error(mWizard, R.id.edit_wizard_basic_setting_activation));
        // After a rejected code the step offers a box to continue without it.
        assertEquals(View.VISIBLE, Wizard.view(mWizard, R.id.check_wizard_basic_setting_continue_without).getVisibility());
        // A rejected code leaves the stored home URL untouched.
        assertEquals(PORTAL, InternalSettings.get(mWizard).getHomeUrl());
        // The place was still resolved: the field now holds the name the geocoder returned, not
        // the word typed.
        assertEquals("3900 Brig-Glis, Schweiz", Wizard.text(mWizard, R.id.edit_wizard_basic_setting_location));

        Wizard.type(mWizard, R.id.edit_wizard_screensaver_terminal, "lobby1");
        Wizard.type(mWizard, R.id.edit_wizard_basic_setting_refresh, "30");
        Wizard.type(mWizard, R.id.edit_wizard_basic_setting_activation, "hotel");
        // With the corrected code the check passes and the step moves on.
        Wizard.next(mWizard);
        assertTrue(Wizard.await(() -> Wizard.step(mWizard) instanceof StepCommonSettings));
        // The values checked below are the ones that outlast the restart.
        Wizard.restartApp();
        InternalSettings iset = InternalSettings.get(mWizard);
        assertEquals("hotel", iset.getActivationKey());
        // The saved home URL is the one the lookup gives for the new code, not the earlier one.
        assertEquals("https://pages.example/en/seenland/tv_nogallery/hotel", iset.getHomeUrl());
        assertEquals(30, iset.getAutoRefresh());
        assertEquals("3900 Brig-Glis, Schweiz", iset.getLocation().getName());
        // Coordinates come from the geocoder and are compared within 1e-6.
        assertEquals(46.31572, iset.getLocation().getLatitude(), 1e-6);
        assertEquals(7.98774, iset.getLocation().getLongitude(), 1e-6);
        assertEquals("lobby1", ScreenSaverSettings.get(mWizard).getTerminal());
    }

    @Test
    public void anUnknownPlaceShowsTheErrorAndAFoundOneIsTaken() throws Exception {
        enter("demo", "Atlantis");
        // An unknown place keeps the user on this step.
        assertEquals("StepBasicSetting", Wizard.stepName(mWizard));
        assertEquals(mWizard.getString(R.string.wizard_basic_setting_edit_error_location),
                Wizard.error(mWizard, R.id.edit_wizard_basic_setting_location));
        // Nothing is stored for a place that was not found.
        assertNull(InternalSettings.get(mWizard).getLocation());

        // only the location is checked now, and the step shows that it is checking
        enter(null, "aletsch arena fiesch");
        assertTrue(Wizard.await(() -> Wizard.step(mWizard) instanceof StepCommonSettings));
        // The stored name is the geocoder's, not the words typed.
        assertEquals("3984 Fiesch, Schweiz", InternalSettings.get(mWizard).getLocation().getName());
        assertEquals(46.399803, InternalSettings.get(mWizard).getLocation().getLatitude(), 1e-6);
    }

    @Test
    public void aStageConfigCodeImportsThatConfig() throws Exception {
        // The location is left empty. The imported configuration brings its own, read back below.
        enter("lobbycfg", "");
        assertTrue(Wizard.await(() -> mWizard.isFinishing()));
        // Importing finishes the wizard and starts the main page.
        assertTrue(Wizard.started().contains(MainPageActivity.class.getName()));
        Wizard.restartApp();
        // The imported configuration replaces the code that was typed: the stored key is the
        // imported one.
        assertEquals("demo", InternalSettings.get(mWizard).getActivationKey());
        assertEquals("Bahnhof", InternalSettings.get(mWizard).getLocation().getName());
        assertEquals("lobby", ScreenSaverSettings.get(mWizard).getTerminal());
    }
}
