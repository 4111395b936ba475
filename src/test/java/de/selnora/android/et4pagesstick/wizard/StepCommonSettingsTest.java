/*
 * Tests a round trip through the common settings step. It ticks boxes, types values and moves on.
 * After Wizard.restartApp() it checks what the settings objects hold. It then opens the step again
 * and checks that the views show the saved values. It also checks that the whitelist field appears
 * only once safe browsing is ticked.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 7: the general options are saved and read back on the next visit. */
@RunWith(RobolectricTestRunner.class)
public class StepCommonSettingsTest {


    /**
     * Wizard.view's result type follows the target, so no cast is written here.
     */
    private static CheckBox box(WizardPager w, int id) {
        return Wizard.view(w, id);
    }

    @Test
    public void whatIsEnteredIsSavedAndReadBack() throws Exception {
        Wizard.restartApp();
        WizardPager w = Wizard.visit(StepCommonSettings.class);
        // The whitelist field is hidden until safe browsing is ticked.
        assertEquals(View.GONE, Wizard.view(w, R.id.edit_wizard_safe_browsing_white_list).getVisibility());
        box(w, R.id.check_wizard_screensaver_keep_browser_data).setChecked(true);
        box(w, R.id.check_wizard_screensaver_safe_browsing).setChecked(true);
        assertEquals(View.VISIBLE, Wizard.view(w, R.id.edit_wizard_safe_browsing_white_list).getVisibility());
        // Spaces and the empty entry are dropped on save. " pages.example, ,static.example "
        // becomes two hosts, shown back joined by commas with no spaces.
        Wizard.type(w, R.id.edit_wizard_safe_browsing_white_list, " pages.example, ,static.example ");
        box(w, R.id.check_wizard_screensaver_use_bgm).setChecked(true);
        Wizard.type(w, R.id.edit_wizard_screensaver_bgm_url, "https://static.example/bgm.mp3");
        box(w, R.id.check_wizard_use_touchme2).setChecked(true);
        Wizard.type(w, R.id.edit_wizard_touchme2_timeout, "45");
        box(w, R.id.check_wizard_screensaver_use_volume).setChecked(true);
        // The button raises the music stream. The level read next is what must be saved.
        Wizard.click(w, R.id.wizard_screensaver_volume_raise);
        int volume = ((AudioManager) w.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        ((Spinner) Wizard.view(w, R.id.sp_video_view_mode)).setSelection(2);
        Wizard.next(w);

        Wizard.restartApp();
        InternalSettings iset = InternalSettings.get(w);
        assertTrue(iset.isKeepBrowserData());
        assertEquals(Arrays.asList("pages.example", "static.example"), iset.getSafeBrowsingHostWhiteList());
        assertEquals(45, iset.getTouchMe2Timeout());
        // The saved volume equals the music stream level read after the raise.
        assertEquals(volume, iset.getVolume());
        assertEquals("texture", iset.getVideoViewMode());
        assertEquals("https://static.example/bgm.mp3", ScreenSaverSettings.get(w).getBgmUrl());

        // A second visit builds the views from what was saved.
        w = Wizard.visit(StepCommonSettings.class);
        assertTrue(box(w, R.id.check_wizard_screensaver_safe_browsing).isChecked());
        assertEquals("pages.example,static.example", Wizard.text(w, R.id.edit_wizard_safe_browsing_white_list));
        assertTrue(box(w, R.id.check_wizard_screensaver_use_bgm).isChecked());
        assertEquals("45", Wizard.text(w, R.id.edit_wizard_touchme2_timeout));
        assertEquals(2, ((Spinner) Wizard.view(w, R.id.sp_video_view_mode)).getSelectedItemPosition());
        // A box never touched stays unticked after the reload.
        assertFalse(box(w, R.id.check_wizard_screensaver_kids_mode).isChecked());
    }
}
