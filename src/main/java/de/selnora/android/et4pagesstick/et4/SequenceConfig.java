/*
 * Holds a sequence's items and options, plus a shuffle flag that is off by default.
 */
package de.selnora.android.et4pagesstick.et4;

import java.util.List;
import java.util.Map;

public class SequenceConfig {

    public boolean shuffle = false;
    public List<SequenceItem> items;
    public Map<String, Object> options;

}
