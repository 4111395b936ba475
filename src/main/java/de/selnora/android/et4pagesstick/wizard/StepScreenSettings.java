/*
 * Shows and stores kiosk mode, a window in which the screen is turned off, and automatic reboot
 * times as one step of a material-stepper wizard. onCreateView builds the widgets. onStepVisible
 * loads InternalSettings into them and then attaches the checkbox listener. isUIBlocked checks the
 * two time fields while the screen-time box is checked. onStepInVisible writes everything back,
 * saves it, and schedules or cancels the sleep and wake-up broadcasts. The listener lives only
 * between showing and hiding the step, and updateUI keeps the time fields enabled only while the
 * screen-time box is checked.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.github.ixriria.materialstepper.AbstractStep;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.broadcast.GoSleepBroadCastReceiver;
import de.selnora.android.et4pagesstick.broadcast.WakeUpBroadCastReceiver;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class StepScreenSettings extends AbstractStep {

    /** Hours and minutes as onStepInVisible reads them, e.g. "7:05" or "22:30". */
    private static final String TIME = "\\d{1,2}:\\d{1,2}";

    /**
     * Widgets found by onCreateView stay null until it has run; the step callbacks and updateUI
     * read them, so the view must exist before the step is shown, checked or hidden.
     */
    CheckBox mChkKioskMode;
    CheckBox mChkScreenTime;
    TextInputLayout mEditScreenTimeFrom;
    TextInputLayout mEditScreenTimeTill;
    TextInputLayout mEditRebootTimes;
    /**
     * Reacts only to the screen-time box, so toggling it enables or disables both time fields at
     * once; any other button passed to this listener is ignored.
     */
    CompoundButton.OnCheckedChangeListener mCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.check_wizard_screen_settings_screen_time) {
                updateUI();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.wizard_step, parent, false);

        // Inflated against parent only for its layout parameters, without attaching, then placed
        // inside the shared frame's holder_content, so the returned root wraps this layout in the
        // common step frame.
        View child = inflater.inflate(R.layout.wizard_step_holder_screen_settings, parent, false);
        ((FrameLayout)root.findViewById(R.id.holder_content)).addView(child);

        mChkKioskMode = child.findViewById(R.id.check_wizard_screen_settings_kiosk);
        mChkScreenTime = child.findViewById(R.id.check_wizard_screen_settings_screen_time);
        mEditScreenTimeFrom = child.findViewById(R.id.edit_wizard_screen_settings_screen_time_from);
        mEditScreenTimeTill = child.findViewById(R.id.edit_wizard_screen_settings_screen_time_till);
        mEditRebootTimes = child.findViewById(R.id.edit_wizard_screen_settings_reboot_times);

        return root;
    }


    @Override
    public String name() {
        // The step title comes from the fragment arguments under key_name, and is an empty string
        // when the key is absent.
        return getArguments().getString("key_name", "");
    }

    @Override
    public void onStepVisible() {
        InternalSettings settings = InternalSettings.get(getContext());

        // These are loaded before the listener is attached further down, so these setChecked calls
        // trigger no updateUI; it is called once at the end instead.
        mChkKioskMode.setChecked(settings.isActivateKioskMode());

        mChkScreenTime.setChecked(settings.useScreenTime());

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // isLockTaskPermitted needs API 21. On older devices, or when this package is not allowed
        // lock-task mode, the kiosk box is disabled and forced unchecked, so onStepInVisible then
        // stores kiosk mode as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (devicePolicyManager.isLockTaskPermitted(getActivity().getPackageName())) {
                mChkKioskMode.setEnabled(true);
            } else {
                mChkKioskMode.setEnabled(false);
                mChkKioskMode.setChecked(false);
            }
        } else {
            mChkKioskMode.setEnabled(false);
            mChkKioskMode.setChecked(false);
        }

        // The from field holds the screen-off time and the till field the screen-on time;
        // onStepInVisible reads them back in the same pairing.
        Utils.setTextInInputLayout(Utils.formatTime(settings.getTimeScreenOffHour(), settings.getTimeScreenOffMinute()), mEditScreenTimeFrom);
        Utils.setTextInInputLayout(Utils.formatTime(settings.getTimeScreenOnHour(), settings.getTimeScreenOnMinute()), mEditScreenTimeTill);
        // Reboot times are shown as one comma-separated line through StepCommonSettings, which
        // also turns that line back into a list on hide.
        Utils.setTextInInputLayout(StepCommonSettings.listToCommaList(settings.getAutoRebootTimes()), mEditRebootTimes);

        Utils.cursorEndTextInPutLayout(mEditScreenTimeFrom);
        Utils.cursorEndTextInPutLayout(mEditScreenTimeTill);
        Utils.cursorEndTextInPutLayout(mEditRebootTimes);

        mChkScreenTime.setOnCheckedChangeListener(mCheckChangeListener);

        // Focus goes to the kiosk box only when it can be changed, otherwise to the screen-time
        // box.
        if (mChkKioskMode.isEnabled()) {
            mChkKioskMode.requestFocus();
        } else {
            mChkScreenTime.requestFocus();
        }
        updateUI();
    }


    @Override
    public void onStepInVisible() {
        InternalSettings settings = InternalSettings.get(getContext());

        settings.setActivateKioskMode(mChkKioskMode.isChecked());

        settings.setUseScreenTime(mChkScreenTime.isChecked());

        String timeFrom = Utils.getTextFromInputLayout(mEditScreenTimeFrom);
        // A blank field, or one that holds no time (unchecked or left by back), keeps the stored
        // time. Text is split on ":" as hours and minutes, e.g. "22:30" turns the screen off at
        // hour 22, minute 30.
        if (timeFrom.matches(TIME)) {
            // Integer.valueOf ignores leading zeros, so "7:05" stores hour 7, minute 5.
            String[] parts = timeFrom.split(":");
            settings.setTimeScreenOff(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]));
        }

        String timeTill = Utils.getTextFromInputLayout(mEditScreenTimeTill);
        if (timeTill.matches(TIME)) {
            String[] parts = timeTill.split(":");
            settings.setTimeScreenOn(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]));
        }

        // Unlike the two times, reboot times are written back unconditionally, whatever the field
        // holds.
        settings.setAutoRebootTimes(StepCommonSettings.commaListToList(Utils.getTextFromInputLayout(mEditRebootTimes)));

        // Persisted before the alarms below are rescheduled or cancelled.
        settings.saveSettings(getContext());

        // Detached so that changes to the box while the step is hidden do not run updateUI;
        // onStepVisible attaches it again.
        mChkScreenTime.setOnCheckedChangeListener(null);
        // A checked box schedules both the next going-to-sleep and the next wake-up broadcast, and
        // an unchecked one cancels both, so the two alarms are always switched as a pair.
        if (mChkScreenTime.isChecked()) {
            GoSleepBroadCastReceiver.scheduleNextGoingSleep(getContext(), true);
            WakeUpBroadCastReceiver.scheduleNextWakeUp(getContext(), true);
        } else {
            GoSleepBroadCastReceiver.cancelNextGoingSleep(getContext());
            WakeUpBroadCastReceiver.cancelNextWakeUp(getContext());
        }
    }


    /**
     * Blocks the step while either time field carries an error, setting those errors as a side
     * effect. Empty text gets the empty-field message, and text that fails TIME or the HH:mm parse
     * gets the no-time message: "7.30" is rejected, while "22:30" passes both checks and clears
     * the error.
     */
    @Override
    public boolean isUIBlocked() {

        if (mChkScreenTime.isChecked()) {

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

            if (TextUtils.isEmpty(Utils.getTextFromInputLayout(mEditScreenTimeFrom))) {
                mEditScreenTimeFrom.setError(getString(R.string.wizard_screen_settings_edit_error_empty_screen_time_from));
            } else try {
                // the lenient parse takes text after the minutes, which onStepInVisible cannot read
                if (!Utils.getTextFromInputLayout(mEditScreenTimeFrom).matches(TIME)) throw new ParseException("", 0);
                simpleDateFormat.parse(Utils.getTextFromInputLayout(mEditScreenTimeFrom));
                mEditScreenTimeFrom.setError(null);
            } catch (ParseException e) {
                mEditScreenTimeFrom.setError(getString(R.string.wizard_screen_settings_edit_error_no_time_screen_time_from));
            }

            if (TextUtils.isEmpty(Utils.getTextFromInputLayout(mEditScreenTimeTill))) {
                mEditScreenTimeTill.setError(getString(R.string.wizard_screen_settings_edit_error_empty_screen_time_till));
            } else try {
                if (!Utils.getTextFromInputLayout(mEditScreenTimeTill).matches(TIME)) throw new ParseException("", 0);
                simpleDateFormat.parse(Utils.getTextFromInputLayout(mEditScreenTimeTill));
                mEditScreenTimeTill.setError(null);
            } catch (ParseException e) {
                mEditScreenTimeTill.setError(getString(R.string.wizard_screen_settings_edit_error_no_time_screen_time_till));
            }
        } else {
            // the disabled time fields do not count
            mEditScreenTimeFrom.setError(null);
            mEditScreenTimeTill.setError(null);
        }

        // The result rests only on the errors set above; with the box unchecked both were cleared,
        // so the step is never blocked then.
        return !(TextUtils.isEmpty(mEditScreenTimeFrom.getError())) || !(TextUtils.isEmpty(mEditScreenTimeTill.getError()));
    }


    /**
     * Enables the two time fields only while the screen-time box is checked; the kiosk box and the
     * reboot field are left as they are.
     */
    void updateUI() {
        boolean enabled = mChkScreenTime.isChecked();
        Utils.setTextInputLayoutEnabled(mEditScreenTimeFrom, enabled);
        Utils.setTextInputLayoutEnabled(mEditScreenTimeTill, enabled);
    }

}
