/*
 * Robolectric tests of the screensaver step. One test fills in the options, continues and
 * restarts, then checks the stored ScreenSaverSettings and the fields shown on a second visit. The
 * other types a timeout too large for an int and checks that the step still goes on while the
 * stored timeout stays unchanged.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 7: the screensaver options are saved and read back on the next visit. */
@RunWith(RobolectricTestRunner.class)
public class StepScreensaverTest {


    @Test
    public void whatIsEnteredIsSavedAndReadBack() throws Exception {
        Wizard.restartApp();
        WizardPager w = Wizard.visit(StepScreensaver.class);
        CheckBox use = Wizard.view(w, R.id.check_wizard_screensaver_use_screensaver);
        use.setChecked(false);
        // The city box depends on the screensaver box and is disabled while that box is unchecked.
        assertFalse(Wizard.view(w, R.id.check_wizard_screensaver_use_city).isEnabled());
        use.setChecked(true);
        ((CheckBox) Wizard.view(w, R.id.check_wizard_screensaver_use_city)).setChecked(false);
        Wizard.type(w, R.id.edit_wizard_screensaver_timeout, "9");
        Wizard.type(w, R.id.edit_wizard_screensaver_update_content, "7");
        Wizard.type(w, R.id.edit_wizard_screensaver_predefined_query_limit, "4");
        // Only the ticker text color is typed, so the background color of the stored ticker style
        // stays null.
        Wizard.type(w, R.id.edit_wizard_screensaver_ticker_text_color, "#ffffff");
        ((Spinner) Wizard.view(w, R.id.sp_image_screen_layout)).setSelection(1);
        Wizard.next(w);

        Wizard.restartApp();
        ScreenSaverSettings settings = ScreenSaverSettings.get(w);
        assertTrue(settings.isUseScreenSaver());
        assertFalse(settings.useCity());
        assertEquals(9, settings.getTimeout());
        assertEquals(7, settings.getUpdateMinute());
        assertEquals(4, settings.getPredefinedQueryLimit());
        assertEquals("#ffffff", settings.getTickerStyle().getTextColor());
        assertNull(settings.getTickerStyle().getBackgroundColor());
        assertEquals("layout2", settings.getImageScreenLayout());

        w = Wizard.visit(StepScreensaver.class);
        assertTrue(((CheckBox) Wizard.view(w, R.id.check_wizard_screensaver_use_screensaver)).isChecked());
        assertEquals("9", Wizard.text(w, R.id.edit_wizard_screensaver_timeout));
        assertEquals("#ffffff", Wizard.text(w, R.id.edit_wizard_screensaver_ticker_text_color));
        assertEquals(1, ((Spinner) Wizard.view(w, R.id.sp_image_screen_layout)).getSelectedItemPosition());
    }

    @Test
    public void aNumberTooLargeKeepsTheStoredValue() throws Exception {
        Wizard.restartApp();
        WizardPager w = Wizard.visit(StepScreensaver.class);
        int timeout = ScreenSaverSettings.get(w).getTimeout();
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647). Even so, continue reaches the
        // update check step, and the earlier timeout remains stored.
        Wizard.type(w, R.id.edit_wizard_screensaver_timeout, "99999999999");
        Wizard.next(w);
        assertEquals("StepCheckUpdate", Wizard.stepName(w));
        assertEquals(timeout, ScreenSaverSettings.get(w).getTimeout());
    }
}
