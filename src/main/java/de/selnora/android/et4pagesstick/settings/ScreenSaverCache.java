/*
 * Caches screensaver sequence items per viewport id, plus one pending user-facing error, in a
 * private SharedPreferences file. Items are stored as the JSON of a Wrap under "seqitems$"
 * followed by the viewport id. Writes commit synchronously under a shared lock, and reads take no
 * lock. clearImageInfos stores empty lists for four viewport ids, so afterwards hasSequenceItems
 * reports false for them.
 */
package de.selnora.android.et4pagesstick.settings;

import android.content.Context;
import android.content.SharedPreferences;

import de.selnora.android.et4pagesstick.et4.SequenceItem;
import de.selnora.android.et4pagesstick.util.ExceptionType;
import de.selnora.android.et4pagesstick.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ScreenSaverCache {

    private static final Object lock = new Object();

    public static List<SequenceItem> getSequenceItems(Context ctx, String viewportId) {
        Utils.printDebugMessage("ScreenSaverCache", "get " + viewportId);

        SharedPreferences prefs = getPrefs(ctx);
        // null here means nothing was ever stored for this viewport, which is distinct from a
        // stored empty list.
        String json = prefs.getString("seqitems$" + viewportId, null);

        if (json != null) {
            Wrap ret = JacksonJsonParser.deserialize(json, Wrap.class);
            return ret.images;
        } else {
            return null;
        }
    }

    public static void setSequenceItems(Context ctx, String viewportId, List<SequenceItem> imageInfos) {
        Utils.printDebugMessage("ScreenSaverCache", "set " + viewportId);
        // The lock serializes writers in this process, so a setException and a setSequenceItems
        // commit never interleave.
        synchronized (lock) {
            SharedPreferences prefs = getPrefs(ctx);
            String json = JacksonJsonParser.serialize(new Wrap(imageInfos));
            prefs.edit()
                    .putString("seqitems$" + viewportId, json)
                    .commit();
        }
    }

    public static boolean hasSequenceItems(Context ctx, String viewportId) {
        List<SequenceItem> images = getSequenceItems(ctx, viewportId);
        // Returns false both for a viewport that was never stored and for one that was cleared to
        // an empty list.
        return images != null && images.size() > 0;
    }

    /**
     * Setzt einen Laufzeitfehler der demnächst auf dem Screensaver anzuzeigen ist.
     * Idealerweise wird das als Nachricht an den User formuliert, welche auf den Screen geschrieben wird,
     * übergeben Sie null damit der Fehler geleert wird.
     * */
    public static void setException(Context ctx, String message, ExceptionType type) {
        synchronized (lock) {
            // A null type is stored as null, which getExceptionType maps back to null.
            getPrefs(ctx).edit()
                    .putString("exceptionMessage", message)
                    .putString("exceptionType", type == null ? null : type.toString())
                    .commit();
        }
    }

    /**
     * Liest einen ggf. vorhandenen Fehler aus, welcher auf dem Screentool angezeigt werden soll.
     * Idealerweise ist dieser als Nachricht an den User formuliert.
     * Darf nicht als technische ID verwendet werden
     * */
    public static String getExceptionMessage(Context ctx) {
        return getPrefs(ctx).getString("exceptionMessage", null);
    }

    public static ExceptionType getExceptionType(Context ctx) {
        String val = getPrefs(ctx).getString("exceptionType", null);
        // Parses the stored string back into the enum with valueOf.
        return val != null ? ExceptionType.valueOf(val) : null;
    }

    public static void clearImageInfos(Context ctx) {
        for (String k : new String[]{ViewportSettings.VIEWPORT_SCREENSAVER, ViewportSettings.VIEWPORT_1, ViewportSettings.VIEWPORT_2, ViewportSettings.VIEWPORT_3}) {
            setSequenceItems(ctx, k, new ArrayList<SequenceItem>());
        }
    }

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("et4_pages_screensaver_cache", Context.MODE_PRIVATE);
    }

    /**
     * Wraps the list in an object so that Jackson writes it under the field name images. Reading
     * it back uses the no-argument constructor and the public field.
     */
    private static class Wrap {
        public Wrap() { }
        public Wrap(List<SequenceItem> images) {
            this.images = images;
        }
        public List<SequenceItem> images;
    }
}
