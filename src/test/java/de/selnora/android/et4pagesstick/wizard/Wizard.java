package de.selnora.android.et4pagesstick.wizard;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;

import com.github.ixriria.materialstepper.AbstractStep;
import com.stericson.RootShell.execution.Shell;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;
import de.selnora.android.et4pagesstick.settings.PasswordSettings;
import de.selnora.android.et4pagesstick.settings.SharedSettings;
import de.selnora.android.et4pagesstick.settings.SystemSettingsHelper;
import de.selnora.android.et4pagesstick.util.CustomAsyncTaskPool;
import de.selnora.android.et4pagesstick.util.Utils;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the wizard as its callers do and plays the user, who reads the step, types and presses continue. */
final class Wizard {

    /** A new start of the app's process with the stored settings, once their saves in the background are done. */
    static void restartApp() throws Exception {
        StandInServer.start();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) CustomAsyncTaskPool.THREAD_POOL_EXECUTOR;
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        Application app = RuntimeEnvironment.getApplication();
        InternalSettings.reset();
        ScreenSaverSettings.reset();
        ReflectionHelpers.setStaticField(SharedSettings.class, "settings", null);
        ReflectionHelpers.setStaticField(SystemSettingsHelper.class, "_hasRootDetermined", false);
        SharedSettings.getInstance(app).initSettings();
    }

    /** Starts the wizard on a device that has an admin password, so the welcome step lets the user on. */
    static WizardPager startWithPassword() throws Exception {
        PasswordSettings pw = new PasswordSettings();
        pw.setPassword("geheim1");
        InternalSettings.get(RuntimeEnvironment.getApplication()).setPassword(pw);
        return start(false);
    }

    /** Starts the wizard as MainPageActivity does, or with the password step as HostActivity does. */
    static WizardPager start(boolean askForActivation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WizardPager.class);
        if (askForActivation) {
            intent.putExtra("KEY_ASK_FOR_ACTIVATION", true);
        }
        WizardPager wizard = Robolectric.buildActivity(WizardPager.class, intent).setup().get();
        idle(300);
        return wizard;
    }

    static AbstractStep step(WizardPager wizard) {
        ViewPager pager = wizard.findViewById(R.id.stepper_pager);
        return (AbstractStep) ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    static String stepName(WizardPager wizard) {
        return step(wizard).getClass().getSimpleName();
    }

    /** Starts the wizard on a device with a password and goes to the given step, past Basic setting without a code. */
    static WizardPager visit(Class<? extends AbstractStep> step) throws Exception {
        WizardPager w = startWithPassword();
        goTo(w, StepBasicSetting.class);
        if (!StepBasicSetting.class.equals(step)) {
            ((CheckBox) view(w, R.id.check_wizard_basic_setting_continue_without)).setChecked(true);
            goTo(w, step);
        }
        return w;
    }

    /** Presses continue and lets the step change run. */
    static void next(WizardPager wizard) {
        wizard.findViewById(R.id.continueButton).performClick();
        idle(300);
    }

    static void back(WizardPager wizard) {
        wizard.onBackPressed();
        idle(300);
    }

    /** Presses continue until the step of the given class shows, waiting for the update check to let the user on. */
    static void goTo(WizardPager wizard, Class<? extends AbstractStep> step) throws InterruptedException {
        for (int i = 0; i < 12 && !step.isInstance(step(wizard)); i++) {
            if (step(wizard) instanceof StepCheckUpdate) {
                await(() -> !step(wizard).isUIBlocked());
            }
            next(wizard);
        }
    }

    /** The activities (class names or actions) that the app started since the last call, in their order. */
    static List<String> started() {
        List<String> ret = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // the newest comes first
            ret.add(0, next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
        }
        return ret;
    }

    /** The root commands starting with the given word that ran since the given count (late ones of other tests left out). */
    static List<String> rootCommands(int since, String word) {
        List<String> all = Shell.getExecutedCommands();
        List<String> ret = new ArrayList<>();
        for (String command : all.subList(since, all.size())) {
            if (command.startsWith(word)) {
                ret.add(command);
            }
        }
        return ret;
    }

    static <T extends View> T view(WizardPager wizard, int id) {
        return step(wizard).getView().findViewById(id);
    }

    static void type(WizardPager wizard, int id, String text) {
        type(view(wizard, id), text);
    }

    static void type(View layout, String text) {
        Utils.setTextInInputLayout(text, (TextInputLayout) layout);
    }

    static String text(WizardPager wizard, int id) {
        return Utils.getTextFromInputLayout((TextInputLayout) view(wizard, id));
    }

    static CharSequence error(WizardPager wizard, int id) {
        return ((TextInputLayout) view(wizard, id)).getError();
    }

    static void click(WizardPager wizard, int id) {
        view(wizard, id).performClick();
        idle(0);
    }

    /** Lets the main looper's clock run on by the given time. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while background threads work, until the condition holds (at most 30 s). */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
            idle(0);
        }
        return false;
    }
}
