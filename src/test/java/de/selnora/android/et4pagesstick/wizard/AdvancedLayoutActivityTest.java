/*
 * Robolectric tests of AdvancedLayoutActivity as opened from the basic-settings step. setUp builds
 * the activity from the intent that the step's advanced button starts, and shown looks up its
 * layout fragment, whose child fragments vp1 to vp3 each edit one viewport. The helpers pick
 * spinner entries, answer document pickers and press save, waiting until the checking text is
 * hidden. Each test then reads the saved viewports from InternalSettings, mostly after
 * Wizard.restartApp, as a new process would.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ViewportSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the advanced layout, opened from Basic setting's button. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedLayoutActivityTest {

    private static final String VIDEO = "content://com.android.externalstorage.documents/document/primary%3AMovies%2Floop.mp4";
    private static final String AUTOPLAY = "content://com.android.externalstorage.documents/tree/primary%3AAutoplay";

    private ActivityController<AdvancedLayoutActivity> mController;
    private AdvancedLayoutActivity mActivity;
    private Fragment mStep;

    @Before
    public void setUp() throws Exception {
        Wizard.restartApp();
        WizardPager w = Wizard.visit(StepBasicSetting.class);
        Wizard.click(w, R.id.btn_wizard_basic_setting_advanced);
        Intent intent = shadowOf(w).getNextStartedActivity();
        mController = Robolectric.buildActivity(AdvancedLayoutActivity.class, intent).setup();
        shown();
    }

    private void shown() {
        mActivity = mController.get();
        // The 300 ms idle lets the activity attach its fragment before the lookup; shown is called
        // again after a recreate because the controller then holds a new activity.
        Wizard.idle(300);
        mStep = mActivity.getSupportFragmentManager().findFragmentByTag("tag_advanced_layout_frag");
    }

    private <T extends View> T view(Fragment frag, int id) {
        return frag.getView().findViewById(id);
    }

    private Fragment viewport(int id) {
        return mStep.getChildFragmentManager().findFragmentById(id);
    }

    private void select(Fragment frag, int spinner, int position) {
        ((Spinner) view(frag, spinner)).setSelection(position);
        // idle(0) lets what the selection triggers run before the next step.
        Wizard.idle(0);
    }

    /** Presses the button that opens a picker and answers the picker with the given document. */
    private void pick(Fragment frag, int button, String uri) {
        view(frag, button).performClick();
        Intent picker = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // The flags match a document picker's answer, granting read access that can be persisted.
        shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        Wizard.idle(0);
    }

    private void save() throws Exception {
        view(mStep, R.id.btn_save).performClick();
        // Save runs its checks asynchronously; the checking text turning GONE marks them done,
        // whether they passed or not.
        assertTrue(Wizard.await(() -> view(mStep, R.id.txt_checking).getVisibility() == View.GONE));
    }

    @Test
    public void aTwoViewportLayoutIsSavedAsHostActivityReadsItOnceComplete() throws Exception {
        Fragment vp1 = viewport(R.id.vp1_fragment);
        Fragment vp2 = viewport(R.id.vp2_fragment);
        // Layout position 3 shows two viewports, vp2 visible and vp3 hidden, and is saved as
        // layout v_1_1.
        select(mStep, R.id.spinner_layout, 3);
        assertEquals(View.VISIBLE, vp2.getView().getVisibility());
        assertEquals(View.GONE, viewport(R.id.vp3_fragment).getView().getVisibility());
        Wizard.type(view(vp1, R.id.vp_code), "demo");
        // Mode position 2 with source position 1 is a media player reading a local file, and no
        // file has been picked yet.
        select(vp2, R.id.vp_mode, 2);
        select(vp2, R.id.vp_source, 1);
        save();
        // Save refuses the incomplete viewport with a toast and keeps the activity open.
        assertEquals(mActivity.getString(R.string.wizard_adv_error_incomplete_config), ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.isFinishing());

        pick(vp2, R.id.vp_choose_file, VIDEO);
        Wizard.type(view(mStep, R.id.screensaver_code), "hotel");
        pick(mStep, R.id.autoplay_choose_dir, AUTOPLAY);
        save();
        assertTrue(mActivity.isFinishing());

        Wizard.restartApp();
        InternalSettings iset = InternalSettings.get(mActivity);
        // Read after a restart, so the values must come from storage and not from the live
        // singletons.
        assertEquals("v_1_1", iset.getLayout());
        ViewportSettings web = iset.getViewport("1");
        assertEquals("web/code/demo/https://pages.example/de/alpenregion/tv/start",
                web.getMode() + "/" + web.getSource() + "/" + web.getActivationCode() + "/" + web.getUrl());
        ViewportSettings video = iset.getViewport("2");
        assertEquals("mediaplayer/local/" + VIDEO, video.getMode() + "/" + video.getSource() + "/" + video.getFile());
        ViewportSettings screensaver = iset.getViewport("screensaver");
        assertEquals("slideshow/code/hotel/https://pages.example/en/seenland/tv_nogallery/hotel", screensaver.getMode() + "/"
                + screensaver.getSource() + "/" + screensaver.getActivationCode() + "/" + screensaver.getUrl());
        // The autoplay directory is stored with source local-dir and the picked tree URI.
        assertEquals("local-dir/" + AUTOPLAY, iset.getViewport("autoplay").getSource() + "/" + iset.getViewport("autoplay").getFile());
    }

    @Test
    public void aCameraViewportIsSavedWithoutASource() throws Exception {
        select(mStep, R.id.spinner_layout, 3);
        Wizard.type(view(viewport(R.id.vp1_fragment), R.id.vp_code), "demo");
        // Mode position 3, the camera, needs no file or source, so save succeeds with only vp1's
        // code filled in.
        select(viewport(R.id.vp2_fragment), R.id.vp_mode, 3);
        save();
        assertTrue(mActivity.isFinishing());

        Wizard.restartApp();
        assertEquals(ViewportSettings.MODE_CAMERA, InternalSettings.get(mActivity).getViewport("2").getMode());
    }

    @Test
    public void aDirectoryPickedWhileTheScreenTurnsIsTaken() throws Exception {
        view(mStep, R.id.autoplay_choose_dir).performClick();
        // The request code is kept because the answer is delivered to the recreated activity, as
        // after a screen rotation.
        int request = shadowOf(mActivity).getNextStartedActivityForResult().requestCode;
        mController.recreate();
        shown();
        shadowOf(mActivity).callOnActivityResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(AUTOPLAY)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        save();
        assertTrue(mActivity.isFinishing());
        // No restartApp here: the current settings singleton already shows the directory.
        assertEquals(AUTOPLAY, InternalSettings.get(mActivity).getViewport("autoplay").getFile());
    }
}
