/*
 * Converts objects to and from JSON with one shared Jackson ObjectMapper, and stores or loads that
 * JSON under a SharedSettings key. The mapper binds object fields directly and ignores getters,
 * setters and creators, so the JSON mirrors the fields. The lenient helpers log failures and
 * return an empty string or null, while deserializeOrThrow passes the IOException on. toSettings
 * serializes and writes on a pooled background thread, so a fromSettings call made right after it
 * may still read the old value.
 */
package de.selnora.android.et4pagesstick.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.selnora.android.et4pagesstick.util.CustomAsyncTaskPool;
import de.selnora.android.et4pagesstick.util.Utils;

import java.io.IOException;

public class JacksonJsonParser {
    private static final String LOG_TAG = "JacksonJsonParser";

    /**
     * Shared mapper, built on first use by getMapper and replaced whenever initMapper is called.
     */
    private static ObjectMapper mMapper = null;

    public static void initMapper() {
        Utils.printDebugMessage(LOG_TAG, "initMapper");
        mMapper = new ObjectMapper();
        // Unknown JSON keys are skipped, so stored JSON that has extra properties still loads into
        // the current classes.
        mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Lets the parser accept the non-numeric tokens NaN and Infinity.
        mMapper.configure(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS, true);
        // Fields of any visibility, private ones included, are bound, while getters, setters and
        // creators are never used for detection.
        mMapper.setVisibilityChecker(mMapper.getSerializationConfig().getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
    }

    /**
     * Synchronized so that concurrent first calls build the mapper only once.
     */
    private static synchronized ObjectMapper getMapper() {
        if (mMapper == null) initMapper();
        return mMapper;
    }

    public static String serialize(Object obj) {
        // On a JsonProcessingException the caller gets this empty string rather than null.
        String ret = "";
        try {
            ret = getMapper().writer().writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            Utils.printDebugMessage(LOG_TAG, "serialize failure - " + obj.getClass().getName(), e);
        }
        return ret;
    }

    public static <T> T deserialize(String json, Class<T> clazz) {
        // Stays null on any IOException, including malformed JSON, so callers cannot tell a parse
        // failure apart from a JSON null.
        T ret = null;
        try {
            ret = getMapper().readValue(json, clazz);
        } catch (IOException e) {
            Utils.printDebugMessage(LOG_TAG, "deserialize failure - " + clazz.getName(), e);
        }
        return ret;
    }

    public static <T> T deserializeOrThrow(String json, Class<T> clazz) throws IOException {
        // Same parse as deserialize but uncaught, for callers that must distinguish a failure from
        // a null result.
        return getMapper().readValue(json, clazz);
    }

    public static <T> T deserialize(String json, TypeReference<T> typeReference) {
        T ret = null;
        try {
            ret = getMapper().readValue(json, typeReference);
        } catch (IOException e) {
            Utils.printDebugMessage(LOG_TAG, "deserialize failure - " + typeReference.getType().getClass().getName(), e);
        }
        return ret;
    }

    /**
     * Serialisiert ein Objekt in eine Shared Settings ID
     * */
    public static void toSettings(Object obj, SharedSettings.ISharedSetting setting, Context ctx) {
        // Returns before anything is written, because serialization and the write run on the
        // CustomAsyncTaskPool executor.
        new SettingsSaver(obj, setting, ctx).executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR);
    }

    public static <T> T fromSettings(Class<T> clazz, SharedSettings.ISharedSetting setting, Context ctx) {
        long start = System.currentTimeMillis();
        String str = SharedSettings.getInstance(ctx).getValue(setting.getSettingKey());
        // A missing or empty stored value yields a fresh instance from the no-argument constructor
        // instead of a parse.
        if (TextUtils.isEmpty(str)) {
            try {
                return clazz.newInstance();
            } catch (InstantiationException e) {
                Utils.printDebugMessage(LOG_TAG, "Error", e);
            } catch (IllegalAccessException e) {
                Utils.printDebugMessage(LOG_TAG, "Error", e);
            }
        }
        // The logged duration covers only the settings read and the empty check, not the parse
        // below.
        long end = System.currentTimeMillis();
        Utils.printDebugMessage(LOG_TAG, "fromSettings - " + clazz.getName() + " " + (end-start));
        return JacksonJsonParser.deserialize(str, clazz);
    }

    /**
     * Background task that serializes one object and stores it under its setting key. It keeps the
     * object, setting and context until it runs.
     */
    static class SettingsSaver extends AsyncTask<Void, Void, Void> {

        private Object mObj;
        private SharedSettings.ISharedSetting mSetting;
        private Context mCtx;

        public SettingsSaver(Object obj, SharedSettings.ISharedSetting setting, Context ctx) {
            mObj = obj;
            mSetting = setting;
            mCtx = ctx;
        }

        @Override
        protected Void doInBackground(Void... params) {
            long start = System.currentTimeMillis();
            String value = JacksonJsonParser.serialize(mObj);
            // If serialization failed, the empty string returned by serialize is what gets stored
            // under the key.
            SharedSettings.getInstance(mCtx).setValue(mSetting.getSettingKey(), value);
            long end = System.currentTimeMillis();
            Utils.printDebugMessage(LOG_TAG, "toSettings - " + mObj.getClass().getName() + " " + (end-start));
            return null;
        }
    }
}
