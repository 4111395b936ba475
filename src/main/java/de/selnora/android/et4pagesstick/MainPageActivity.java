/*
 * Routing activity that shows no screen of its own. On every start it initializes the
 * remote-control service and asks for an update check unless the app was installed from the Play
 * Store, then sends the user onward and finishes. A configured app goes to HostActivity with any
 * initialUrl extra forwarded. An unconfigured one runs auto-configuration asynchronously and
 * restarts this activity on success, so the configured branch is taken. If auto-configuration
 * fails, it opens NotConfiguredActivity or WizardPager, as LocalSettingsProvisioningHelper
 * decides.
 */
package de.selnora.android.et4pagesstick;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import de.selnora.android.et4pagesstick.broadcast.UpdateCheckerReceiver;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.LocalSettingsProvisioningHelper;
import de.selnora.android.et4pagesstick.util.RemoteControlService;
import de.selnora.android.et4pagesstick.util.Utils;
import de.selnora.android.et4pagesstick.wizard.WizardPager;

import java.util.concurrent.Callable;

import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.impl.DefaultDeferredManager;

public class MainPageActivity extends AppCompatActivity {
    private static final String LOG_TAG = "MainPageActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RemoteControlService.i().init(getApplicationContext());

        // If App was not installed by Google Playstore, we trigger an update check.
        if (!Utils.isInstalledFromPlayStore(getApplicationContext())) {
            Intent intentCheckUpdate = new Intent(UpdateCheckerReceiver.ACTION_CHECK_UPDATE);
            sendBroadcast(intentCheckUpdate);
        }


        // A true show-dialog-again flag is taken to mean the app has not been configured yet.
        boolean isUnConfigured = InternalSettings.get(getApplicationContext()).isShowDialogAgain();
        if(isUnConfigured) {
            tryAutoConfOrWizard();
        } else {
            Intent toOpen =  new Intent(getApplicationContext(), HostActivity.class);
            String urlToOpenInitial = getIntent().getStringExtra("initialUrl");
            if(urlToOpenInitial != null) {
                Log.d(LOG_TAG, "got url to open: " + urlToOpenInitial);
                toOpen.putExtra("initialUrl", urlToOpenInitial);
            }
            // configured - open the host activity.
            startActivity(toOpen);
        }

        // Runs on both branches, so this activity never stays in the back stack; in the
        // unconfigured branch it finishes before auto-configuration has returned.
        finish();
    }

    private void tryAutoConfOrWizard() {
        DeferredManager dm = new DefaultDeferredManager();
        // The deferred manager runs the auto-config Callable asynchronously, keeping possibly slow
        // provisioning work out of onCreate.
        dm
            .when(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return LocalSettingsProvisioningHelper.tryAutoConfig(getApplicationContext());
                }
            })
            .then(new DoneCallback<Boolean>() {
                @Override
                public void onDone(final Boolean result) {
                    // The done callback is not guaranteed to run on the main thread, so activity
                    // starts are posted to the UI thread.
                    MainPageActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(LOG_TAG, "tryAutoConfOrWizard back with " + String.valueOf(result));
                            // The Boolean result is unboxed here, so tryAutoConfig must return
                            // true or false, never null.
                            if(result){
                                // On success this activity is started again, with the initialUrl
                                // extra, so the configured check in onCreate picks the next screen.
                                MainPageActivity.this.startActivity(
                                        new Intent(getApplicationContext(), MainPageActivity.class)
                                                .putExtra("initialUrl", getIntent().getStringExtra("initialUrl"))
                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } else {
                                goToWizardOrNotConfigured();
                            }
                        }
                    });
                }
            });
    }

    private void goToWizardOrNotConfigured() {
        // The helper alone decides between the plain not-configured screen and the setup wizard.
        if(LocalSettingsProvisioningHelper.shouldShowNotConfiguredInsteadOfWizard()) {
            goToNotConfiguredAcitivity();
        } else {
            goToWizardActivity();
        }
    }

    private void goToNotConfiguredAcitivity() {
        startActivity(new Intent(getApplicationContext(), NotConfiguredActivity.class));
    }

    private void goToWizardActivity() {
        // not configured - start wizard to configure via wizard.
        startActivity(new Intent(getApplicationContext(), WizardPager.class));
    }
}
