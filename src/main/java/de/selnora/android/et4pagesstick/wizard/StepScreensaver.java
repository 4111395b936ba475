/*
 * Shows and stores the screensaver settings as one wizard step: a master checkbox, ten feature
 * checkboxes, four numeric fields, four ticker-style text fields and a layout spinner.
 * onCreateView finds the widgets and fills the spinner with its fixed choices. onStepVisible
 * copies ScreenSaverSettings into the widgets, attaches the master-box listener and calls
 * updateUI. onStepInVisible copies the widgets back, saves, and detaches the listener. While the
 * master box is unchecked, updateUI disables every other checkbox and text field, yet their values
 * are still written back on hide.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.github.ixriria.materialstepper.AbstractStep;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;
import de.selnora.android.et4pagesstick.settings.TickerStyleSettings;
import de.selnora.android.et4pagesstick.util.SimpleSpinnerItem;
import de.selnora.android.et4pagesstick.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class StepScreensaver extends AbstractStep {

    /**
     * Widgets found by onCreateView are read by both step callbacks and by updateUI, so the view
     * must be created before the step is shown or hidden.
     */
    CheckBox mChkUseScreenSaver;
    CheckBox mChkUseAnimations;
    CheckBox mChkUseSmartImageCrop;
    CheckBox mChkUseDetailsOnTap;
    CheckBox mChkUseCity;
    CheckBox mChkUseTitle;
    CheckBox mChkUseLogo;
    CheckBox mChkUseQrCode;
    CheckBox mChkUseTouchMe;
    CheckBox mChkUseControls;
    CheckBox mChkUseCatCopyright;
    TextInputLayout mEditTimeOut;
    TextInputLayout mEditUpdateContent;
    TextInputLayout mEditChangeContent;
    TextInputLayout mEditPredefineQueryLimit;
    TextInputLayout mEditTickerTextSize;
    TextInputLayout mEditTickerTextColor;
    TextInputLayout mEditTickerBgColor;
    TextInputLayout mEditTickerShadowColor;
    Spinner mImageScreenLayoutSpinner;

    /**
     * Reacts only to the master screensaver box, switching all dependent widgets on or off through
     * updateUI.
     */
    CompoundButton.OnCheckedChangeListener mCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.check_wizard_screensaver_use_screensaver) {
                updateUI();
            }
        }
    };


    @Override
    public String name() {
        // The title comes from the fragment arguments under key_name, or an empty string when the
        // key is absent.
        return getArguments().getString("key_name", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.wizard_step, parent, false);

        // Inflated without attaching, then added to the shared frame's holder_content, so the
        // returned root wraps this layout in the common step frame.
        View child = inflater.inflate(R.layout.wizard_step_holder_screensaver, parent, false);
        ((FrameLayout)root.findViewById(R.id.holder_content)).addView(child);

        mChkUseScreenSaver = child.findViewById(R.id.check_wizard_screensaver_use_screensaver);
        mChkUseAnimations = child.findViewById(R.id.check_wizard_screensaver_use_animations);
        mChkUseSmartImageCrop = child.findViewById(R.id.check_wizard_screensaver_use_smart_image_crop);
        mChkUseDetailsOnTap = child.findViewById(R.id.check_wizard_screensaver_use_details_on_tap);
        mChkUseCity = child.findViewById(R.id.check_wizard_screensaver_use_city);
        mChkUseTitle = child.findViewById(R.id.check_wizard_screensaver_use_title);
        mChkUseLogo = child.findViewById(R.id.check_wizard_screensaver_use_logo);
        mChkUseQrCode = child.findViewById(R.id.check_wizard_screensaver_use_qr_code);
        mChkUseTouchMe = child.findViewById(R.id.check_wizard_screensaver_use_touch_me);
        mChkUseControls = child.findViewById(R.id.check_wizard_screensaver_use_controls);
        mChkUseCatCopyright = child.findViewById(R.id.check_wizard_screensaver_use_cat_copyright);

        mEditTimeOut = child.findViewById(R.id.edit_wizard_screensaver_timeout);
        mEditUpdateContent = child.findViewById(R.id.edit_wizard_screensaver_update_content);
        mEditChangeContent = child.findViewById(R.id.edit_wizard_screensaver_change_content);
        mEditPredefineQueryLimit = child.findViewById(R.id.edit_wizard_screensaver_predefined_query_limit);

        mEditTickerTextSize = child.findViewById(R.id.edit_wizard_screensaver_ticker_text_size);
        mEditTickerTextColor = child.findViewById(R.id.edit_wizard_screensaver_ticker_text_color);
        mEditTickerBgColor = child.findViewById(R.id.edit_wizard_screensaver_ticker_bg_color);
        mEditTickerShadowColor = child.findViewById(R.id.edit_wizard_screensaver_ticker_shadow_color);

        mImageScreenLayoutSpinner = child.findViewById(R.id.sp_image_screen_layout);
        // Fixed layout choices: the first, shown as Standard, carries a null value, and the other
        // two carry a layout key. onStepVisible selects an entry by matching the stored value, and
        // onStepInVisible stores the selected entry's value.
        List<SimpleSpinnerItem> layouts = new ArrayList<>();
        layouts.add(new SimpleSpinnerItem(null, "Standard"));
        layouts.add(new SimpleSpinnerItem("layout2", "Layout 2"));
        layouts.add(new SimpleSpinnerItem("aletscharena", "Aletsch Arena"));
        // ArrayAdapter renders each item through its toString(); with no separate drop-down
        // resource set, it uses the dropdown item layout for the closed spinner too.
        ArrayAdapter<SimpleSpinnerItem> layoutsAdapter = new ArrayAdapter<SimpleSpinnerItem>(getContext(), android.R.layout.simple_spinner_dropdown_item, layouts);
        mImageScreenLayoutSpinner.setAdapter(layoutsAdapter);

        return root;
    }

    @Override
    public void onStepVisible() {
        ScreenSaverSettings settings = ScreenSaverSettings.get(getContext());

        // These are loaded before the listener is attached further down, so none of these calls
        // runs updateUI; it is run once at the end.
        mChkUseScreenSaver.setChecked(settings.isUseScreenSaver());
        mChkUseAnimations.setChecked(settings.useAnimation());
        mChkUseSmartImageCrop.setChecked(settings.useSmartImageCrop());
        mChkUseDetailsOnTap.setChecked(settings.isDetailsOnTap());
        mChkUseCity.setChecked(settings.useCity());
        mChkUseTitle.setChecked(settings.useTitle());
        mChkUseLogo.setChecked(settings.useLogo());
        mChkUseQrCode.setChecked(settings.useQrCode());
        mChkUseTouchMe.setChecked(settings.useTouchMe());
        mChkUseControls.setChecked(settings.useControls());
        mChkUseCatCopyright.setChecked(settings.useCatCopyright());

        // Numeric settings are shown as plain decimal text and parsed back the same way on hide.
        Utils.setTextInInputLayout(String.valueOf(settings.getTimeout()), mEditTimeOut);
        Utils.setTextInInputLayout(String.valueOf(settings.getUpdateMinute()), mEditUpdateContent);
        Utils.setTextInInputLayout(String.valueOf(settings.getTimeoutImageChange()), mEditChangeContent);
        Utils.setTextInInputLayout(String.valueOf(settings.getPredefinedQueryLimit()), mEditPredefineQueryLimit);

        // A missing ticker style is replaced by an empty one so the getters below can be called;
        // each null value is shown as an empty field.
        TickerStyleSettings tickerStyleSettings = settings.getTickerStyle() != null ? settings.getTickerStyle() : new TickerStyleSettings();

        Utils.setTextInInputLayout(tickerStyleSettings.getTextSize() == null ? "" : tickerStyleSettings.getTextSize(), mEditTickerTextSize);
        Utils.setTextInInputLayout(tickerStyleSettings.getTextColor() == null ? "" : tickerStyleSettings.getTextColor(), mEditTickerTextColor);
        Utils.setTextInInputLayout(tickerStyleSettings.getBackgroundColor() == null ? "" : tickerStyleSettings.getBackgroundColor(), mEditTickerBgColor);
        Utils.setTextInInputLayout(tickerStyleSettings.getShadowColor() == null ? "" : tickerStyleSettings.getShadowColor(), mEditTickerShadowColor);

        Utils.cursorEndTextInPutLayout(mEditTimeOut);
        Utils.cursorEndTextInPutLayout(mEditUpdateContent);
        Utils.cursorEndTextInPutLayout(mEditChangeContent);
        Utils.cursorEndTextInPutLayout(mEditPredefineQueryLimit);
        Utils.cursorEndTextInPutLayout(mEditTickerTextSize);
        Utils.cursorEndTextInPutLayout(mEditTickerTextColor);
        Utils.cursorEndTextInPutLayout(mEditTickerBgColor);
        Utils.cursorEndTextInPutLayout(mEditTickerShadowColor);

        // Picks the spinner entry whose value equals the stored image layout.
        StepAdvancedLayout.setSelectedSimpleSpinnerItemByValue(mImageScreenLayoutSpinner, settings.getImageScreenLayout());

        mChkUseScreenSaver.setOnCheckedChangeListener(mCheckChangeListener);

        // Focus starts on the master box, the one checkbox updateUI never disables.
        mChkUseScreenSaver.requestFocus();

        updateUI();
    }


    @Override
    public void onStepInVisible() {
        ScreenSaverSettings settings = ScreenSaverSettings.get(getContext());

        settings.setUseScreenSaver(mChkUseScreenSaver.isChecked());
        settings.setUseAnimation(mChkUseAnimations.isChecked());
        settings.setUseSmartImageCrop(mChkUseSmartImageCrop.isChecked());
        settings.setDetailsOnTap(mChkUseDetailsOnTap.isChecked());
        settings.setUseCity(mChkUseCity.isChecked());
        settings.setUseTitle(mChkUseTitle.isChecked());
        settings.setUseLogo(mChkUseLogo.isChecked());
        settings.setUseQrCode(mChkUseQrCode.isChecked());
        settings.setUseTouchMe(mChkUseTouchMe.isChecked());
        settings.setUseControls(mChkUseControls.isChecked());
        settings.setUseCatCopyright(mChkUseCatCopyright.isChecked());

        String timeout = Utils.getTextFromInputLayout(mEditTimeOut);
        // A blank numeric field, or one that holds no int, keeps the previously stored value.
        // Otherwise the text is read as a decimal integer, e.g. "30" stores 30.
        if (timeout.matches(Utils.INT_FIELD)) {
            settings.setTimeout(Integer.valueOf(timeout));
        }

        // Same parsing rule as the timeout; the value shown from getUpdateMinute is written back
        // through setUpdate.
        String updateMinute = Utils.getTextFromInputLayout(mEditUpdateContent);
        if (updateMinute.matches(Utils.INT_FIELD)) {
            settings.setUpdate(Integer.valueOf(updateMinute));
        }

        String timeoutImageChange = Utils.getTextFromInputLayout(mEditChangeContent);
        if (timeoutImageChange.matches(Utils.INT_FIELD)) {
            settings.setTimeoutImageChange(Integer.valueOf(timeoutImageChange));
        }

        String predefineQueryLimit = Utils.getTextFromInputLayout(mEditPredefineQueryLimit);
        if (predefineQueryLimit.matches(Utils.INT_FIELD)) {
            settings.setPreDefinedQueryLimit(Integer.valueOf(predefineQueryLimit));
        }

        // The stored ticker style is reused when present, so its fields are changed in place; an
        // empty text field becomes null rather than an empty string.
        TickerStyleSettings tickerStyleSettings = settings.getTickerStyle() != null ? settings.getTickerStyle() : new TickerStyleSettings();
        String txt = Utils.getTextFromInputLayout(mEditTickerTextSize);
        tickerStyleSettings.setTextSize(TextUtils.isEmpty(txt) ? null : txt);
        txt = Utils.getTextFromInputLayout(mEditTickerTextColor);
        tickerStyleSettings.setTextColor(TextUtils.isEmpty(txt) ? null : txt);
        txt = Utils.getTextFromInputLayout(mEditTickerBgColor);
        tickerStyleSettings.setBackgroundColor(TextUtils.isEmpty(txt) ? null : txt);
        txt = Utils.getTextFromInputLayout(mEditTickerShadowColor);
        tickerStyleSettings.setShadowColor(TextUtils.isEmpty(txt) ? null : txt);
        // The style is kept only when somethingDefined reports a value; otherwise it is stored as
        // null, which onStepVisible turns back into an empty style and four blank fields.
        settings.setTickerStyle(tickerStyleSettings.somethingDefined() ? tickerStyleSettings : null);

        settings.setImageScreenLayout(StepAdvancedLayout.getSelectedSimpleSpinnerItemValue(mImageScreenLayoutSpinner));

        // Written once, after every widget has been copied into the settings.
        settings.saveSettings();

        // Detached while the step is hidden so changes to the master box do not run updateUI;
        // onStepVisible attaches it again.
        mChkUseScreenSaver.setOnCheckedChangeListener(null);
    }


    /**
     * Each dependent checkbox is both disabled and made non-focusable, so key or D-pad navigation
     * skips it while the screensaver is off. The text fields are switched through Utils, and the
     * layout spinner stays enabled either way.
     */
    void updateUI() {
        boolean enabled = mChkUseScreenSaver.isChecked();
        mChkUseAnimations.setEnabled(enabled);
        mChkUseAnimations.setFocusable(enabled);
        mChkUseSmartImageCrop.setEnabled(enabled);
        mChkUseSmartImageCrop.setFocusable(enabled);
        mChkUseDetailsOnTap.setEnabled(enabled);
        mChkUseDetailsOnTap.setFocusable(enabled);
        mChkUseCity.setEnabled(enabled);
        mChkUseCity.setFocusable(enabled);
        mChkUseTitle.setEnabled(enabled);
        mChkUseTitle.setFocusable(enabled);
        mChkUseLogo.setEnabled(enabled);
        mChkUseLogo.setFocusable(enabled);
        mChkUseQrCode.setEnabled(enabled);
        mChkUseQrCode.setFocusable(enabled);
        mChkUseTouchMe.setEnabled(enabled);
        mChkUseTouchMe.setFocusable(enabled);
        mChkUseControls.setEnabled(enabled);
        mChkUseControls.setFocusable(enabled);
        mChkUseCatCopyright.setEnabled(enabled);
        mChkUseCatCopyright.setFocusable(enabled);
        Utils.setTextInputLayoutEnabled(mEditTimeOut, enabled);
        Utils.setTextInputLayoutEnabled(mEditUpdateContent, enabled);
        Utils.setTextInputLayoutEnabled(mEditChangeContent, enabled);
        Utils.setTextInputLayoutEnabled(mEditPredefineQueryLimit, enabled);
        Utils.setTextInputLayoutEnabled(mEditTickerTextSize, enabled);
        Utils.setTextInputLayoutEnabled(mEditTickerTextColor, enabled);
        Utils.setTextInputLayoutEnabled(mEditTickerBgColor, enabled);
        Utils.setTextInputLayoutEnabled(mEditTickerShadowColor, enabled);
    }


}
