/*
 * A single Robolectric test: once InternalSettingsTest.forget has dropped the settings singletons,
 * as on a fresh device, Start.launch(3) must end on the WizardPager activity.
 */
package de.selnora.android.et4pagesstick;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.selnora.android.et4pagesstick.settings.InternalSettingsTest;
import de.selnora.android.et4pagesstick.wizard.WizardPager;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {

    @Test
    public void launcherRoutesAFreshDeviceToTheWizard() throws Exception {
        InternalSettingsTest.forget();
        Activity shown = Start.launch(3);
        assertEquals(WizardPager.class, shown.getClass());
    }
}
