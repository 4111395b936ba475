package de.selnora.android.et4pagesstick.wizard;

import android.content.Intent;
import android.os.Bundle;

import com.github.ixriria.materialstepper.AbstractStep;
import com.github.ixriria.materialstepper.style.TabStepper;

import de.selnora.android.et4pagesstick.MainPageActivity;
import de.selnora.android.et4pagesstick.R;

/**
 * The setup wizard. Started from a configured device (HostActivity) it asks for the activation
 * password first; on an unconfigured device it starts with the welcome step.
 */
public class WizardPager extends TabStepper {
    private static final String KEY_ASK_FOR_ACTIVATION = "KEY_ASK_FOR_ACTIVATION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra(KEY_ASK_FOR_ACTIVATION, false)) {
            addStep(new StepSecure(), R.string.wizard_tab_secure);
        }
        addStep(new StepWelcome(), R.string.wizard_tab_welcome);
        addStep(new StepInternet(), R.string.wizard_tab_internet);
        addStep(new StepSuperUser(), R.string.wizard_tab_super_user);
        addStep(new StepOrientation(), R.string.wizard_tab_orientation);
        addStep(new StepBasicSetting(), R.string.wizard_tab_basic_setting);
        addStep(new StepCommonSettings(), R.string.wizard_tab_common_settings);
        addStep(new StepScreenSettings(), R.string.wizard_tab_screen_settings);
        addStep(new StepScreensaver(), R.string.wizard_tab_screensaver);
        addStep(new StepCheckUpdate(), R.string.wizard_tab_check_update);
        addStep(new StepFinish(), R.string.wizard_tab_finish);
    }

    private void addStep(AbstractStep step, int titleRes) {
        Bundle args = new Bundle();
        args.putString("key_name", getString(titleRes));
        step.setArguments(args);
        addStep(step);
    }

    /**
     * StepFinish has marked the device as configured: open the main page, which routes on to the
     * host screen with the new settings.
     */
    @Override
    protected void onComplete() {
        startActivity(new Intent(this, MainPageActivity.class));
        finish();
    }
}
