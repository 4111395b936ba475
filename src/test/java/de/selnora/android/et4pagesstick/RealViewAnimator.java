package de.selnora.android.et4pagesstick;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test helper: Robolectric's own ViewAnimator shadow switches children without their in and out
 * animations, whose listener drives the slideshow (ScreenViewFragment). This shadow, given in
 * {@code @Config(shadows = RealViewAnimator.class)}, lets the platform code run, so the animations run
 * on the main looper's clock as on a device.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
