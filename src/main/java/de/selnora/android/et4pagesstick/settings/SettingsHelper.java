/*
 * Applies remote configuration to the stored settings. The two stage JSON methods download the
 * document on CustomAsyncTaskPool's executor with the shared OkHttpClient. They then parse it on
 * the main thread in onPostExecute with AllSettings.fromJson and store it via saveToCurrent. One
 * of them opens MainPageActivity afterwards; the other reports through a promise.
 * setActivationKeyAsync resolves an activation code to a URL and either feeds it to the stage JSON
 * path or stores it as the home URL in InternalSettings.
 */
package de.selnora.android.et4pagesstick.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.MainPageActivity;
import de.selnora.android.et4pagesstick.et4.ImagePreparer;
import de.selnora.android.et4pagesstick.util.ActivationCodeToUrl;
import de.selnora.android.et4pagesstick.util.CustomAsyncTaskPool;
import de.selnora.android.et4pagesstick.util.Utils;

import java.io.IOException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class SettingsHelper
{
    /**
     * Downloads the stage JSON off the UI thread, then applies it and opens the main page. If the
     * download fails, answers with an error status or holds no settings, nothing is applied and
     * nothing is reported.
     */
    public static void setConfigFromStageJsonAsync(final Context ctx, URL url, final Fragment currentFragment)
    {
        new AsyncTask<URL, Void, String>() {
            @Override
            protected String doInBackground(URL... params) {
                OkHttpClient client = AppContext.sharedHttpClient;
                Request request = new Request.Builder().url(params[0]).build();
                String s = null;
                Response resp;
                try {
                    resp = client.newCall(request).execute();
                    // A non-2xx response is closed and turned into an IOException such as "status
                    // 404", so it takes the same path as a network error and s stays null.
                    if (!resp.isSuccessful()) {
                        resp.close();
                        throw new IOException("status " + resp.code());
                    }
                    s = resp.body().string();
                } catch (Exception e) {
                    Utils.printDebugMessage(this.getClass().getSimpleName(), "Error", e);
                }
                return s;
            }

            @Override
            protected void onPostExecute(String json)
            {
                if (json != null) {
                    AllSettings tmpSettings = AllSettings.fromJson(json);
                    if (tmpSettings == null) return;
                    tmpSettings.saveToCurrent(ctx);
                    // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity Context
                    // such as the application context.
                    ctx.startActivity(new Intent(ctx, MainPageActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    // The calling screen is finished only after the main page has been started; a
                    // null fragment, or one that has left its screen, skips this step.
                    if (currentFragment != null && currentFragment.getActivity() != null)
                        currentFragment.getActivity().finish();
                }
            }
        }.executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * The promise resolves once the settings are saved. A failed download, an error status or a
     * body that holds no settings rejects it.
     */
    public static Promise<Void, Exception, Void> setConfigFromStageJsonDeferred(final Context ctx, URL url)
    {
        // Rejection happens on the background thread for download errors and on the main thread
        // for JSON that holds no settings. Resolution happens only on the main thread.
        final DeferredObject<Void, Exception, Void> def = new DeferredObject<>();

        new AsyncTask<URL, Void, String>() {
            @Override
            protected String doInBackground(URL... params) {
                OkHttpClient client = AppContext.sharedHttpClient;
                Request request = new Request.Builder().url(params[0]).build();
                String s = null;
                Response resp;
                try {
                    resp = client.newCall(request).execute();
                    if (!resp.isSuccessful()) {
                        resp.close();
                        throw new IOException("status " + resp.code());
                    }
                    s = resp.body().string();
                } catch (Exception e) {
                    Utils.printDebugMessage(this.getClass().getSimpleName(), "Error", e);
                    // After this reject, doInBackground returns null, so onPostExecute skips the
                    // json branch and the promise is not settled a second time.
                    def.reject(e);
                }
                return s;
            }

            @Override
            protected void onPostExecute(String json)
            {
                if (json != null) {
                    AllSettings tmpSettings = AllSettings.fromJson(json);
                    if (tmpSettings == null) {
                        def.reject(new IOException("no settings in the stage JSON"));
                        return;
                    }
                    tmpSettings.saveToCurrent(ctx);
                    def.resolve(null);
                }
            }
        }.executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR, url);

        return def;
    }

    /**
     * Only the done path of the lookup is handled, so a rejected lookup changes nothing here.
     */
    public static void setActivationKeyAsync(final Context ctx, String code)
    {
        ActivationCodeToUrl.deferred(ctx, code).done(new DoneCallback<ActivationCodeToUrl.Result>() {
            @Override
            public void onDone(ActivationCodeToUrl.Result result)
            {
                // Only the URL path is tested, so a query does not matter. "/a/b.stage.json?x=1"
                // goes to the stage JSON path, while "/home" is stored as the home URL. The null
                // fragment means no screen is finished on that path.
                if (result.longUrl.getPath().endsWith(".stage.json")) {
                    SettingsHelper.setConfigFromStageJsonAsync(ctx, result.longUrl, null);
                } else {
                    InternalSettings settings = InternalSettings.get(ctx);

                    settings.setActivationKey(result.code);

                    // When a change is reported, ScreenSaverCache.clearImageInfos and
                    // ImagePreparer.reset run before the settings are saved.
                    boolean somethingChanged = settings.setHomeUrlAndSideEffects(result.longUrl);
                    if (somethingChanged) {
                        ScreenSaverCache.clearImageInfos(ctx);
                        ImagePreparer.reset();
                    }

                    settings.saveSettings(ctx);

                    // Posted to the main looper so startActivity runs on the UI thread whichever
                    // thread delivers onDone. Unlike the stage path, no FLAG_ACTIVITY_NEW_TASK is
                    // set.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run()
                        {
                            ctx.startActivity(new Intent(ctx, MainPageActivity.class));
                        }
                    });
                }
            }
        });
    }
}
