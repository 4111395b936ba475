/*
 * Base class for slideshow pages. It holds the item being shown and the host that drives
 * switching, and it offers empty hooks that subclasses override to react around a page change.
 */
package de.selnora.android.et4pagesstick.fragment;

import android.support.v4.app.Fragment;

import de.selnora.android.et4pagesstick.et4.SequenceItem;
import de.selnora.android.et4pagesstick.settings.ViewportSettings;

public abstract class SlideshowAbstractFragment extends Fragment {
    protected SequenceItem _info;
    protected ISlideshowHost _parent;

    /**
     * Casts the parent fragment, so this throws a ClassCastException unless the page is nested in
     * a ScreenViewFragment, and it throws when there is no parent fragment at all.
     */
    protected ViewportSettings getVPS() {
        return ((ScreenViewFragment)getParentFragment()).getVPS();
    }

    //act as a hint for subclasses
    public void onSwitchingToView() {}
    //act as a hint for subclasses
    public void onSwitchedToView() {}
    //act as a hint for subclasses
    public void onSwitchedFromView() {}

    public SequenceItem getCurrentInfo() {
        return _info;
    }

    public void updateItem(SequenceItem si) {
        _info = si;
    }

    public void setParent(ISlideshowHost parent) {
        _parent = parent;
    }

    /**
     * Implemented by whatever drives the pages; a page calls back through it to move on to the
     * next item or to stop automatic switching.
     */
    public interface ISlideshowHost {
        SlideshowAbstractFragment getCurrentFragment();
        void switchToNextItem();
        void cancelAutoSwitch();
    }
}
