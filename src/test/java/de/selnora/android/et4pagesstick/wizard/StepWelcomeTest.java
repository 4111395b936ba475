/*
 * Robolectric tests of the welcome step, started without the password step. They check the
 * password length rules and changing a stored password. They check that importing a JSON settings
 * file through the document picker finishes the wizard and starts MainPageActivity with the
 * imported values. They also check that starting the step on a device where the root command works
 * makes the app device owner with lock task allowed.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.stericson.RootShell.execution.Shell;

import org.apache.commons.lang3.StringUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import de.selnora.android.et4pagesstick.AdminReceiver;
import de.selnora.android.et4pagesstick.MainPageActivity;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the welcome step with the password, the settings import and the device-owner attempt. */
@RunWith(RobolectricTestRunner.class)
public class StepWelcomeTest {

    @Before
    public void setUp() throws Exception {
        Wizard.restartApp();
    }

    /**
     * Types into the password field and presses continue, so the step's validation runs.
     */
    private static void enterPassword(WizardPager w, String password) {
        Wizard.type(w, R.id.edit_wizard_welcome_password, password);
        Wizard.next(w);
    }

    @Test
    public void aPasswordOfFiveToHundredCharactersIsSetAndCanBeChanged() throws Exception {
        WizardPager w = Wizard.start(false);
        assertEquals(View.GONE, Wizard.view(w, R.id.btn_wizard_welcome_change_password).getVisibility());
        // Empty, four characters and 101 characters each keep the user on the step with their own
        // error; five characters is the shortest length accepted.
        enterPassword(w, "");
        assertEquals("Bitte legen Sie ein Passwort fest.", Wizard.error(w, R.id.edit_wizard_welcome_password));
        enterPassword(w, "abcd");
        assertEquals("Neues Passwort ist zu kurz.", Wizard.error(w, R.id.edit_wizard_welcome_password));
        // 101 characters is one over the hundred-character maximum.
        enterPassword(w, StringUtils.repeat('x', 101));
        assertEquals("Neues Passwort ist zu lang.", Wizard.error(w, R.id.edit_wizard_welcome_password));
        assertEquals("StepWelcome", Wizard.stepName(w));
        enterPassword(w, "abcde");
        assertEquals("StepInternet", Wizard.stepName(w));

        // with a password the field waits behind the change button, and an empty field keeps it
        Wizard.back(w);
        // With a stored password the field group stays hidden until change is pressed. Continuing
        // while it is hidden keeps the old password.
        assertEquals(View.GONE, Wizard.view(w, R.id.group_wizard_welcome_password).getVisibility());
        Wizard.next(w);
        assertEquals("StepInternet", Wizard.stepName(w));
        assertTrue(InternalSettings.get(w).getPassword().passwordMatches("abcde"));
        Wizard.back(w);
        Wizard.click(w, R.id.btn_wizard_welcome_change_password);
        assertEquals(View.VISIBLE, Wizard.view(w, R.id.group_wizard_welcome_password).getVisibility());
        // The new password replaces the old one, and the check after restartApp shows it was
        // saved.
        enterPassword(w, "neu-12345");
        Wizard.restartApp();
        assertTrue(InternalSettings.get(w).getPassword().passwordMatches("neu-12345"));
        assertFalse(InternalSettings.get(w).getPassword().passwordMatches("abcde"));
    }

    @Test
    public void importingASettingsFileRestartsTheAppConfigured() throws Exception {
        // Temporary file holding internal settings and screensaver settings in the import format.
        File file = File.createTempFile("et4-pages-app-settings", ".json");
        Files.write(file.toPath(), ("{\"internalSettings\": {\"showDialogAgain\": false, \"activationKey\": \"hotel\","
                + " \"homeUrl\": \"https://pages.example/en/seenland/tv_nogallery/hotel\"},"
                + " \"screenSaverSettings\": {\"terminal\": \"lobby\"}}").getBytes(StandardCharsets.UTF_8));
        WizardPager w = Wizard.start(false);
        Wizard.click(w, R.id.btn_wizard_welcome_import);
        // The import button starts an ACTION_OPEN_DOCUMENT picker for a result.
        Intent pick = shadowOf(w).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        // The picked document comes back as a file Uri, as a picker would return it.
        shadowOf(w).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Runs the posted work so the import can finish the wizard and start MainPageActivity.
        Wizard.idle(0);
        assertTrue(w.isFinishing());
        assertTrue(Wizard.started().contains(MainPageActivity.class.getName()));
        Wizard.restartApp();
        assertFalse(InternalSettings.get(w).isShowDialogAgain());
        assertEquals("hotel", InternalSettings.get(w).getActivationKey());
        assertEquals("https://pages.example/en/seenland/tv_nogallery/hotel", InternalSettings.get(w).getHomeUrl());
        assertEquals("lobby", ScreenSaverSettings.get(w).getTerminal());
    }

    @Test
    public void theRootShellMakesTheAppDeviceOwnerThatMayLockItsTask() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // a device where the root command works: afterwards the app is its owner
        shadowOf(dpm).setDeviceOwner(admin);
        // Command count before the start; merely starting the wizard runs the root command, with
        // no button pressed.
        int before = Shell.getExecutedCommands().size();
        Wizard.start(false);
        // await is needed because the command runs in the background.
        assertTrue(Wizard.await(() -> dpm.isLockTaskPermitted(app.getPackageName())));
        assertEquals(Arrays.asList("dpm set-device-owner de.selnora.android.et4pagesstick/.AdminReceiver"), Wizard.rootCommands(before, "dpm"));
        assertEquals(Arrays.asList(app.getPackageName()), Arrays.asList(dpm.getLockTaskPackages(admin)));
    }
}
