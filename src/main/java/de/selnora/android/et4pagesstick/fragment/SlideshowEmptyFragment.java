package de.selnora.android.et4pagesstick.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.selnora.android.et4pagesstick.R;

/**
 * Blank slideshow page without an item; shown before the first item is ready.
 */
public class SlideshowEmptyFragment extends SlideshowAbstractFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_slideshow_empty, container, false);
    }
}
