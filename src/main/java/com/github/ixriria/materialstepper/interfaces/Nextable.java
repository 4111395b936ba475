package com.github.ixriria.materialstepper.interfaces;

/**
 * A step that decides if and how the stepper can move on.
 */
public interface Nextable {

    /**
     * this method will be called when step is displayed on ViewPager
     */
    void onStepVisible();

    /**
     * this method will be called for check if the step is optional
     */
    boolean isOptional();

    /**
     * @return a text set on {@link SteppersActivity#getNextButton}
     */
    String optional();

    /**
     * @return error text set on {@link SteppersActivity#getNextButton}
     */
    String error();

    /**
     * this method will be called for check if the step can move to next
     */
    boolean nextIf();

    /**
     * this method will be called when step isn't displayed on ViewPager
     */
    void onStepInVisible();

    /**
     * @return true for blocking UI when processing {@link Nextable#nextIf()}
     */
    boolean isUIBlocked();

}
