/*
 * A wizard step that shows common browser, screensaver, camera, volume and touch settings, fills
 * them from two settings stores when the step becomes visible, and writes them back when it is
 * hidden. onCreateView inflates a shared step frame, nests this step's layout inside it and caches
 * the widgets. onStepVisible fills those widgets and attaches the check listener, and
 * onStepInVisible reads them back and saves both stores. updateUI decides which dependent controls
 * are enabled or shown from the current checkbox states; it runs on load, when a relevant box
 * changes and after each volume button press. Two static helpers convert the safe-browsing host
 * whitelist between a list and comma-separated text.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.ixriria.materialstepper.AbstractStep;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;
import de.selnora.android.et4pagesstick.util.SimpleSpinnerItem;
import de.selnora.android.et4pagesstick.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Wizard step whose widget fields are assigned only in onCreateView, so every other method that
 * touches them needs the view to have been created first.
 */
public class StepCommonSettings extends AbstractStep {

    CheckBox mChkKeepBrowserData;
    CheckBox mChkAddressBar;
    CheckBox mChkKidsMode;
    CheckBox mChkMonitoring;
    CheckBox mChkAllowSettingsUpdate;
    CheckBox mChkUseBgm;
    CheckBox mChkUseTouchMe2;
    CheckBox mChkUseTutorial;
    CheckBox mChkSafeBrowsing;
    CheckBox mChkUseVolume;
    CheckBox mChkUseCamera;
    CheckBox mChkUseCameraToStopScreensaver;
    CheckBox mChkUseCameraAudience;
    CheckBox mChkUseCameraAutoKids;
    CheckBox mChkUseCameraBeep;
    CheckBox mChkUseCameraPreview;
    TextInputLayout mEditBgmUrl;
    TextInputLayout mEditTutorialUrl;
    TextView mVolumeDisplay;
    TextInputLayout mEditTouchMe2Timeout;
    TextInputLayout mEditTouchMe2Repeat;
    LinearLayout mVolumeGroup;
    Spinner spVideoViewMode;
    /**
     * Created on the first volume button press and released in onDestroy; it stays null if neither
     * button is ever pressed.
     */
    private ToneGenerator volumeBeepToneGen;
    TextInputLayout mEditWebViewScale;
    TextInputLayout mEditSafeBrowsingWhiteList;

    LinearLayout mTouchMe2Group;

    /**
     * Shared by the checkboxes that control other widgets. Only the seven listed IDs trigger
     * updateUI, so a box not in this list changes nothing else even if the listener were attached
     * to it.
     */
    CompoundButton.OnCheckedChangeListener mCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if ((buttonView.getId() == R.id.check_wizard_screensaver_use_bgm)
                    || (buttonView.getId() == R.id.check_wizard_screensaver_use_tutorial)
                    || (buttonView.getId() == R.id.check_wizard_screensaver_use_volume)
                    || (buttonView.getId() == R.id.check_wizard_screensaver_use_camera)
                    || (buttonView.getId() == R.id.check_wizard_screensaver_kids_mode)
                    || (buttonView.getId() == R.id.check_wizard_use_touchme2)
                    || (buttonView.getId() == R.id.check_wizard_screensaver_safe_browsing)
                ) {
                updateUI();
            }
        }
    };

    /**
     * Changes the real music stream volume at once, one step per press, so what onStepInVisible
     * later saves is the live stream level rather than a separate field. The flags argument 0 asks
     * for no system volume UI.
     */
    View.OnClickListener mVolumeRaiseOrLowerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getAudio().adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    v.getId()==R.id.wizard_screensaver_volume_raise ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                    0);
            if (volumeBeepToneGen==null) {
                volumeBeepToneGen = new ToneGenerator(
                    AudioManager.STREAM_MUSIC,
                    ToneGenerator.MAX_VOLUME);
            }
            // The tone plays on the music stream at the generator's maximum relative level, so the
            // beep's loudness follows the level just set and lets the user hear it.
            volumeBeepToneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 150); // 150 Milliseconds
            // Refreshes the "current / max" volume text after the change.
            updateUI();
        }
    };

    @Override
    public String name() {
        // Step title comes from the fragment arguments under "key_name", with an empty string when
        // that key is absent.
        return getArguments().getString("key_name", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts are inflated with attachToRoot false; the content view is then added by
        // hand into the frame's holder_content, and root is what gets returned.
        View root = inflater.inflate(R.layout.wizard_step, container, false);
        View child = inflater.inflate(R.layout.wizard_step_holder_common_settings, container, false);
        ((FrameLayout)root.findViewById(R.id.holder_content)).addView(child);

        mChkKeepBrowserData = (CheckBox)child.findViewById(R.id.check_wizard_screensaver_keep_browser_data);
        mChkSafeBrowsing = (CheckBox)child.findViewById(R.id.check_wizard_screensaver_safe_browsing);
        mChkAddressBar = (CheckBox)child.findViewById(R.id.check_wizard_screensaver_address_bar);
        mChkKidsMode = (CheckBox)child.findViewById(R.id.check_wizard_screensaver_kids_mode);
        mChkMonitoring = (CheckBox)child.findViewById(R.id.check_wizard_screensaver_health_monitoring);
        mChkAllowSettingsUpdate = (CheckBox)child.findViewById(R.id.check_wizard_screensaver_allow_settings_update);
        mChkUseBgm = (CheckBox)child.findViewById(R.id.check_wizard_screensaver_use_bgm);
        mEditBgmUrl = (TextInputLayout)child.findViewById(R.id.edit_wizard_screensaver_bgm_url);
        mChkUseTutorial = (CheckBox)child.findViewById(R.id.check_wizard_screensaver_use_tutorial);
        mEditTutorialUrl = (TextInputLayout)child.findViewById(R.id.edit_wizard_screensaver_tutorial_url);
        mChkUseVolume = (CheckBox)child.findViewById(R.id.check_wizard_screensaver_use_volume);
        mVolumeGroup = (LinearLayout)child.findViewById(R.id.wizard_screensaver_volume_group);
        mVolumeDisplay = (TextView)child.findViewById(R.id.wizard_screensaver_volume_display);
        mChkUseCamera = (CheckBox)child.findViewById(R.id.check_wizard_screensaver_use_camera);
        mChkUseCameraToStopScreensaver = (CheckBox)child.findViewById(R.id.check_wizard_screensaver_use_camera_stop_screensaver);
        mChkUseCameraAudience = (CheckBox)child.findViewById(R.id.check_wizard_screensaver_use_camera_audience);
        mChkUseCameraAutoKids = (CheckBox)child.findViewById(R.id.check_wizard_screensaver_use_camera_auto_kids);
        mChkUseCameraBeep = (CheckBox)child.findViewById(R.id.check_wizard_screensaver_use_camera_beep);
        mChkUseCameraPreview = (CheckBox)child.findViewById(R.id.check_wizard_screensaver_use_camera_preview);
        mChkUseTouchMe2 = (CheckBox)child.findViewById(R.id.check_wizard_use_touchme2);
        mTouchMe2Group = (LinearLayout)child.findViewById(R.id.wizard_touchme2_group);
        mEditTouchMe2Timeout = (TextInputLayout)child.findViewById(R.id.edit_wizard_touchme2_timeout);
        mEditTouchMe2Repeat = (TextInputLayout)child.findViewById(R.id.edit_wizard_touchme2_repeat);
        mEditWebViewScale = (TextInputLayout)child.findViewById(R.id.edit_wizard_webviewscale);
        mEditSafeBrowsingWhiteList = (TextInputLayout)child.findViewById(R.id.edit_wizard_safe_browsing_white_list);
        spVideoViewMode = (Spinner)child.findViewById(R.id.sp_video_view_mode);
        // The first item carries a null value, which stands for the default mode; the selected
        // item's value is what onStepInVisible stores as the video view mode.
        List<SimpleSpinnerItem> modes = new ArrayList<>();
        modes.add(new SimpleSpinnerItem(null, "(Standard)"));
        modes.add(new SimpleSpinnerItem("surface", "Surface (Performance)"));
        modes.add(new SimpleSpinnerItem("texture", "Texture (integrierbar)"));
        ArrayAdapter<SimpleSpinnerItem> modesAdapter = new ArrayAdapter<SimpleSpinnerItem>(getContext(), android.R.layout.simple_spinner_dropdown_item, modes);
        spVideoViewMode.setAdapter(modesAdapter);

        // Both buttons share one listener, which tells raise from lower by view ID.
        child.findViewById(R.id.wizard_screensaver_volume_raise).setOnClickListener(mVolumeRaiseOrLowerClick);
        child.findViewById(R.id.wizard_screensaver_volume_lower).setOnClickListener(mVolumeRaiseOrLowerClick);

        return root;
    }

    @Override
    public void onStepVisible() {
        InternalSettings iset = InternalSettings.get(getContext());
        ScreenSaverSettings settings = ScreenSaverSettings.get(getContext());

        mChkKeepBrowserData.setChecked(iset.isKeepBrowserData());
        mChkSafeBrowsing.setChecked(iset.isSafeBrowsing());
        mChkAddressBar.setChecked(iset.isAddressBar());
        mChkKidsMode.setChecked(iset.isKidsMode());
        mChkMonitoring.setChecked(iset.isMonitoring());
        mChkAllowSettingsUpdate.setChecked(iset.isAllowSettingsUpdate());
        mChkUseBgm.setChecked(settings.useBgm());
        // A stored volume of -1 means no volume is set; any other value ticks the box.
        mChkUseVolume.setChecked(iset.getVolume() != -1);
        mChkUseTutorial.setChecked(settings.useTutorial());
        mChkUseCamera.setChecked(iset.useCamera());
        mChkUseCameraToStopScreensaver.setChecked(iset.useCameraToStopScreensaver());
        mChkUseCameraAudience.setChecked(iset.useCameraAudience());
        mChkUseCameraAutoKids.setChecked(iset.useCameraAutoKids());
        mChkUseCameraBeep.setChecked(iset.useCameraBeep());
        mChkUseCameraPreview.setChecked(iset.useCameraPreview());
        mChkUseTouchMe2.setChecked(iset.useTouchMe2());
        Utils.setTextInInputLayout(settings.getBgmUrl(), mEditBgmUrl);
        Utils.setTextInInputLayout(settings.getTutorialUrl(), mEditTutorialUrl);
        Utils.setTextInInputLayout(String.valueOf(iset.getTouchMe2Timeout()), mEditTouchMe2Timeout);
        Utils.setTextInInputLayout(String.valueOf(iset.getTouchMe2Repeat()), mEditTouchMe2Repeat);
        Utils.setTextInInputLayout(String.valueOf(iset.getWebViewScale()), mEditWebViewScale);
        // A null or empty stored list shows as an empty field.
        Utils.setTextInInputLayout(listToCommaList(iset.getSafeBrowsingHostWhiteList()), mEditSafeBrowsingWhiteList);

        // Moves each cursor to the end of the prefilled text, so typing continues after the
        // current value.
        Utils.cursorEndTextInPutLayout(mEditBgmUrl);
        Utils.cursorEndTextInPutLayout(mEditTutorialUrl);
        Utils.cursorEndTextInPutLayout(mEditTouchMe2Timeout);
        Utils.cursorEndTextInPutLayout(mEditTouchMe2Repeat);
        Utils.cursorEndTextInPutLayout(mEditWebViewScale);

        Utils.cursorEndTextInPutLayout(mEditSafeBrowsingWhiteList);

        // Selects the spinner item whose value matches the stored mode.
        StepAdvancedLayout.setSelectedSimpleSpinnerItemByValue(spVideoViewMode, iset.getVideoViewMode());

        // Listeners are attached only after all setChecked calls above, so filling the form does
        // not run updateUI once per box; the single updateUI at the end applies the loaded state.
        mChkUseBgm.setOnCheckedChangeListener(mCheckChangeListener);
        mChkUseVolume.setOnCheckedChangeListener(mCheckChangeListener);
        mChkUseTutorial.setOnCheckedChangeListener(mCheckChangeListener);
        mChkUseCamera.setOnCheckedChangeListener(mCheckChangeListener);
        mChkUseTouchMe2.setOnCheckedChangeListener(mCheckChangeListener);
        mChkKidsMode.setOnCheckedChangeListener(mCheckChangeListener);
        mChkSafeBrowsing.setOnCheckedChangeListener(mCheckChangeListener);

        // Called before updateUI, which reads the current stream volume for the display.
        AppContext.setVolumeAsConfigured(getContext());
        mChkUseVolume.requestFocus();

        updateUI();
    }

    @Override
    public void onStepInVisible() {
        // Screensaver settings are saved first, then the internal settings.
        ScreenSaverSettings settings = ScreenSaverSettings.get(getContext());
        settings.setUseBgm(mChkUseBgm.isChecked());
        settings.setBgmUrl(Utils.getTextFromInputLayout(mEditBgmUrl));
        settings.setUseTutorial(mChkUseTutorial.isChecked());
        settings.setTutorialUrl(Utils.getTextFromInputLayout(mEditTutorialUrl));
        settings.saveSettings();

        InternalSettings iset = InternalSettings.get(getContext());
        iset.setKeepBrowserData(mChkKeepBrowserData.isChecked());
        iset.setSafeBrowsing(mChkSafeBrowsing.isChecked());
        iset.setAddressBar(mChkAddressBar.isChecked());
        iset.setKidsMode(mChkKidsMode.isChecked());
        iset.setMonitoring(mChkMonitoring.isChecked());
        iset.setAllowSettingsUpdate(mChkAllowSettingsUpdate.isChecked());
        iset.setUseCamera(mChkUseCamera.isChecked());
        iset.setUseCameraToStopScreensaver(mChkUseCameraToStopScreensaver.isChecked());
        iset.setUseCameraAudience(mChkUseCameraAudience.isChecked());
        iset.setUseCameraAutoKids(mChkUseCameraAutoKids.isChecked());
        iset.setUseCameraBeep(mChkUseCameraBeep.isChecked());
        iset.setUseCameraPreview(mChkUseCameraPreview.isChecked());
        // Stores the live music stream level, which the buttons changed directly; an unticked box
        // stores -1, which onStepVisible reads back as unticked. Example: stream at 7 of 15 with
        // the box ticked stores 7.
        iset.setVolume(mChkUseVolume.isChecked() ? getAudio().getStreamVolume(AudioManager.STREAM_MUSIC) : -1);

        iset.setUseTouchMe2(mChkUseTouchMe2.isChecked());
        // An empty field, or one that holds no int, keeps the stored value. Other text is parsed
        // as a decimal integer.
        String value = Utils.getTextFromInputLayout(mEditTouchMe2Timeout);
        if (value.matches(Utils.INT_FIELD)) {
            iset.setTouchMe2Timeout(Integer.valueOf(value));
        }
        value = Utils.getTextFromInputLayout(mEditTouchMe2Repeat);
        if (value.matches(Utils.INT_FIELD)) {
            iset.setTouchMe2Repeat(Integer.valueOf(value));
        }
        value = Utils.getTextFromInputLayout(mEditWebViewScale);
        if (value.matches(Utils.INT_FIELD)) {
            iset.setWebViewScale(Integer.valueOf(value));
        }
        // Whitespace around hosts is dropped; a field with no hosts stores null.
        iset.setSafeBrowsingHostWhiteList(commaListToList(Utils.getTextFromInputLayout(mEditSafeBrowsingWhiteList)));
        // The default spinner item yields a null mode value.
        iset.setVideoViewMode(StepAdvancedLayout.getSelectedSimpleSpinnerItemValue(spVideoViewMode));
        iset.saveSettings(getContext());

        // Clears the listener from these three boxes; the other four keep mCheckChangeListener
        // until onStepVisible sets it again.
        mChkUseBgm.setOnCheckedChangeListener(null);
        mChkUseTutorial.setOnCheckedChangeListener(null);
        mChkUseCamera.setOnCheckedChangeListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the tone generator only if a volume press ever created it.
        if (volumeBeepToneGen != null) {
            volumeBeepToneGen.release();
        }
    }

    /**
     * Camera sub-options are enabled and focusable only while the camera box is ticked, and
     * auto-kids also needs kids mode. Example: camera on, kids mode off leaves stop-screensaver,
     * audience, beep and preview usable but auto-kids greyed out. Disabled boxes keep their
     * checked state and are still saved. Focusability follows enabled so focus navigation skips
     * greyed-out boxes.
     */
    void updateUI() {
        mChkUseCameraToStopScreensaver.setEnabled(mChkUseCamera.isChecked());
        mChkUseCameraToStopScreensaver.setFocusable(mChkUseCamera.isChecked());
        mChkUseCameraAudience.setEnabled(mChkUseCamera.isChecked());
        mChkUseCameraAudience.setFocusable(mChkUseCamera.isChecked());
        mChkUseCameraAutoKids.setEnabled(mChkUseCamera.isChecked() && mChkKidsMode.isChecked());
        mChkUseCameraAutoKids.setFocusable(mChkUseCamera.isChecked() && mChkKidsMode.isChecked());
        mChkUseCameraBeep.setEnabled(mChkUseCamera.isChecked());
        mChkUseCameraBeep.setFocusable(mChkUseCamera.isChecked());
        mChkUseCameraPreview.setEnabled(mChkUseCamera.isChecked());
        mChkUseCameraPreview.setFocusable(mChkUseCamera.isChecked());

        // URL fields are enabled only while their box is ticked; their text is saved either way.
        Utils.setTextInputLayoutEnabled(mEditBgmUrl, mChkUseBgm.isChecked());
        Utils.setTextInputLayoutEnabled(mEditTutorialUrl, mChkUseTutorial.isChecked());

        // Volume buttons are hidden entirely, not just disabled, while volume is unticked.
        mVolumeGroup.setVisibility(mChkUseVolume.isChecked() ? View.VISIBLE : View.GONE);
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale; for example a level of
        // 7 on a stream with a maximum of 15 shows "7 / 15".
        mVolumeDisplay.setText(String.format(Locale.ENGLISH, "%d / %d",
                getAudio().getStreamVolume(AudioManager.STREAM_MUSIC),
                getAudio().getStreamMaxVolume(AudioManager.STREAM_MUSIC)));

        mTouchMe2Group.setVisibility(mChkUseTouchMe2.isChecked() ? View.VISIBLE : View.GONE);

        // The whitelist field is shown only while safe browsing is ticked.
        mEditSafeBrowsingWhiteList.setVisibility(mChkSafeBrowsing.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up the audio service through the application context.
     */
    private AudioManager getAudio() {
        return (AudioManager)getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Never returns null: a null or empty list gives "". Items are joined with a bare comma, so
     * ["a.com","b.org"] becomes "a.com,b.org".
     */
    @NonNull
    public static String listToCommaList(@Nullable List<String> list) {
        if (list == null || list.size() == 0) {
            return "";
        }
        return TextUtils.join(",", list);
    }

    /**
     * Null input gives null. Each comma-separated piece is trimmed and empty pieces are skipped,
     * so " a.com , ,b.org " yields ["a.com","b.org"]. Text with no hosts, such as "" or " , ",
     * yields null rather than an empty list, which listToCommaList turns back into "".
     */
    @Nullable
    public static List<String> commaListToList(@Nullable String s) {
        if (s == null) {
            return null;
        }
        List<String> ret = null;
        // Trimming first keeps surrounding spaces out of the first and last items; an empty string
        // splits to one empty piece, which the loop skips.
        s = s.trim();
        ret = new ArrayList<>();
        String[] split = s.split(",");
        for (String item : split) {
            item = item.trim();
            if (item.length() == 0) {
                continue;
            }
            ret.add(item);
        }
        // Turns a result with no hosts into null, so callers get either null or a non-empty list.
        if (ret.size() == 0) {
            ret = null;
        }
        return ret;
    }
}
