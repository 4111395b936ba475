/*
 * Robolectric tests of the super user step, which superUserStep reaches with a stored password
 * before picking a radio choice. When the root shell works, granting runs the device-owner
 * command, permits lock task and moves to the orientation step without another press. When root is
 * denied through a system property, the step stays and shows a toast.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RadioGroup;

import com.stericson.RootShell.execution.Shell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import de.selnora.android.et4pagesstick.AdminReceiver;
import de.selnora.android.et4pagesstick.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the super user step. */
@RunWith(RobolectricTestRunner.class)
public class StepSuperUserTest {

    /**
     * Set in setUp after the restart: the application, its device policy manager and the admin
     * receiver component.
     */
    private Context mApp;
    private DevicePolicyManager mDpm;
    private ComponentName mAdmin;

    @Before
    public void setUp() throws Exception {
        Wizard.restartApp();
        mApp = RuntimeEnvironment.getApplication();
        mDpm = (DevicePolicyManager) mApp.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdmin = new ComponentName(mApp, AdminReceiver.class);
    }

    @After
    public void tearDown() {
        // Cleared after each test so that a denial set by one test does not carry over to the
        // next.
        System.clearProperty("roottools.denied");
    }

    private WizardPager superUserStep(int choice) throws Exception {
        WizardPager w = Wizard.startWithPassword();
        Wizard.goTo(w, StepSuperUser.class);
        ((RadioGroup) Wizard.view(w, R.id.radioGroup_wizard_super_user)).check(choice);
        return w;
    }

    @Test
    public void grantingRootMakesTheAppDeviceOwnerAndGoesOnByItself() throws Exception {
        // a device where the root command works: afterwards the app is its owner
        shadowOf(mDpm).setDeviceOwner(mAdmin);
        WizardPager w = superUserStep(R.id.radio_wizard_super_user_grant);
        int before = Shell.getExecutedCommands().size();
        Wizard.next(w);
        // await is needed because the root command runs in the background, after which the step
        // moves on by itself.
        assertTrue(Wizard.await(() -> Wizard.step(w) instanceof StepOrientation));
        assertEquals(Arrays.asList("dpm set-device-owner de.selnora.android.et4pagesstick/.AdminReceiver"),
                Wizard.rootCommands(before, "dpm"));
        assertTrue(mDpm.isDeviceOwnerApp(mApp.getPackageName()));
        // Lock task is now permitted for the app's own package alone.
        assertEquals(Arrays.asList(mApp.getPackageName()), Arrays.asList(mDpm.getLockTaskPackages(mAdmin)));

        // After going back, choosing deny also moves on to the orientation step.
        Wizard.back(w);
        ((RadioGroup) Wizard.view(w, R.id.radioGroup_wizard_super_user)).check(R.id.radio_wizard_super_user_deny);
        Wizard.next(w);
        assertEquals("StepOrientation", Wizard.stepName(w));
    }

    @Test
    public void whenRootIsDeniedGrantingShowsTheError() throws Exception {
        // Set before the wizard starts; setUp has already cleared the cached root result, so the
        // step checks root again.
        System.setProperty("roottools.denied", "true");
        WizardPager w = superUserStep(R.id.radio_wizard_super_user_grant);
        Wizard.next(w);
        assertEquals("StepSuperUser", Wizard.stepName(w));
        assertEquals(w.getString(R.string.wizard_super_user_error), ShadowToast.getTextOfLatestToast());
    }
}
