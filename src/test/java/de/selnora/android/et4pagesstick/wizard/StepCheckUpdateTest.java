/*
 * Tests the update check step. When nothing newer is offered, it reports no update and a
 * successful connection check, and the user may go on to the finish step. offerNewerVersion()
 * points the update source at a directory holding a newer APK through a system property. It
 * returns where the app is expected to store the download. That download must match the offered
 * file byte for byte and be installed with pm over root, or, when a second property refuses root,
 * through the system install prompt. tearDown clears both properties.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.content.Intent;
import android.widget.TextView;

import com.stericson.RootShell.execution.Shell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.InternalSettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the connection check against check.example and the update check against the update service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StepCheckUpdateTest {

    /**
     * The package file name. It is read from the offered directory and expected in the app's APK
     * folder.
     */
    private static final String NEWER = "de.selnora.android.et4pagesstick_163.apk";

    @Before
    public void setUp() throws Exception {
        Wizard.restartApp();
    }

    @After
    public void tearDown() {
        // System properties are process wide. Without clearing them, the next test would still see
        // the newer version or refused root.
        System.clearProperty("standin.update.dir");
        System.clearProperty("roottools.denied");
    }

    /**
     * Reads a view's shown text, used inside polling conditions.
     */
    private static String text(WizardPager w, int id) {
        return ((TextView) Wizard.view(w, id)).getText().toString();
    }

    /** Offers version 163 and returns the file that the app downloads it to. */
    private static File offerNewerVersion() {
        // A relative path, resolved against the working directory. The same directory is read back
        // below to compare bytes.
        System.setProperty("standin.update.dir", "stubs/data/update-newer");
        return new File(AppContext.getApkFolder(RuntimeEnvironment.getApplication()), NEWER);
    }

    @Test
    public void anUpToDateAppShowsNoUpdateAndTheConnectionCheck() throws Exception {
        WizardPager w = Wizard.visit(StepCheckUpdate.class);
        // Both texts change asynchronously, so the test polls until both show their expected
        // strings together.
        assertTrue(Wizard.await(() -> text(w, R.id.txt_wizard_step_update_check_info).equals(w.getString(R.string.wizard_check_update_txt_info_no_update))
                && text(w, R.id.txt_wizard_step_update_check_connection_status).equals(w.getString(R.string.wizard_check_update_txt_internet_check_success))));
        Wizard.next(w);
        assertEquals("StepFinish", Wizard.stepName(w));
    }

    @Test
    public void aNewerVersionIsDownloadedAndInstalledThroughRoot() throws Exception {
        File apk = offerNewerVersion();
        WizardPager w = Wizard.visit(StepCheckUpdate.class);
        // The number of root commands run so far. Only commands issued after it are checked.
        int before = Shell.getExecutedCommands().size();
        // With a newer version on offer, the step downloads and installs it and finishes the
        // wizard by itself.
        assertTrue(Wizard.await(w::isFinishing));
        // The progress text ends at the download string followed by " 100%".
        assertEquals(w.getString(R.string.wizard_check_update_txt_info_download) + " 100%", text(w, R.id.txt_wizard_step_update_check_info));
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/update-newer/et4pagesstick", NEWER).toPath()), Files.readAllBytes(apk.toPath()));
        // Exactly one pm command must follow: a reinstall with -r of the downloaded file, named by
        // absolute path.
        assertTrue(Wizard.await(() -> Wizard.rootCommands(before, "pm").equals(Arrays.asList("pm install -r " + apk.getAbsolutePath()))));
        assertEquals(w.getString(R.string.update_toast_root_update_started), ShadowToast.getTextOfLatestToast());
        // the wizard shows again after the update
        Wizard.restartApp();
        // The flag read here is set, so the wizard comes back after the update.
        assertTrue(InternalSettings.get(w).isShowDialogAgain());
    }

    @Test
    public void withoutRootTheInstallPromptOpens() throws Exception {
        File apk = offerNewerVersion();
        // Root is refused, so the step falls back to the system installer.
        System.setProperty("roottools.denied", "true");
        WizardPager w = Wizard.visit(StepCheckUpdate.class);
        // A one-slot array lets the lambda hand out the intent it found; a lambda cannot assign a
        // local variable.
        Intent[] prompt = new Intent[1];
        // Each poll consumes the next started activity, so intents with other actions are passed
        // over until a VIEW intent appears.
        assertTrue(Wizard.await(() -> (prompt[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(prompt[0].getAction())));
        // The prompt names the downloaded file by file URI, with the package archive MIME type.
        assertEquals("file://" + apk.getAbsolutePath(), prompt[0].getDataString());
        assertEquals("application/vnd.android.package-archive", prompt[0].getType());
        // continue prompts once more, then lets the user on
        Wizard.next(w);
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        Wizard.next(w);
        assertEquals("StepFinish", Wizard.stepName(w));
    }
}
