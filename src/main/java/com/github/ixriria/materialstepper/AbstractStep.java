package com.github.ixriria.materialstepper;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.github.ixriria.materialstepper.interfaces.Nextable;
import com.github.ixriria.materialstepper.style.TabStepper;

/**
 * One page of a {@link TabStepper}. The defaults let a step pass without blocking and without
 * an error text.
 */
public abstract class AbstractStep extends Fragment implements Nextable {

    /**
     * The stepper hosting this step, or null when the step lives in another activity.
     */
    protected TabStepper mStepper;

    /**
     * @return the title shown in the stepper's tab
     */
    public abstract String name();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mStepper = (context instanceof TabStepper) ? (TabStepper) context : null;
    }

    @Override
    public void onStepVisible() {
    }

    @Override
    public boolean isOptional() {
        return false;
    }

    @Override
    public String optional() {
        return null;
    }

    @Override
    public String error() {
        return null;
    }

    @Override
    public boolean nextIf() {
        return true;
    }

    @Override
    public void onStepInVisible() {
    }

    @Override
    public boolean isUIBlocked() {
        return false;
    }
}
