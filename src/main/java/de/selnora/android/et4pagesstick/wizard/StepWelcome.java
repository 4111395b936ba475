/*
 * Runs the first wizard screen. It sets or changes the app password and offers import of a full
 * settings JSON, and when root access is already given it tries to make the app device owner with
 * no UI of its own. Each time the step becomes visible it resets its flags and starts that root
 * attempt. It also shows either the new-password field or a change button, depending on whether a
 * password is stored, and shows the import button only when import is possible. nextIf saves a
 * non-empty password, or accepts an empty one if a password already exists. Import reads JSON from
 * the document picker on API 23+ or from a USB export file otherwise, saves it and switches to the
 * main page activity, and leaving the step broadcasts a request to turn kiosk mode off.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ixriria.materialstepper.AbstractStep;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import de.selnora.android.et4pagesstick.AdminReceiver;
import de.selnora.android.et4pagesstick.MainPageActivity;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.monitoring.Monitoring;
import de.selnora.android.et4pagesstick.settings.AllSettings;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.PasswordSettings;
import de.selnora.android.et4pagesstick.util.UsbStorageHelper;
import de.selnora.android.et4pagesstick.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Wizard-Step as the first welcome-screen.
 */
public class StepWelcome extends AbstractStep {
    private static final String LOG_TAG = "StepWelcome";
    /**
     * Identifies the picker result in onActivityResult.
     */
    private static final int REQUEST_CODE_IMPORT = 42; //just a custom (unique) request code to identify responses specific to this app component
    /**
     * Admin receiver component passed to setLockTaskPackages; it is built in onCreate because it
     * needs the activity.
     */
    ComponentName mComponentName;
    String mPackageName;
    TextInputLayout mEditPassword;
    Button mBtnChangePassword;
    ViewGroup mGroupEditPassword;
    boolean mWaitForAdmin;
    boolean mNextClicked;

    /**
     * Click callback for button for import app-settings
     */
    private final View.OnClickListener mBtnImportAppSettings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // API 23 and above use the system document picker. Older devices read an export file
            // from USB storage, and importAvailable shows the button there only when that file
            // exists.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startImportSettingsPicker();
            }
            else {
                importSettingsFromUsb();
            }
        }
    };

    /**
     * Click callback on "change"-password button
     */
    private final View.OnClickListener onChangePasswordClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Swaps the button for the password field; nextIf then saves any text entered there as
            // the new password.
            mBtnChangePassword.setVisibility(View.GONE);
            mGroupEditPassword.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here for the root command callback in becomeAdmin.
        mComponentName = new ComponentName(getActivity(), AdminReceiver.class);
        mPackageName = getActivity().getPackageName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for container fragment
        View v = inflater.inflate(R.layout.wizard_step, container, false);
        // Inflate the layout holding the content
        View child = inflater.inflate(R.layout.wizard_step_holder_welcome, container, false);
        @SuppressWarnings("ConstantConditions")
        FrameLayout holder = (FrameLayout) v.findViewById(R.id.holder_content);
        holder.addView(child);
        mGroupEditPassword = (ViewGroup)child.findViewById(R.id.group_wizard_welcome_password);
        mEditPassword = (TextInputLayout)child.findViewById(R.id.edit_wizard_welcome_password);
        mBtnChangePassword = (Button)child.findViewById(R.id.btn_wizard_welcome_change_password);
        // Both the activity and the continue button are checked for null before focus is
        // requested.
        if (getActivity() != null) {
            View w = getActivity().findViewById(R.id.continueButton);
            if (w != null) {
                w.requestFocus();
            }
        }

        // Listener
        child.findViewById(R.id.btn_wizard_welcome_import).setOnClickListener(mBtnImportAppSettings);
        // The change button and mBtnChangePassword refer to the same view, which
        // onChangePasswordClick hides when clicked.
        child.findViewById(R.id.btn_wizard_welcome_change_password).setOnClickListener(onChangePasswordClick);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The version label is a fixed string plus a fixed timestamp, formatted by Monitoring.
        String ver = "Version 162\n" + Monitoring.formatDate(new Date(1713776428514L));
        ((TextView)view.findViewById(R.id.txt_wizard_welcome_version)).setText(ver);
    }

    @Override
    public String name() {
        // The step title comes from the fragment arguments; a missing key gives an empty title.
        return getArguments().getString("key_name", "");
    }

    @Override
    public void onStepVisible() {
        // Flags are reset on every showing, so state from a previous visit does not carry over.
        mNextClicked = false;
        mWaitForAdmin = false;
        // The device-owner attempt runs only when root is both available and granted.
        if (RootTools.isRootAvailable() && RootTools.isAccessGiven()) {
            becomeAdmin();
        }
        if (getActivity() != null) {
            View w = getActivity().findViewById(R.id.continueButton);
            if (w != null) {
                w.requestFocus();
            }
        }
        InternalSettings iset = InternalSettings.get(getContext());
        // With no stored password, only the entry field is shown and nextIf requires it to be
        // filled. With a stored password, only the change button is shown, and leaving the field
        // empty keeps the existing password.
        mBtnChangePassword.setVisibility((iset.getPassword() == null) ? View.GONE : View.VISIBLE);
        mGroupEditPassword.setVisibility((iset.getPassword() == null) ? View.VISIBLE : View.GONE);
        // Clears leftover text so a previous entry is not saved again on Next.
        Utils.setTextInInputLayout("", mEditPassword);
        // Recomputed on each showing, because below API 23 it depends on whether the USB export
        // file exists right now.
        getView().findViewById(R.id.btn_wizard_welcome_import).setVisibility(importAvailable() ? View.VISIBLE : View.GONE);
        Monitoring.getInstance().pingAll(getContext(), "wizard-welcome");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStepInVisible() {
        // turn off Kiosk-Mode
        Intent intent = new Intent("de.selnora.android.et4pagesstick.MainActivity.ACTION_SWITCH_KIOSK");
        // The extra value false asks the receiver of this action to turn kiosk mode off.
        intent.putExtra("key_kiosk_mode", false);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public boolean isUIBlocked() {
        // Records that Next was pressed and never blocks the UI.
        mNextClicked = true;
        return false;
    }

    @Override
    public boolean nextIf() {
        boolean ret = false;
        // isAdded guards the getContext call; a detached fragment returns false.
        if (isAdded()) {
            InternalSettings iset = InternalSettings.get(getContext());
            mEditPassword.setError(null);
            String newPass = Utils.getTextFromInputLayout(mEditPassword);
            // Example: an empty field with no stored password sets an error and returns false; an
            // empty field with a stored password returns true and keeps it.
            if (TextUtils.isEmpty(newPass)) {
                if (iset.getPassword() == null) {
                    mEditPassword.setError("Bitte legen Sie ein Passwort fest."); //TODO: resource
                }
                else {
                    ret = true;
                }
            }
            else {
                // Any exception from saving is shown on the field, and the user stays on this
                // step.
                try {
                    savePassword(newPass);
                    ret = true;
                } catch (Exception e) {
                    mEditPassword.setError(e.getLocalizedMessage());
                }
            }
        }
        return ret;
    }

    @Override
    public String error() {
        return null;
    }

    /**
     * Replaces any stored password settings with a new object holding only the new password, then
     * persists the internal settings. Exceptions propagate to nextIf.
     */
    private void savePassword(String newPassword) throws Exception {
        InternalSettings iset = InternalSettings.get(getContext());
        PasswordSettings newPasswordSettings = new PasswordSettings();
        newPasswordSettings.setPassword(newPassword);
        iset.setPassword(newPasswordSettings);
        iset.saveSettings(getContext());

    }

    /**
     * try to get admin-rights
     */
    void becomeAdmin() {
        // Unlike nextIf in the super-user step, nothing here waits for this command; failures only
        // clear mWaitForAdmin.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mWaitForAdmin = true;
            try {
                // Declared final so the anonymous Command subclass can capture it. It collects
                // output lines and the termination reason.
                final StringBuilder sbOutput = new StringBuilder();
                Command cmd = new Command(0, "dpm set-device-owner de.selnora.android.et4pagesstick/.AdminReceiver") {
                    @Override
                    public void commandCompleted(int id, int exitcode) {
                        super.commandCompleted(id, exitcode);
                        if (isAdded()) {
                            DevicePolicyManager dpm = (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                            if (dpm.isDeviceOwnerApp(getActivity().getPackageName())) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    // Whitelists this package for lock task mode, using the
                                    // component and package name cached in onCreate.
                                    dpm.setLockTaskPackages(mComponentName, new String[]{ mPackageName });
                                    AdminReceiver.unbecomeHomeActivity(getContext());
                                }
                            }
                            mWaitForAdmin = false;
                        }
                    }

                    @Override
                    public void commandOutput(int id, String line) {
                        super.commandOutput(id, line);
                        sbOutput.append(line);
                    }

                    @Override
                    public void commandTerminated(int id, String reason) {
                        super.commandTerminated(id, reason);
                        // The termination reason goes on its own line, apart from the output text.
                        sbOutput.append("\nterminated: ").append(reason).append("\n");
                    }
                };
                // getShell(true) requests a root shell; the command then runs asynchronously and
                // reports back through the callbacks above.
                RootTools.getShell(true).add(cmd);
            } catch (Exception e) {
                Utils.printDebugMessage(LOG_TAG, "Error", e);
                mWaitForAdmin = false;
            }
        }
    }

    /**
     * Import given settings from external usb-stick on supported devices
     * @return true on success
     */
    private boolean importSettingsFromUsb() {
        boolean ret = false;
        try {
            // A null file means no export file was found. The method then returns false with no
            // message.
            File exportFile = UsbStorageHelper.getUsbExportFile();
            if (exportFile != null) {
                // This readFileToString overload reads with the platform default charset.
                String json = FileUtils.readFileToString(exportFile);
                AllSettings newSettings = AllSettings.fromJson(json);
                // Settings are saved before the main page starts, so that activity starts with the
                // imported settings already saved.
                newSettings.saveToCurrent(getContext());
                startActivity(new Intent(getContext(), MainPageActivity.class));
                // Finishing closes the wizard, so Back does not return to it.
                getActivity().finish();
                Toast.makeText(getContext(), R.string.wizard_finish_import_success, Toast.LENGTH_SHORT).show();
                ret = true;
            }
        }
        catch (Exception e) {
            Toast.makeText(getContext(), R.string.wizard_finish_import_failure, Toast.LENGTH_SHORT).show();
            Utils.printDebugMessage("importSettings", "fail", e);
        }

        return ret;
    }

    /**
     * Let the user select an already copied json file for import
     */
    private void startImportSettingsPicker() {
        // ACTION_OPEN_DOCUMENT is tried first. If starting it throws, ACTION_GET_CONTENT is used
        // with the same request code, so onActivityResult handles either result.
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type is allowed; the content is validated only when it is parsed as
            // settings JSON.
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_CODE_IMPORT);
        } catch (Exception ex) {
            Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            Utils.printDebugMessage("startImportSettingsPicker", "fail", ex);

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_CODE_IMPORT);
        }
    }

    /**
     * Decides whether the settings-import is available
     * Depends on supported API-level or mounted USB-Storage
     * @return true if it's available
     */
    private static boolean importAvailable() {
        // On API 23+ the picker makes import always available; below that, it is available only
        // when the USB export file exists.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                || UsbStorageHelper.usbExportFileExists();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Cancelled pickers and other request codes are ignored.
        if (requestCode == REQUEST_CODE_IMPORT && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                try {
                    String json;
                    // Try-with-resources closes the stream even when reading fails;
                    // IOUtils.toString without a charset uses the platform default.
                    try (InputStream inputStream = getContext().getContentResolver().openInputStream(uri)) {
                        json = IOUtils.toString(inputStream);
                    }
                    // Same steps as importSettingsFromUsb: parse, save, open the main page, close
                    // the wizard, and show the success toast.
                    AllSettings newSettings = AllSettings.fromJson(json);
                    newSettings.saveToCurrent(getContext());
                    startActivity(new Intent(getContext(), MainPageActivity.class));
                    getActivity().finish();
                    Toast.makeText(getContext(), R.string.wizard_finish_import_success, Toast.LENGTH_SHORT).show();
                }
                catch (Exception ex) {
                    Toast.makeText(getContext(), R.string.wizard_finish_import_failure, Toast.LENGTH_SHORT).show();
                    Utils.printDebugMessage("importSettings", "fail", ex);
                }
            }
        }
    }

}
