/*
 * Collects the activation code, terminal name, location and refresh interval as a wizard step, and
 * checks the code and the location asynchronously before the stepper may move on. isUIBlocked is
 * the gate: while a check has not succeeded and the continue box is unchecked, it starts an
 * activation-code resolution task and a geocoding task. Their callbacks store the results in the
 * four check flags, update the settings and call goToNext, which triggers the tab stepper's next
 * action once both checks succeeded or the box is checked. Text watchers clear the flags on every
 * edit, so the next attempt checks again. onStepVisible fills the fields and attaches the
 * watchers, and onStepInVisible saves the fields and detaches them; the visibility of the
 * "checking" label serves as the busy state that disables input.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.ixriria.materialstepper.AbstractStep;
import com.github.ixriria.materialstepper.style.TabStepper;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.et4.ImagePreparer;
import de.selnora.android.et4pagesstick.geocoder.GeoCoderListener;
import de.selnora.android.et4pagesstick.geocoder.GeoCoderLocator;
import de.selnora.android.et4pagesstick.geocoder.GeoCoderParams;
import de.selnora.android.et4pagesstick.geocoder.GeoCoderResult;
import de.selnora.android.et4pagesstick.geocoder.Location;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ScreenSaverCache;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;
import de.selnora.android.et4pagesstick.settings.SettingsHelper;
import de.selnora.android.et4pagesstick.util.ActivationCodeToUrl;
import de.selnora.android.et4pagesstick.util.CustomAsyncTaskPool;
import de.selnora.android.et4pagesstick.util.Utils;

import java.net.URL;
import java.util.List;

public class StepBasicSetting extends AbstractStep {

	/**
	 * Request code for the map picker; onActivityResult only handles results carrying this code.
	 */
	private static final int REQUEST_CODE_PICK_LOCATION = 50;
    TextInputLayout mEditActivation;
    TextInputLayout mEditTerminal;
    TextInputLayout mEditLocation;
    TextInputLayout mEditRefresh;
    CheckBox mCheckContinue;
    TextView mTxtChecking;

    /**
     * The "checked" flags record that a result arrived for the current text. Each callback hides
     * the checking label only if the other check has already completed, so the label stays while
     * either task is still running.
     */
    boolean mUrlChecked; //flag that we already checked
    boolean mLocationChecked; //flag that we already checked
    /**
     * The success flags drive goToNext and isUIBlocked, and isUIBlocked starts a new check for
     * each one that is still false.
     */
    boolean mUrlCheckSuccessful;
    boolean mLocationCheckSuccessful;

    TextWatcher mActivationTextWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        // Only user edits reach this in practice, because onStepVisible fills the field before
        // attaching the watcher.
        @Override public void afterTextChanged(Editable s) {
            //url changed -> we have to check the next time again
            mUrlChecked = false;
            mUrlCheckSuccessful = false;
        }
    };

    TextWatcher mLocationTextWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged(Editable s) {
            //location changed -> we have to check the next time again
            mLocationChecked = false;
            mLocationCheckSuccessful = false;
        }
    };

    ActivationCodeToUrl.IUrlTester mUrlTesterCallback = new ActivationCodeToUrl.IUrlTester() {
        @Override public void onUrlTestStart() {
            mTxtChecking.setVisibility(View.VISIBLE);
            updateUI();
        }

        // Runs when the resolution task finishes; it returns at once if the fragment is detached,
        // because getString and getContext need an attached fragment.
        @Override public void onUrlTested(URL longUrl, String activationCode, boolean url_reachable_and_valid) {
            if(!isAdded()) return; // if the Activity is already dead

            if(mLocationChecked) {
                mTxtChecking.setVisibility(View.GONE);
            }
            mUrlChecked = true;
            // A null error on success lets updateUI hide the continue checkbox, provided the
            // location field has no error either.
            mEditActivation.setError(url_reachable_and_valid ? null : getString(R.string.wizard_basic_setting_edit_error_activation));
            mUrlCheckSuccessful = url_reachable_and_valid;
            // A valid URL whose path ends in ".stage.json", for example "/cfg/abc.stage.json",
            // loads its config in the background instead of becoming the home URL. This branch
            // does not call goToNext, so the step does not advance on its own.
            if(url_reachable_and_valid && longUrl != null && longUrl.getPath().endsWith(".stage.json")) {
                //stage.json URL
                mUrlChecked = false; //the stage.json is loaded asynchronously
                SettingsHelper.setConfigFromStageJsonAsync(getContext(), longUrl, StepBasicSetting.this);
                updateUI();
                ScreenSaverCache.clearImageInfos(getContext());
                ImagePreparer.reset();
            } else {
                //short-url or normal ET4 URL
                InternalSettings settings = InternalSettings.get(getContext());
                // The image cache is cleared only when the home URL was valid and
                // setHomeUrlAndSideEffects reports a change. The settings are saved in both cases.
                if(url_reachable_and_valid && settings.setHomeUrlAndSideEffects(longUrl)) {
                    //homeUrl changed -> cache is invalid
                    ScreenSaverCache.clearImageInfos(getContext());
                    ImagePreparer.reset();
                }
                settings.saveSettings(getContext());
                updateUI();
                // Advances only if the location check has also succeeded or the user ticked the
                // continue box; otherwise the step stays put.
                goToNext();
            }
        }
    };

    GeoCoderListener mGeoCoderListener = new GeoCoderListener() {
        @Override public void onStartGeoCoding() {
            mTxtChecking.setVisibility(View.VISIBLE);
        }

        // Only the first geocoder result is used, and its formatted address replaces the text the
        // user typed.
        @Override public void onGeoCoded(List<GeoCoderResult> addresses) {
            if(!isAdded()) return; // if the Activity is already dead

            if(mUrlChecked) {
                mTxtChecking.setVisibility(View.GONE);
            }
            mLocationChecked = true;
            InternalSettings settings = InternalSettings.get(getActivity());
            if(addresses != null && addresses.size() != 0) {
                GeoCoderResult result = addresses.get(0);

                // Setting the text fires the location watcher, which clears both location flags,
                // so they are set again afterwards.
                Utils.setTextInInputLayout(result.getFormattedString(), mEditLocation);
                settings.setLocation(new Location(result.getFormattedString(), result.getLatitude(), result.getLongitude()));

                mEditLocation.setError(null);
                mLocationChecked = true;
                mLocationCheckSuccessful = true;

            } else  {
                //location is invalid
                settings.setLocation(null);
                // An empty or null result clears the stored location. The error this sets makes
                // updateUI show the continue checkbox.
                mLocationCheckSuccessful = false;
                mEditLocation.setError(getString(R.string.wizard_basic_setting_edit_error_location));

            }
            updateUI();
            goToNext();
        }
    };

    private View.OnClickListener mBtnAdvancedClick = new View.OnClickListener() {
        @Override public void onClick(View v) {
            startActivity(new Intent(getContext(), AdvancedLayoutActivity.class));
        }
    };

    private View.OnClickListener mBtnMapClick = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // The picked place comes back through onActivityResult with
            // REQUEST_CODE_PICK_LOCATION.
            startActivityForResult(new Intent(getContext(),LocationPickerActivity.class),REQUEST_CODE_PICK_LOCATION);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // This inflate the "wizard_step.xml" from "wizard" framework
        View root = inflater.inflate(R.layout.wizard_step, viewGroup, false);

        // This inflate the "your children view here" into
        // the area of the "wizard_step.xml" reserved to it
        View vImpl = inflater.inflate(R.layout.wizard_step_holder_basic_setting, viewGroup, false);
        // This injects the view into the stepper layout
        // ATTENTION: the id of the container for your views MUST BE
        // <code>holder_content</code>
        ((FrameLayout) root.findViewById(R.id.holder_content)).addView(vImpl);

        mTxtChecking = (TextView) vImpl.findViewById(R.id.txt_wizard_basic_setting_checking);
        mEditActivation = (TextInputLayout) vImpl.findViewById(R.id.edit_wizard_basic_setting_activation);
        mEditTerminal = (TextInputLayout) vImpl.findViewById(R.id.edit_wizard_screensaver_terminal);
        mEditLocation = (TextInputLayout) vImpl.findViewById(R.id.edit_wizard_basic_setting_location);
        mEditRefresh = (TextInputLayout) vImpl.findViewById(R.id.edit_wizard_basic_setting_refresh);
        mCheckContinue = (CheckBox) vImpl.findViewById(R.id.check_wizard_basic_setting_continue_without);
        vImpl.findViewById(R.id.btn_wizard_basic_setting_advanced).setOnClickListener(mBtnAdvancedClick);
        vImpl.findViewById(R.id.btn_map).setOnClickListener(mBtnMapClick);
        // Strips spaces, commas and semicolons from inserted text, and (?s) lets the pattern match
        // across newlines. For example, pasting "a b,c" inserts "abc". Returning null keeps input
        // that has none of these characters unchanged.
        InputFilter filterTerminalName = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if(source != null && source.toString().matches("(?s).*[ ,;].*")) return source.subSequence(start, end).toString().replaceAll("[ ,;]", "");
                return null;
            }
        };
        mEditTerminal.getEditText().setFilters(new InputFilter[] { filterTerminalName });

        return root;
    }

    @Override
    public String name() {
        // This will be the Tab name in the stepper
        return getArguments().getString("key_name", "");
    }

    @Override
    public boolean isUIBlocked() {
        // A detached fragment never blocks, and no tasks are started for it.
        if(!isAdded()) return false;

        // A visible checking label means a task is still running, so the step blocks without
        // starting duplicate tasks.
        if(mTxtChecking.getVisibility() == View.VISIBLE) {
            return true;
        }
        // Each call made while the URL is not yet confirmed and the box is unchecked starts a new
        // resolution task with the current field text.
        if(!mUrlCheckSuccessful && !mCheckContinue.isChecked()) {
            ActivationCodeToUrl task = new ActivationCodeToUrl(mUrlTesterCallback, getContext());
            task.executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR, Utils.getTextFromInputLayout(mEditActivation));
        }
        if(!mLocationCheckSuccessful && !mCheckContinue.isChecked()) {
            // An empty location counts as valid: the flags are set synchronously and the stored
            // location is cleared, so the return below can already allow advancing.
            if(!TextUtils.isEmpty(Utils.getTextFromInputLayout(mEditLocation))) {
                GeoCoderParams params = new GeoCoderParams(Utils.getTextFromInputLayout(mEditLocation));
                GeoCoderLocator locator = new GeoCoderLocator(mGeoCoderListener, getContext());
                locator.executeTask(params);
            } else {
                //set location empty
                mLocationChecked = true;
                mLocationCheckSuccessful = true;
                InternalSettings.get(getContext()).setLocation(null);
            }
        }
        // Blocks unless both checks succeeded or the box is checked. For example, with the URL
        // valid, geocoding failed and the box unchecked, it returns true.
        return !((mUrlCheckSuccessful && mLocationCheckSuccessful) || mCheckContinue.isChecked());
    }

    @Override
    public boolean nextIf() {
        // return if you are ready to go on
        return true;
    }

    @Override
    public void onStepVisible() {
        InternalSettings settings = InternalSettings.get(getContext());
        ScreenSaverSettings sset = ScreenSaverSettings.get(getContext());

        //we show all "unsaved" activation keys for preview usage
        Utils.setTextInInputLayout(settings.getActivationKey(), mEditActivation);

        Utils.setTextInInputLayout(sset.getTerminal(),mEditTerminal);
        Utils.setTextInInputLayout(String.valueOf(settings.getAutoRefresh()), mEditRefresh);
        // A stored location counts as already checked, so isUIBlocked does not geocode it again
        // unless the user edits it.
        if(settings.getLocation() != null) {
            Utils.setTextInInputLayout(settings.getLocation().getName(), mEditLocation);
            mLocationChecked = true;
            mLocationCheckSuccessful = true;
        }

        Utils.cursorEndTextInPutLayout(mEditActivation);
        Utils.cursorEndTextInPutLayout(mEditTerminal);
        Utils.cursorEndTextInPutLayout(mEditRefresh);
        Utils.cursorEndTextInPutLayout(mEditLocation);

        // The watchers are attached after the fields are filled, so the programmatic fills above
        // don't clear the flags. onStepInVisible removes them, so they are not added twice when
        // the step reappears.
        if(mEditActivation.getEditText() != null) {
            mEditActivation.getEditText().addTextChangedListener(mActivationTextWatcher);
        }
        if(mEditLocation.getEditText() != null) {
            mEditLocation.getEditText().addTextChangedListener(mLocationTextWatcher);
        }
        mEditActivation.requestFocus();
    }

    @Override
    public void onStepInVisible() {
        InternalSettings settings = InternalSettings.get(getContext());
        // An empty activation field does not overwrite the stored key.
        if(!TextUtils.isEmpty(Utils.getTextFromInputLayout(mEditActivation))) {
            settings.setActivationKey(Utils.getTextFromInputLayout(mEditActivation));
        }
        // The refresh interval is stored only when the text matches Utils.INT_FIELD; otherwise the
        // previous value is kept. The terminal name below is saved whatever its content.
        if(Utils.getTextFromInputLayout(mEditRefresh).matches(Utils.INT_FIELD)) {
            settings.setAutoRefresh(Integer.valueOf(Utils.getTextFromInputLayout(mEditRefresh)));
        }
        settings.saveSettings(getContext());

        ScreenSaverSettings sset = ScreenSaverSettings.get(getContext());
        sset.setTerminal(Utils.getTextFromInputLayout(mEditTerminal));
        sset.saveSettings();

        if(mEditActivation.getEditText() != null) {
            mEditActivation.getEditText().removeTextChangedListener(mActivationTextWatcher);
        }
        if(mEditLocation.getEditText() != null) {
            mEditLocation.getEditText().removeTextChangedListener(mLocationTextWatcher);
        }
    }

    void updateUI() {
        // The checking label's visibility is the busy state: while it is visible, the activation,
        // location and refresh inputs and the continue box are disabled.
        boolean uiBlocked = mTxtChecking.getVisibility() == View.VISIBLE;
        Utils.setTextInputLayoutEnabled(mEditActivation, !uiBlocked);
        Utils.setTextInputLayoutEnabled(mEditLocation, !uiBlocked);
        Utils.setTextInputLayoutEnabled(mEditRefresh, !uiBlocked);

        // The continue checkbox appears only when either field shows an error, which lets the user
        // proceed past a failed check.
        mCheckContinue.setVisibility(TextUtils.isEmpty(mEditActivation.getError()) && TextUtils.isEmpty(mEditLocation.getError()) ? View.GONE : View.VISIBLE);
        mCheckContinue.setEnabled(!uiBlocked);
        mCheckContinue.setFocusable(uiBlocked ? false : true);
    }

    void goToNext() {
        if((mUrlCheckSuccessful && mLocationCheckSuccessful) || mCheckContinue.isChecked()) {
            // With other stepper styles nothing happens here, and the user has to advance
            // manually.
            if(mStepper instanceof TabStepper) {
                //trigger the TabStepper's next action directly
                mStepper.onClick(null);
            }
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_PICK_LOCATION && resultCode == Activity.RESULT_OK) {
            // Missing "lat" or "lon" extras become 0.0. The flags are set after the text because
            // setting the text fires the location watcher, which clears them.
            Location newLocation = new Location(data.getStringExtra("name"),data.getDoubleExtra("lat",0.0),data.getDoubleExtra("lon",0.0));
            InternalSettings.get(getContext()).setLocation(newLocation);
            Utils.setTextInInputLayout(newLocation.getName(), mEditLocation);
            mLocationChecked = true;
            mLocationCheckSuccessful = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
