/*
 * Tests the tools of the last wizard step. pick() answers a document picker the step started, so
 * export and import run against a content URI that Robolectric backs with a temporary file. Other
 * tests cover several tools. Deleting settings restarts the main page with defaults. Reboot clears
 * the show-again flag and runs reboot over root. A ticked show-again box brings the wizard back.
 * Two app buttons launch their apps only once the packages are installed.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import com.stericson.RootShell.execution.Shell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.selnora.android.et4pagesstick.MainPageActivity;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the tools of the last step. */
@RunWith(RobolectricTestRunner.class)
public class StepFinishTest {

    @Before
    public void setUp() throws Exception {
        Wizard.restartApp();
    }

    /** Answers the picker that the step started last with the given document. */
    private static void pick(WizardPager w, String action, Uri document) {
        // Checks the action of the intent started for a result, so the wrong kind of picker fails
        // here.
        Intent picker = shadowOf(w).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        // RESULT_OK with the document URI in the data is the shape a document picker returns.
        shadowOf(w).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        Wizard.idle(0);
    }

    @Test
    public void exportedSettingsImportBackThroughWelcome() throws Exception {
        // Stored before export so that its value can be found in the written JSON.
        ScreenSaverSettings.get(RuntimeEnvironment.getApplication()).setTerminal("lobby");
        WizardPager w = Wizard.visit(StepFinish.class);
        // the documents provider keeps the chosen document in a file
        File file = File.createTempFile("et4-pages-app-settings", ".json");
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aet4-pages-app-settings.json");
        // Writes to the document URI land in the temporary file, letting the test read what was
        // exported.
        shadowOf(w.getContentResolver()).registerOutputStream(document, new FileOutputStream(file));
        Wizard.click(w, R.id.btn_wizard_finish_export);
        pick(w, Intent.ACTION_CREATE_DOCUMENT, document);
        assertEquals(w.getString(R.string.wizard_finish_export_success), ShadowToast.getTextOfLatestToast());
        // The export holds the terminal as JSON under the key "terminal".
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("\"terminal\":\"lobby\""));

        // Changed after export, so the import must bring back "lobby" for the test to pass.
        ScreenSaverSettings.get(w).setTerminal("anders");
        // A new wizard whose welcome page offers the import button.
        w = Wizard.start(false);
        // The same URI now reads back the exported file.
        shadowOf(w.getContentResolver()).registerInputStream(document, new FileInputStream(file));
        Wizard.click(w, R.id.btn_wizard_welcome_import);
        pick(w, Intent.ACTION_OPEN_DOCUMENT, document);
        // A successful import finishes the wizard.
        assertTrue(w.isFinishing());
        assertEquals("lobby", ScreenSaverSettings.get(w).getTerminal());
    }

    @Test
    public void deleteSettingsStartsTheAppAfresh() throws Exception {
        // A non-default key, so the reset can be seen.
        InternalSettings.get(RuntimeEnvironment.getApplication()).setActivationKey("hotel");
        WizardPager w = Wizard.visit(StepFinish.class);
        Wizard.click(w, R.id.btn_wizard_finish_delete_settings);
        assertTrue(w.isFinishing());
        assertTrue(Wizard.started().contains(MainPageActivity.class.getName()));
        Wizard.restartApp();
        // After deletion the key is back to its default and the wizard is due to show again.
        assertEquals("TT-h", InternalSettings.get(w).getActivationKey());
        assertTrue(InternalSettings.get(w).isShowDialogAgain());
        assertTrue(InternalSettings.get(w).clearCache());
    }

    @Test
    public void rebootMarksTheDeviceConfiguredAndRebootsThroughRoot() throws Exception {
        WizardPager w = Wizard.visit(StepFinish.class);
        // Before reboot the wizard is still due to show.
        assertTrue(InternalSettings.get(w).isShowDialogAgain());
        int before = Shell.getExecutedCommands().size();
        Wizard.click(w, R.id.btn_wizard_finish_reboot);
        // Only commands after the count taken above are compared. Exactly one "reboot" must have
        // run.
        assertEquals(java.util.Arrays.asList("reboot"), Wizard.rootCommands(before, "reboot"));
        // Reboot marks the device as configured, so the wizard no longer shows.
        assertFalse(InternalSettings.get(w).isShowDialogAgain());
    }

    @Test
    public void aTickedShowAgainBoxBringsTheWizardBackToAConfiguredDevice() throws Exception {
        // On a configured device the show-again box starts unticked.
        InternalSettings.get(RuntimeEnvironment.getApplication()).setShowDialogAgain(false);
        WizardPager w = Wizard.visit(StepFinish.class);
        CheckBox again = Wizard.view(w, R.id.check_wizard_finish_show_again);
        assertFalse(again.isChecked());
        again.setChecked(true);
        // Next on the last step finishes the wizard and saves the box.
        Wizard.next(w);
        assertTrue(w.isFinishing());
        Wizard.restartApp();
        assertTrue(InternalSettings.get(w).isShowDialogAgain());
    }

    @Test
    public void theTvSettingsAndTeamViewerButtonsOpenThoseAppsWhenInstalled() throws Exception {
        WizardPager w = Wizard.visit(StepFinish.class);
        // The second app's button stays hidden while its package is missing.
        assertEquals(View.GONE, Wizard.view(w, R.id.btn_wizard_finish_teamviewer).getVisibility());
        Wizard.click(w, R.id.btn_wizard_finish_tv_settings);
        // Without the TV settings package the button only shows a toast.
        assertEquals(w.getString(R.string.wizard_finish_notvsettings), ShadowToast.getTextOfLatestToast());

        install("com.droidlogic.tv.settings");
        install("com.teamviewer.host.market");
        // The step is left and entered again, so its buttons are set up with both packages
        // installed.
        Wizard.back(w);
        Wizard.goTo(w, StepFinish.class);
        // Drains earlier starts, so the list checked below holds only the two launches.
        Wizard.started();
        Wizard.click(w, R.id.btn_wizard_finish_tv_settings);
        assertEquals(View.VISIBLE, Wizard.view(w, R.id.btn_wizard_finish_teamviewer).getVisibility());
        Wizard.click(w, R.id.btn_wizard_finish_teamviewer);
        // Each button starts its package's launcher activity, in click order.
        assertEquals(java.util.Arrays.asList("com.droidlogic.tv.settings.Main", "com.teamviewer.host.market.Main"), Wizard.started());
    }

    /**
     * Registers a package with a ".Main" activity that answers MAIN and LAUNCHER, so the package
     * resolves a launcher activity like an installed app.
     */
    private static void install(String pkg) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }
}
