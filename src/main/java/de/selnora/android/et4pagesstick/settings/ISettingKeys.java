/*
 * Names a stored setting: getKey supplies the string under which its value is kept.
 */
package de.selnora.android.et4pagesstick.settings;

public interface ISettingKeys
{
    String getKey();
}
