package de.selnora.android.et4pagesstick.util;

import android.support.annotation.DrawableRes;

/**
 * A spinner row: the stored value (may be null), the label shown by ArrayAdapter through
 * toString() and an optional icon (0 = none).
 */
public class SimpleSpinnerItem {

    private final String mValue;
    private final String mLabel;
    private int mIconId;

    public SimpleSpinnerItem(String value, String label) {
        mValue = value;
        mLabel = label;
    }

    public String getValue() {
        return mValue;
    }

    public int getIconId() {
        return mIconId;
    }

    public SimpleSpinnerItem setIconId(@DrawableRes int iconId) {
        mIconId = iconId;
        return this;
    }

    @Override
    public String toString() {
        return mLabel;
    }
}
