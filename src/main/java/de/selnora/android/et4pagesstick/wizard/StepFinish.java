/*
 * Final page of the setup wizard. It builds a screen of buttons that launch settings or helper
 * apps, clear caches and stored settings, export the settings as JSON, reboot, or release
 * device-owner status. onCreateView attaches every click handler once, and onStepVisible decides
 * each time the step is shown which buttons appear, based on installed packages, cached root
 * status and the API level. nextIf saves the show-again choice and, when the app is device owner,
 * may make it the home activity and, below API 23, release device owner. Export writes either
 * straight to a USB file or through a document picker whose result arrives in onActivityResult.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.ixriria.materialstepper.AbstractStep;

import de.selnora.android.et4pagesstick.AdminReceiver;
import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.MainPageActivity;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.et4.VideoCache;
import de.selnora.android.et4pagesstick.settings.AllSettings;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.SharedSettings;
import de.selnora.android.et4pagesstick.settings.SystemSettingsHelper;
import de.selnora.android.et4pagesstick.util.ClearCacheHelper;
import de.selnora.android.et4pagesstick.util.CustomAsyncTaskPool;
import de.selnora.android.et4pagesstick.util.UsbStorageHelper;
import de.selnora.android.et4pagesstick.util.Utils;

import java.io.File;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class StepFinish extends AbstractStep {

    /**
     * Tries the two TV settings packages in order, and shows the toast only when neither can be
     * launched, either because it has no launch intent or because starting it threw.
     */
    View.OnClickListener mBtnTvSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!openApp(getContext(), "com.android.tv.settings") && !openApp(getContext(), "com.droidlogic.tv.settings")) {
                Toast.makeText(getContext(), R.string.wizard_finish_notvsettings, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Opens the settings package through its launch intent and, when that fails, falls back to the
     * generic system settings action.
     */
    View.OnClickListener mBtnMoreSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!openApp(getContext(), "com.android.settings")) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        }
    };

    View.OnClickListener mBtnOpenBrowserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // The link is the shortener URL resource with the stored activation key formatted into
            // it.
            i.setData(Uri.parse(getString(R.string.shortener_url, InternalSettings.get(getContext()).getActivationKey())));
            startActivity(i);
        }
    };

    View.OnClickListener mBtnTeamViewerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null launch intent means the package cannot be launched, so the click does
            // nothing; onStepVisible hides this button in that case.
            Intent teamViewerIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.teamviewer.host.market");
            if (null != teamViewerIntent) {
                startActivity(teamViewerIntent);
            }
        }
    };

    View.OnClickListener mBtnDataGatherClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent dataGatherIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.btf.vmachine");
            if (null != dataGatherIntent) {
                startActivity(dataGatherIntent);
            }
        }
    };

    View.OnClickListener mBtnClearCacheClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ClearCacheHelper.clearCache(getContext());
        }
    };

    View.OnClickListener mBtnClearAppSettings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // some more cleanup
            new AsyncTask<Context, Void, Void>()
            {
                @Override
                protected Void doInBackground(Context... params)
                {
                    // Glide's disk cache has to be cleared off the main thread, hence this task on
                    // the custom pool, while clearMemory below runs on the main thread as Glide
                    // requires.
                    Glide.get(params[0]).clearDiskCache();
                    return null;
                }
            }.executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR, getContext());
            AppContext.getAppCacheDir(getContext()).delete();
            VideoCache.clearCache();

            // local cleanup
            Glide.get(getContext()).clearMemory();
            // Settings go back to defaults, and the clear-cache flag is saved so it is persisted
            // before the activity restart below.
            SharedSettings.getInstance(getContext()).resetToDefaults();
            InternalSettings.get(getContext()).setClearCache(true).saveSettings(getContext());

            // process cleanup
            startActivity(new Intent(getContext(), MainPageActivity.class));
            // A fresh MainPageActivity is started before this wizard's activity finishes.
            getActivity().finish();
        }
    };

    View.OnClickListener mBtnExportAppSettings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // From API 23 the user picks a target document and the write happens in
            // onActivityResult; below that the JSON goes directly to the USB export file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startExportSettingsPicker();
            } else {
                exportSettings(getContext());
            }
        }
    };

    View.OnClickListener mBtnRebootClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // nextIf runs first so that the show-again choice and the device-owner handling are
            // stored before the reboot is requested.
            nextIf();
            SystemSettingsHelper.reboot();
        }
    };

    View.OnClickListener mBtnClearDeviceOwnerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only on API 21 and up, the same condition under which onStepVisible shows this
            // button; a failed release shows the exception message instead of the success toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DevicePolicyManager dpm = (DevicePolicyManager)getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (null != dpm) {
                    if (dpm.isDeviceOwnerApp(getActivity().getPackageName())) {

                        try {
                            // Clear device owner
                            dpm.clearDeviceOwnerApp(getActivity().getPackageName());
                            Toast.makeText(getActivity(), "DeviceOwner abgegeben", Toast.LENGTH_LONG).show();
                        }
                        catch(Exception ex) {
                            Toast.makeText(getActivity(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(getActivity(), "Nicht DeviceOwner.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * Links the document picker started here to its result in onActivityResult; results with any
     * other request code are ignored.
     */
    private static final int REQUEST_CODE_EXPORT = 43;

    /**
     * Set in onCreateView and read in onStepVisible and nextIf, so both need the view to have been
     * created first.
     */
    CheckBox mCheckShowAgain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The generic step frame is inflated first and this step's own layout is added into its
        // content holder; all buttons are looked up on that child.
        final View root = inflater.inflate(R.layout.wizard_step, parent, false);
        final View child = inflater.inflate(R.layout.wizard_step_holder_finish, parent, false);
        ((FrameLayout)root.findViewById(R.id.holder_content)).addView(child);

        mCheckShowAgain = child.findViewById(R.id.check_wizard_finish_show_again);
        child.findViewById(R.id.btn_wizard_finish_more_settings).setOnClickListener(mBtnMoreSettingsClickListener);
        child.findViewById(R.id.btn_wizard_finish_tv_settings).setOnClickListener(mBtnTvSettingsClickListener);
        child.findViewById(R.id.btn_wizard_finish_browser).setOnClickListener(mBtnOpenBrowserClickListener);
        child.findViewById(R.id.btn_wizard_finish_teamviewer).setOnClickListener(mBtnTeamViewerClickListener);
        child.findViewById(R.id.btn_wizard_finish_datagather).setOnClickListener(mBtnDataGatherClickListener);
        child.findViewById(R.id.btn_wizard_finish_delete_cache).setOnClickListener(mBtnClearCacheClickListener);
        child.findViewById(R.id.btn_wizard_finish_delete_settings).setOnClickListener(mBtnClearAppSettings);
        child.findViewById(R.id.btn_wizard_finish_export).setOnClickListener(mBtnExportAppSettings);
        child.findViewById(R.id.btn_wizard_finish_reboot).setOnClickListener(mBtnRebootClickListener);
        child.findViewById(R.id.btn_wizard_finish_clear_device_owner).setOnClickListener(mBtnClearDeviceOwnerClickListener);

        return root;
    }

    /**
     * Step title comes from the key_name argument, with an empty string when the key is absent.
     */
    @Override
    public String name() {
        return getArguments().getString("key_name", "");
    }

    /**
     * Runs each time the step is shown, so button visibility follows the installed packages and
     * root state at that moment rather than at creation.
     */
    @Override
    public void onStepVisible() {
        mCheckShowAgain.setChecked(InternalSettings.get(getContext()).isShowDialogAgain());
        getView().findViewById(R.id.btn_wizard_finish_export).setVisibility(exportAvailable() ? View.VISIBLE : View.GONE);

        Intent teamViewerIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.teamviewer.host.market");
        getView().findViewById(R.id.btn_wizard_finish_teamviewer).setVisibility((null != teamViewerIntent) ? View.VISIBLE : View.GONE);

        Intent dataGatherIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.btf.vmachine");
        getView().findViewById(R.id.btn_wizard_finish_datagather).setVisibility((null != dataGatherIntent) ? View.VISIBLE : View.GONE);

        // Reboot and device-owner release both depend on a cached root check; device-owner release
        // also needs API 21.
        getView().findViewById(R.id.btn_wizard_finish_reboot).setVisibility(SystemSettingsHelper.hasRootCached() ? View.VISIBLE : View.GONE);

        getView().findViewById(R.id.btn_wizard_finish_clear_device_owner).setVisibility(
                SystemSettingsHelper.hasRootCached() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? View.VISIBLE : View.GONE);
    }

    /**
     * The stored flag becomes true only when the box is ticked and the previously stored value was
     * false. For example, a ticked box with a stored true saves false, and an unticked box always
     * saves false.
     */
    @Override
    public boolean nextIf() {
        // The step never blocks and always returns true. A ticked box keeps the wizard for the next
        // start; on a device not configured yet it only shows that state, and finishing configures it.
        InternalSettings.get(getContext()).setShowDialogAgain(mCheckShowAgain.isChecked() && !InternalSettings.get(getContext()).isShowDialogAgain());
        InternalSettings.get(getContext()).saveSettings(getContext());
        DevicePolicyManager dpm = (DevicePolicyManager)getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // This block runs only while this package is device owner. Kiosk mode makes the app the
        // home activity, and owner status is kept from API 23 up but released below it.
        if (dpm.isDeviceOwnerApp(getActivity().getPackageName()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (InternalSettings.get(getContext()).isActivateKioskMode()) {
                AdminReceiver.becomeHomeActivity(getContext());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Utils.printDebugMessage("StepFinish", "not giving up device owner because Android8+ may lose locktask permission");
            }
            else
            {
                // if we don't need DeviceOwner, give it up!
                dpm.clearDeviceOwnerApp(getActivity().getPackageName());
            }
        }
        return true;
    }

    /**
     * From API 23 the picker route is always offered; below that, export is offered only when a
     * USB export file can be found.
     */
    private static boolean exportAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || (UsbStorageHelper.getUsbExportFile() != null);
    }

    /**
     * Returns true only when a USB target exists and the JSON was written. A missing target
     * returns false without a message, while any exception shows the failure toast and is logged.
     */
    private static boolean exportSettings(Context context) {
        boolean exported = false;
        try {
            File exportFile = UsbStorageHelper.getUsbExportFile();
            if (exportFile != null) {
                String json = AllSettings.fromCurrent(context).toJson();
                FileUtils.write(exportFile, json);
                Toast.makeText(context, R.string.wizard_finish_export_success, Toast.LENGTH_SHORT).show();
                exported = true;
            }
        } catch (Exception e) {
            Toast.makeText(context, R.string.wizard_finish_export_failure, Toast.LENGTH_SHORT).show();
            Utils.printDebugMessage("exportSettings", "fail", e);
        }
        return exported;
    }

    /**
     * A system picker lets the user choose where to create the JSON file, with a suggested file
     * name; if no activity handles the intent, the thrown exception's message is shown.
     */
    private void startExportSettingsPicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_TITLE, "et4-pages-app-settings.json");
            startActivityForResult(intent, REQUEST_CODE_EXPORT);
        } catch (Exception ex) {
            Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            Utils.printDebugMessage("startExportSettingsPicker", "fail", ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker or a missing result intent leaves everything unchanged.
        if (requestCode == REQUEST_CODE_EXPORT && resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document that the user selected.
            Uri uri = null;
            if (resultData != null) {
                uri = resultData.getData();
                // Write the current settings into the document.
                try {
                    // The try-with-resources closes the stream before the success toast, so
                    // success is reported only after both the write and the close have completed.
                    try (OutputStream out = getContext().getContentResolver().openOutputStream(uri)) {
                        String json = AllSettings.fromCurrent(getContext()).toJson();
                        IOUtils.write(json, out);
                    }
                    Toast.makeText(getContext(), R.string.wizard_finish_export_success, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    Toast.makeText(getContext(), R.string.wizard_finish_export_failure, Toast.LENGTH_SHORT).show();
                    Utils.printDebugMessage("exportSettings", "fail", ex);
                }
            }
        }
    }

    /**
     * Returns false when the package has no launch intent, and also when starting it throws,
     * because that exception is swallowed; callers use false to try their next option.
     */
    private static boolean openApp(Context context, String packageName) {
        boolean opened = false;
        PackageManager manager = context.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i == null) {
                return false;
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
            opened = true;
        } catch (Exception e) {
        }
        return opened;
    }
}
