/*
 * Asks whether the app should use root. On the grant path it runs a root shell command that makes
 * the app device owner and, if the app then is the owner, whitelists it for lock task mode.
 * Choosing deny clears device ownership if the app holds it, and the wizard moves on. On the grant
 * path, nextIf checks root access, starts the command once, and returns false until an attempt has
 * finished. The command's completion callback sets mTriedToBecomeAdmin and, on a TabStepper,
 * re-triggers validation, while error() supplies the missing-root message.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.github.ixriria.materialstepper.AbstractStep;
import com.github.ixriria.materialstepper.style.TabStepper;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import de.selnora.android.et4pagesstick.AdminReceiver;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.util.Utils;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Wizard-Step where the user can grant root-rights to the app
 */
public class StepSuperUser extends AbstractStep {
    /**
     * The radio choice read by nextIf and error; only the deny and grant ids are tested.
     */
    RadioGroup mGroupGrantAdmin;
    /**
     * Set once nextIf confirms root access and read by error(); this class never resets it to
     * false.
     */
    boolean mRootGranted;
    /**
     * True once the device-owner attempt has completed, failed to start, or been skipped on older
     * API levels. On the grant path, nextIf advances only when this is true.
     */
    boolean mTriedToBecomeAdmin;
    /**
     * True while the root command is pending, so repeated nextIf calls do not queue a second
     * command.
     */
    boolean mWaitForAdmin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for container fragment
        View v = inflater.inflate(R.layout.wizard_step, container, false);
        // Inflate the layout holding the content
        View child = inflater.inflate(R.layout.wizard_step_holder_super_user, container, false);
        @SuppressWarnings("ConstantConditions")
        FrameLayout holder = (FrameLayout) v.findViewById(R.id.holder_content);
        holder.addView(child);

        mGroupGrantAdmin = (RadioGroup)child.findViewById(R.id.radioGroup_wizard_super_user);
        return v;
    }

    @Override
    public String name() {
        return getArguments().getString("key_name", "");
    }

    @Override
    public void onStepVisible() {
        // getView is null until onCreateView has returned a view.
        if (getView() != null) {
            getView().requestFocus();
        }
    }

    @Override
    public boolean nextIf() {
        boolean ret = true;
        // Deny leaves ret true, so this choice always lets the wizard advance.
        if (mGroupGrantAdmin.getCheckedRadioButtonId() == R.id.radio_wizard_super_user_deny) {
            // if admin-rights were granted previously, revoke it
            removeAdmin();
        }
        else {
            // Without root access nextIf returns false, and error() then reports the missing root
            // rights.
            if (RootTools.isAccessGiven()) {
                mRootGranted = true;
                // Only the first call starts the command. Example: the first Next starts it and
                // returns false; after the callback sets mTriedToBecomeAdmin, the re-run
                // validation returns true. Below Lollipop, becomeAdmin sets the flag at once, so
                // the first call returns true.
                if (! mTriedToBecomeAdmin && ! mWaitForAdmin) {
                    becomeAdmin();
                }
                ret = mTriedToBecomeAdmin;
            }
            else {
                ret = false;
            }
        }
        return ret;
    }

    @Override
    public String error() {
        String ret = null;
        // isAdded guards getString, which needs an attached fragment. No error is reported for
        // deny or for no selection.
        if (isAdded() && mGroupGrantAdmin.getCheckedRadioButtonId() == R.id.radio_wizard_super_user_grant) {
            if (! mRootGranted) {
                ret = getString(R.string.wizard_super_user_error);
            }
        }
        return ret;
    }

    /**
     * try to get admin-rights
     */
    void becomeAdmin() {
        // Below Lollipop no command runs and the attempt simply counts as done.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mWaitForAdmin = true;
            try {
                // The exit code is not inspected. Success is decided afterwards by asking
                // DevicePolicyManager whether this package is the device owner.
                Command cmd = new Command(0, "dpm set-device-owner de.selnora.android.et4pagesstick/.AdminReceiver") {
                    @Override
                    public void commandCompleted(int id, int exitcode) {
                        super.commandCompleted(id, exitcode);
                        // If the fragment was detached while the command ran, the callback skips
                        // everything, because getContext and getActivity need an attached
                        // fragment.
                        if (isAdded()) {
                            DevicePolicyManager dpm = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                            if (dpm.isDeviceOwnerApp(getActivity().getPackageName())) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    ComponentName componentName =  new ComponentName(getActivity(), AdminReceiver.class);
                                    // Whitelists this package for lock task mode; only a device
                                    // owner may make this call.
                                    dpm.setLockTaskPackages(componentName, new String[] {getActivity().getPackageName()});
                                }
                            }
                            mWaitForAdmin = false;
                            mTriedToBecomeAdmin = true;
                            // Calling the stepper's click handler with null re-runs validation, so
                            // nextIf is asked again now that mTriedToBecomeAdmin is set.
                            if (mStepper instanceof TabStepper) {
                                // to trigger Validation again
                                mStepper.onClick(null);
                            }
                        }
                    }
                };
                // getShell(true) requests a root shell. Failure to open it, or root being refused,
                // leads to the catch below.
                RootTools.getShell(true).add(cmd);
            } catch (IOException | TimeoutException | RootDeniedException e) {
                Utils.printDebugMessage(this.getClass().getSimpleName(), "Error", e);
                // A command that fails to start still counts as a finished attempt, so the grant
                // path can advance.
                mTriedToBecomeAdmin = true;
            }
        }
        else {
            mTriedToBecomeAdmin = true;
        }
    }

    /**
     * Remove the admin, depending on the current api
     */
    void removeAdmin() {
        // clearDeviceOwnerApp is called only when this package currently is the device owner.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            DevicePolicyManager dpm = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm.isDeviceOwnerApp(getActivity().getPackageName())) {
                dpm.clearDeviceOwnerApp(getActivity().getPackageName());
            }
        }
    }

}
