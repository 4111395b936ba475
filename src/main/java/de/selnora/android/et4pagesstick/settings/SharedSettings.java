/*
 * Keeps a registry of ISharedSetting entries by key string and reads and writes their typed values
 * in one private SharedPreferences file named by R.string.app_id. The constructor registers the
 * screensaver and internal settings. getValue picks the SharedPreferences getter from each entry's
 * declared type and falls back to the entry's default. The class also drives the cached
 * ScreenSaverSettings and InternalSettings objects, loading, saving and resetting them together.
 */
package de.selnora.android.et4pagesstick.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import de.selnora.android.et4pagesstick.R;

import java.util.HashMap;
import java.util.Map;

public class SharedSettings
{
    private static SharedSettings settings = null;

    public Context context;

    private Map<String, ISharedSetting> availableSettings = new HashMap<String, ISharedSetting>();

    public SharedSettings(Context context)
    {
        super();
        this.context = context;
        createSettings();
    }

    /**
     * Lazily creates one shared instance. The Context of the first call is kept, and later
     * arguments are ignored.
     */
    public static SharedSettings getInstance(Context context)
    {
        if (settings == null) {
            settings = new SharedSettings(context);
        }
        return settings;
    }

    public void initSettings()
    {
        ScreenSaverSettings.get(context);
        InternalSettings.get(context);
    }

    public void createSettings()
    {
        createSetting(ScreenSaverSettings.SETTING_SCREENSAVER);
        createSetting(InternalSettings.SETTING_INTERNAL);
    }

    private SharedPreferences getSharedPreferences()
    {
        return context.getSharedPreferences(context.getString(R.string.app_id), Context.MODE_PRIVATE);
    }

    public <T> void createSetting(ISharedSetting<T> setting)
    {
        availableSettings.put(setting.getSettingKey().getKey(), setting);
    }

    private <T> ISharedSetting<T> getSetting(ISettingKeys key)
    {
        return  availableSettings.get(key.getKey());
    }

    /**
     * The key must be registered; otherwise setting is null and getSettingType throws. For String,
     * a missing or empty value such as "" yields getDefault. For the other boxed types the default
     * is passed as the SharedPreferences fallback. Any other type always yields the default.
     */
    public <T> T getValue(ISettingKeys key)
    {
        ISharedSetting<T> setting = getSetting(key);
        Class<?> type = setting.getSettingType();

        T retVal;
        if (type == String.class) {
            String string = getSharedPreferences().getString(key.getKey(), null);
            retVal = (T) string;
            if (TextUtils.isEmpty(string))
                retVal = setting.getDefault(context);
        } else if (type == Boolean.class) {
            retVal = (T) (Boolean) getSharedPreferences().getBoolean(key.getKey(), (Boolean) setting.getDefault(context));
        } else if (type == Integer.class) {
            retVal = (T) (Integer) getSharedPreferences().getInt(key.getKey(), (Integer) setting.getDefault(context));
        } else if (type == Float.class) {
            retVal = (T) (Float) getSharedPreferences().getFloat(key.getKey(), (Float) setting.getDefault(context));
        } else if (type == Long.class) {
            retVal = (T) (Long) getSharedPreferences().getLong(key.getKey(), (Long) setting.getDefault(context));
        } else {
            retVal = setting.getDefault(context);
        }

        return retVal;
    }

    private <T> void setValue(SharedPreferences.Editor editor, ISettingKeys key, T value)
    {
        // Types other than String, Boolean, Integer, Float and Long, and a null value, match no
        // branch and write nothing.
        if (value instanceof String) {
            editor.putString(key.getKey(), (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key.getKey(), (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key.getKey(), (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key.getKey(), (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key.getKey(), (Long) value);
        }
    }

    public <T> void setValue(ISettingKeys key, T value)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        setValue(editor, key, value);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public void resetToDefaults()
    {
        // The cached instances are dropped first, so the next get builds them from the defaults
        // written below instead of keeping the old values.
        resetSettings();

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        for (ISharedSetting setting : availableSettings.values()) {
            setValue(editor, setting.getSettingKey(), setting.getDefault(context));
        }
        editor.commit();
    }

    public void saveSettings()
    {
        // get builds an instance if none is cached; a freshly loaded ScreenSaverSettings is not
        // dirty and writes nothing.
        ScreenSaverSettings.get(context).saveSettings();
        InternalSettings.get(context).saveSettings(context);
    }

    private void resetSettings() {
        ScreenSaverSettings.reset();
        InternalSettings.reset();
    }

    public interface ISharedSetting<T>
    {
        public Class<?> getSettingType();

        public T getDefault(Context ctx);

        public ISettingKeys getSettingKey();
    }
}
