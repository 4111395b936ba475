/*
 * Clears the app's caches in one call: it persists a clear-cache flag in the internal settings,
 * drops cached screensaver image data, tutorial state and Glide's memory cache, deletes the app
 * cache directory, clears the video cache, then empties Glide's disk cache on a pool thread and
 * shows a toast.
 */
package de.selnora.android.et4pagesstick.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.et4.ImagePreparer;
import de.selnora.android.et4pagesstick.et4.VideoCache;
import de.selnora.android.et4pagesstick.fragment.TutorialFragment;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.ScreenSaverCache;

public class ClearCacheHelper {
    public static void clearCache(Context ctx) {
        InternalSettings.get(ctx).setClearCache(true).saveSettings(ctx);
        ScreenSaverCache.clearImageInfos(ctx);
        ImagePreparer.reset();
        TutorialFragment.didShowTutorialInSession = false;
        Glide.get(ctx).clearMemory();
        AppContext.getAppCacheDir(ctx).delete();
        VideoCache.clearCache();
        new AsyncTask<Context,Void,Void>() {
            @Override
            protected Void doInBackground(Context... params) {
                // Glide's disk cache must be cleared off the main thread, whereas clearMemory and
                // the toast above need the caller on the main thread.
                Glide.get(params[0]).clearDiskCache();
                return null;
            }
        }.executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR, ctx);
        Toast.makeText(ctx, "Cache wurde geleert.",Toast.LENGTH_SHORT).show();
    }
}
