/*
 * Maps each setting to the fixed string that SharedSettings uses both as its registry key and as
 * its SharedPreferences key.
 */
package de.selnora.android.et4pagesstick.settings;

public enum SettingKeys implements ISettingKeys
{
    SCREENSAVER_SETTING("screensaver_setting"), INTERNAL_SETTING("internal_setting");

    String mKey;

    private SettingKeys(String key){

        mKey = key;
    }


    @Override
    public String getKey()
    {
        return mKey;
    }


}
