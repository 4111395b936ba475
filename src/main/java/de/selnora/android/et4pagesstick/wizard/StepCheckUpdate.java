/*
 * Checks for an app update as a wizard step, shows download progress and installs a downloaded
 * APK, through a root shell when root access is given and through the system package installer
 * otherwise. Alongside, it runs an internet connectivity check and shows its result. onStepVisible
 * starts both; the update listener updates the progress bar and, on finish, calls promptInstall.
 * isUIBlocked holds the stepper while a check is running but no download has started, and for no
 * more than 50 seconds after the step appeared. nextIf shows the install prompt once more for a
 * pending APK before it lets the user advance. A button, shown only when a certain remote-support
 * app is installed, launches that app.
 */
package de.selnora.android.et4pagesstick.wizard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ixriria.materialstepper.AbstractStep;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import de.selnora.android.et4pagesstick.MainPageActivity;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.update.UpdateChecker;
import de.selnora.android.et4pagesstick.util.CertHelper;
import de.selnora.android.et4pagesstick.util.InternetConnectionCheck;
import de.selnora.android.et4pagesstick.util.ProgressResponseBody;
import de.selnora.android.et4pagesstick.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class StepCheckUpdate extends AbstractStep {

    /**
     * A main-looper handler created in onCreate; the root-install thread uses it to post the
     * delayed restart of the main activity.
     */
    Handler mHandler;
    TextView mTxtInfo;
    TextView mTxtConnectionStatus;
    ProgressBar mPrgBar;
    /**
     * Set by the first progress callback; isUIBlocked stops blocking once a download is running.
     */
    boolean mDownloadingVersion;
    /**
     * True from the start of an online check until the update task finishes.
     */
    boolean mCheckingVersion;
    /**
     * The APK from the last finished check, kept so that nextIf can prompt again.
     */
    File mFileNewVersion;
    /**
     * Limits the nextIf re-prompt to one time.
     */
    boolean mDidPromptOnNextOnce;
    /**
     * Set only when an online check starts; while it is null, the 50-second timeout in isUIBlocked
     * never applies.
     */
    Date mStepAppearedTime;

    UpdateChecker.IUpdateChecker mUpdateCheckerListener = new UpdateChecker.IUpdateChecker()  {
        @Override
        public void onUpdateProgress(ProgressResponseBody.ProgressUpdate progress) {
            if(!isAdded()) return; // if the Activity is already dead

            if(mPrgBar != null) {
                mPrgBar.setIndeterminate(false);
                // The cast truncates the percentage for the bar, for example 42.7 becomes 42,
                // while the text below formats the unconverted value.
                mPrgBar.setProgress((int)progress.getPercentage());
            }
            mTxtInfo.setText(String.format("%1$s %2$s%%", getString(R.string.wizard_check_update_txt_info_download), progress.getPercentage()));
            mDownloadingVersion = true;
        }

        @Override
        public void onUpdateCheckFinish(File newApk, java.lang.Exception exception, Context ctx) {
            if(!isAdded()) return; // if the Activity is already dead

            if(mPrgBar != null) {
                mPrgBar.setIndeterminate(false);
                mPrgBar.setProgress(100);
            }
            if(newApk != null ) {
                mFileNewVersion = newApk;
                promptInstall(newApk, ctx);
            } else {
                mTxtInfo.setText(getString(R.string.wizard_check_update_txt_info_no_update));
            }
            mCheckingVersion = false;
            mDownloadingVersion = false;
        }
    };

    /**
     * Restarts the main activity after a failed root install. FLAG_ACTIVITY_NEW_TASK is set
     * because promptInstall has already finished the hosting activity.
     */
    Runnable mStartActivityAfterException = new Runnable() {
        @Override
        public void run() {
            if(getContext() == null) return;
            Intent i = new Intent(getContext(), MainPageActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // This inflate the "wizard_step.xml" from "wizard" framework
        View root = inflater.inflate(R.layout.wizard_step, viewGroup, false);

        // This inflate the "your children view here" into
        // the area of the "wizard_step.xml" reserved to it
        View vImpl = inflater.inflate(R.layout.wizard_step_holder_update_check, viewGroup, false);
        // This injects the view into the stepper layout
        // ATTENTION: the id of the container for your views MUST BE
        // <code>holder_content</code>
        ((FrameLayout) root.findViewById(R.id.holder_content)).addView(vImpl);
        mPrgBar = (ProgressBar) vImpl.findViewById(R.id.progress_wizard_step_update_check);
        mTxtInfo = (TextView) vImpl.findViewById(R.id.txt_wizard_step_update_check_info);
        mTxtConnectionStatus = (TextView) vImpl.findViewById(R.id.txt_wizard_step_update_check_connection_status);
        vImpl.findViewById(R.id.btn_wizard_finish_teamviewer).setOnClickListener(mBtnTeamViewerClickListener);
        return root;
    }

    @Override
    public String name() {
        // This will be the Tab name in the stepper
        return getArguments().getString("key_name", "");
    }

    @Override
    public boolean nextIf() {
        if(!isAdded()) return false;
        // return if you are ready to go on
        boolean ret = false;
        // With a pending APK, the first call shows the install prompt again and returns false, and
        // later calls return true; without an APK it returns true straight away.
        if(mFileNewVersion != null && !mDidPromptOnNextOnce) {
            promptInstall(mFileNewVersion, getContext());
            mDidPromptOnNextOnce = true;
        } else {
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean isUIBlocked() {
        //Check if it's been a while since we started checking if
        //an update is available; after that the ui is no longer blocked
        boolean hasBeenAWhileSinceStartedToCheckForUpdate;
        // Example: when 30,000 ms have passed since the step appeared, the step still blocks while
        // checking and not downloading; after 50,001 ms it no longer blocks.
        if(mStepAppearedTime == null) {
            hasBeenAWhileSinceStartedToCheckForUpdate = false;
        } else {
            Date currentTime = new Date();
            long timeDiff =  currentTime.getTime() - mStepAppearedTime.getTime();
            hasBeenAWhileSinceStartedToCheckForUpdate = timeDiff > 50000;
        }
        return mCheckingVersion && !mDownloadingVersion && !hasBeenAWhileSinceStartedToCheckForUpdate;
    }

    @Override
    public String error() {
        // if you want to show an error, return a non-null string
        return null;
    }

    @Override
    public void onStepVisible() {
        // When offline, no update task runs and mStepAppearedTime is not set, so isUIBlocked
        // returns false because mCheckingVersion is false.
        if(!Utils.isOnline(getContext())) {
            mFileNewVersion = null;
            mCheckingVersion = false;
            mDownloadingVersion = false;
            mTxtInfo.setText(getString(R.string.wizard_check_update_txt_info_no_update));
        } else {
            mStepAppearedTime = new Date();
            mCheckingVersion = true;
            mDownloadingVersion = false;
            mPrgBar.setIndeterminate(true);
            mPrgBar.setMax(100);
            mPrgBar.setProgress(0);
            UpdateChecker task = new UpdateChecker(mUpdateCheckerListener, getContext());
            // Runs on the update checker's own executor, separate from other task pools.
            task.executeOnExecutor(UpdateChecker.EXECUTOR_FOR_UPDATE_CHECKER, new Void[0]);

            //display Checking to user
            mTxtConnectionStatus.setText(R.string.wizard_internet_txt_checking);
            Utils.setCompoundVectorDrawables(getContext(), mTxtConnectionStatus, R.drawable.ic_information_24dp_white, 0, 0, 0);

            // Created on the thread that runs onStepVisible, so the connectivity callbacks, which
            // may arrive on another thread, post their view updates back to it. Each posted
            // runnable checks isAdded first because the step may be gone by then.
            final Handler uiThreadHandler = new Handler();
            InternetConnectionCheck.checkInternetConnection().done(new DoneCallback<InternetConnectionCheck.Result>() {
                @Override
                public void onDone(InternetConnectionCheck.Result result) {
                    uiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(!isAdded()) return;
                            //display Success to user
                            mTxtConnectionStatus.setText(R.string.wizard_check_update_txt_internet_check_success);
                            Utils.setCompoundVectorDrawables(getContext(), mTxtConnectionStatus, R.drawable.ic_check_24dp_green, 0, 0, 0);
                        }
                    });
                }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(final Throwable result) {
                    uiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(!isAdded()) return;
                            //display Error to user
                            mTxtConnectionStatus.setText(getResources().getString(R.string.wizard_check_update_txt_internet_check_fail, result.getMessage()));
                            Utils.setCompoundVectorDrawables(getContext(), mTxtConnectionStatus, R.drawable.ic_alert_circle_24dp_red, 0, 0, 0);
                            // The failure is also passed to CertHelper.checkIfCertError.
                            CertHelper.checkIfCertError(result);
                        }
                    });
                }
            });

            //display teamviewer if we found teamviewer intent
            getView().findViewById(R.id.btn_wizard_finish_teamviewer).setVisibility(getTeamViewerIntent() == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Saves setShowDialogAgain(true) before installing. With root access it runs "pm install -r"
     * (replace the existing package) on a background thread, because the shell call can block,
     * then shows a toast and finishes the activity. Without root it opens the APK's file URI with
     * the package-archive MIME type.
     */
    void promptInstall(File apk, Context ctx) {
        InternalSettings.get(ctx).setShowDialogAgain(true);
        InternalSettings.get(ctx).saveSettings(ctx);
        if(RootTools.isRootAvailable() && RootTools.isAccessGiven()) {
            Thread thread = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        // Create the command
                        Command command = new  Command(0, new String[] {"pm install -r " + apk.getAbsolutePath()});
                        RootTools.getShell(true).add(command);
                    } catch (RootDeniedException | TimeoutException | IOException e) {
                        // On a root or shell failure, the main activity is restarted after a
                        // 2-second delay through the main-looper handler.
                        Utils.printDebugMessage(getClass().getSimpleName(), "Error", e);
                        if (mHandler != null) {
                            mHandler.postDelayed(mStartActivityAfterException, 2000);
                        }
                    }
                }
            });
            thread.start();
            Toast.makeText(getContext(), R.string.update_toast_root_update_started, Toast.LENGTH_LONG).show();
            getActivity().finish();
        } else {
            Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + apk.getAbsolutePath()), "application/vnd.android.package-archive").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(promptInstall);
        }
    }

    // teamviewer
    View.OnClickListener mBtnTeamViewerClickListener = new View.OnClickListener() {
        // Checks the intent again before starting it, because the package may have been removed
        // since the button was shown.
        @Override public void onClick(View v) {
            if(getTeamViewerIntent() != null) {
                startActivity(getTeamViewerIntent());
            }
        }
    };

    private Intent getTeamViewerIntent() {
        // Returns null when no package with this name is installed; onStepVisible uses that to
        // hide the button.
        return getActivity().getPackageManager().getLaunchIntentForPackage("com.teamviewer.host.market");
    }
}
