/*
 * Plain holder for a status, predefined config and sequence config.
 */
package de.selnora.android.et4pagesstick.et4;

public class SequenceSettingsWrap {
    public String status;
    public PredefinedConfig predefined;
    public SequenceConfig sequence;
}
