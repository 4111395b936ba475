/*
 * Keeps persistent per-key event counters in a private SharedPreferences file and reads the known
 * ones back as a map for reporting.
 */
package de.selnora.android.et4pagesstick.monitoring;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class Countermetry {

    public static final String COUNTER_KEYEVENTS = "keyevents";
    public static final String COUNTER_TOUCHES = "touches";

    public static void increaseCounter(Context ctx, String key) {
        SharedPreferences prefs = ctx.getSharedPreferences("et4_pages_counters", Context.MODE_PRIVATE);
        // A key that was never stored reads as 0, so the first call for a key stores 1; apply()
        // commits to memory at once and writes to disk asynchronously.
        int oldVal = prefs.getInt(key, 0);
        prefs.edit().putInt(key, (oldVal + 1)).apply();
    }

    public static HashMap<String, Integer> getCounters(Context ctx) {

        HashMap<String, Integer> ret = new HashMap<String, Integer>();

        String[] allKeys = new String[]{
                COUNTER_TOUCHES,
                COUNTER_KEYEVENTS
        };

        SharedPreferences prefs = ctx.getSharedPreferences("et4_pages_counters", Context.MODE_PRIVATE);
        for(String key: allKeys) {
            // Only the two listed keys are reported, each under a prefixed name, e.g. touches
            // becomes counter_touches, and a key never increased reports 0.
            ret.put("counter_" + key, prefs.getInt(key, 0));
        }

        return ret;
    }
}
