/*
 * Checks a JSON update service in the background and downloads a newer APK into the app's APK
 * folder. The last entry of the returned list counts as the newest app build. If that build is no
 * newer than the installed one, eligible devices may instead download a newer WebView or Chrome
 * package. Download progress flows from an OkHttp network interceptor through ProgressResponseBody
 * to publishProgress, and from there to the listener. The listener gets the file, or null,
 * together with any caught exception in onPostExecute. A static counter lets isBusy report any
 * running check. SerialExecutor lets submitted tasks run only one at a time.
 */
package de.selnora.android.et4pagesstick.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.R;
import de.selnora.android.et4pagesstick.util.ProgressResponseBody;
import de.selnora.android.et4pagesstick.util.ProgressResponseBody.ProgressListener;
import de.selnora.android.et4pagesstick.util.ProgressResponseBody.ProgressUpdate;
import de.selnora.android.et4pagesstick.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker extends AsyncTask<Void, ProgressUpdate, File> {

    private static final String LOG_TAG = "UpdateChecker";

    private IUpdateChecker mListener;
    private Context mCtx;
    /**
     * Set on the background thread only when a caught failure occurs; onPostExecute hands it to
     * the listener and then clears it.
     */
    private Exception mException;

    /**
     * Shared by all instances, so it counts every check currently inside doInBackground.
     */
    private static AtomicInteger runningCount = new AtomicInteger();

    public static final Executor EXECUTOR_FOR_UPDATE_CHECKER = new SerialExecutor();

    /**
     * Called on the download thread; publishProgress moves each update to the UI thread, where
     * onProgressUpdate hands it on.
     */
    ProgressListener mProgressListener = new ProgressListener() {
        @Override
        public void update(final ProgressUpdate progress) {
            publishProgress(progress);
        }
    };

    public interface IUpdateChecker {
        void onUpdateProgress(final ProgressUpdate progress);
        void onUpdateCheckFinish(final File apkFileName, final Exception exception, final Context ctx);
    }

    public UpdateChecker(final IUpdateChecker listener, final Context ctx) {
        Utils.printDebugMessage(LOG_TAG, "UpdateChecker created for " + listener.getClass().getName());
        mListener = listener;
        mCtx = ctx;
    }

    @Override
    public void onProgressUpdate(ProgressUpdate... progress) {
        if (mListener != null) {
            // Each publishProgress call here carries a single update, so only the first element is
            // forwarded.
            mListener.onUpdateProgress(progress[0]);
        }
    }

    @Override
    protected File doInBackground(final Void... params) {
        runningCount.incrementAndGet();
        try {
            return doInBackgroundInner(params);
        } finally {
            // Decremented in finally, so isBusy drops back even when the inner work throws.
            runningCount.decrementAndGet();
        }
    }

    private File doInBackgroundInner(final Void... params) {
        final File apkFileName;
        final String url = mCtx.getString(R.string.update_service_url);
        final Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .build();
        try {
            // A derived builder keeps the shared client's setup but caps connect, read and write
            // at 5 seconds for this check.
            final Response response = AppContext.sharedHttpClient.newBuilder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .build().newCall(request).execute();
            final String json = response.body().string();
            JSONArray versionArray = new JSONArray(json);
            if(versionArray.length() == 0) {
                Utils.printDebugMessage(LOG_TAG, "Nothing from Server");
                // An empty list yields null with no exception, so the listener sees neither a file
                // nor an error.
                return null;
            }
            List<AvailableVersionInfo> newVersions = AvailableVersionInfo.fromJSONArray(versionArray);
            // No sorting happens, so the order sent by the server decides which entry counts as
            // newest. With entries of versionCode 10 and then 12, and 11 installed, 12 is
            // downloaded.
            AvailableVersionInfo newestVersion = newVersions.get(newVersions.size() - 1);
            PackageInfo pInfo = mCtx.getPackageManager().getPackageInfo(mCtx.getPackageName(), 0);
            // An equal version code also counts as not newer and leads to the WebView check.
            if (newestVersion.versionCode <= pInfo.versionCode) {
                Utils.printDebugMessage(LOG_TAG, "No newer Version found: " + newestVersion.versionCode +
                        " <= " + pInfo.versionCode);
                return checkForWebViewUpdateSwitch(newVersions);
            }
            apkFileName = downloadApkFile(newestVersion);

        } catch (IOException | JSONException | PackageManager.NameNotFoundException e) {
            Utils.printDebugMessage(LOG_TAG, "Error", e);
            // Only these checked exceptions are recorded for the listener; the method then returns
            // null.
            mException = e;
            return null;
        }
        return apkFileName;
    }

    /**
     * Acts only when the active WebView provider is the WebView or Chrome package, and only
     * downloads when a list entry for that package fits this API level and has a higher version
     * code. A version code of 0 on the installed package skips the update.
     */
    private File checkForWebViewUpdateSwitch(final List<AvailableVersionInfo> newVersions) throws IOException {
        if (WebViewUpdateHelper.isEligible()) {
            final PackageInfo installedWebViewInfo = WebViewUpdateHelper.getInstalledWebViewInfo(mCtx);
            if (installedWebViewInfo != null && (WebViewUpdateHelper.GOOGLE_WEBVIEW.equals(installedWebViewInfo.packageName) ||
                                    WebViewUpdateHelper.GOOGLE_CHROME.equals(installedWebViewInfo.packageName))) {
                final AvailableVersionInfo vWebView = AvailableVersionInfo.findPackage(newVersions, installedWebViewInfo.packageName);
                if (vWebView != null && installedWebViewInfo.versionCode > 0 && vWebView.versionCode > installedWebViewInfo.versionCode) {
                    Utils.printDebugMessage(LOG_TAG, "found newer " + installedWebViewInfo.packageName + ", downloading. " +
                            vWebView.versionCode + " > " + installedWebViewInfo.versionCode);
                    return downloadApkFile(vWebView);
                } else {
                    Utils.printDebugMessage(LOG_TAG, "not installing a new " + installedWebViewInfo.packageName +
                            " (current: " + installedWebViewInfo.versionCode+")");
                }
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(final File apkFileName) {
        if (mListener != null) {
            mListener.onUpdateCheckFinish(apkFileName, mException, mCtx);
        }
        mException = null;
    }

    /**
     * The target name comes from getTempFilename inside the APK folder. An entry without a link
     * yields null and no exception, so the caller cannot tell it from "no update".
     */
    private File downloadApkFile(final AvailableVersionInfo version) throws IOException {
        /**
         * Download the APK - package to the APK-folder
         */
        File output = new File(AppContext.getApkFolder(mCtx).toString() + File.separator + version.getTempFilename());
        if(TextUtils.isEmpty(version.link)) {
            output = null;
        } else {
            downloadApkFile(version.link, output);
        }
        return output;
    }


    /**
     * The interceptor is added to a fresh client so that only this download reports progress
     * through mProgressListener.
     */
    private void downloadApkFile(final String urlToNewVersion, final File output)
            throws IOException {


        // wraps the response body so that download progress reaches mProgressListener
        final OkHttpClient clientProgress = AppContext.createHttpClientBuilder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(final Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), mProgressListener))
                                .build();
                    }
                })
                .build();


        final Request request = new Request.Builder()
                .url(urlToNewVersion)
                .addHeader("Content-Type", "application/vnd.android.package-archive")
                .build();
        final Response response = clientProgress.newCall(request).execute();
        // The status is checked before the output stream opens, so a failed answer never creates
        // or truncates the target file.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("APK download answered " + response.code());
        }
        final InputStream in = response.body().byteStream();
        // FileOutputStream truncates an existing file of the same name, so an earlier download of
        // the same version is overwritten.
        final FileOutputStream outputStream = new FileOutputStream(output);
        try {
            IOUtils.copy(in, outputStream);
        } finally {
            // Both streams are closed even when the copy fails; the IOException still propagates
            // to doInBackgroundInner.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(outputStream);
        }
    }

    public static boolean isBusy() {
        return runningCount.get() > 0;
    }


    /**
     * Fields parsed from one JSON entry, where an API bound of 0 means no limit.
     */
    private static class AvailableVersionInfo {
        int versionCode;
        String link;
        String packageName;
        int minApi;
        int maxApi;

        String getTempFilename() {
            if(packageName != null) {
                // optString gives "" for a missing packageName, so versionCode 12 then becomes
                // "_12.apk".
                return packageName+"_"+versionCode+".apk";
            } else {
                return versionCode + ".apk";
            }
        }

        static List<AvailableVersionInfo> fromJSONArray(final JSONArray versionArray) throws JSONException {
            final List<AvailableVersionInfo> ret = new ArrayList<AvailableVersionInfo>();
            for (int i = 0; i < versionArray.length(); i++) {
                // getJSONObject throws JSONException for an element that is not an object, which
                // aborts the whole check.
                final JSONObject versionJson = versionArray.getJSONObject(i);
                final AvailableVersionInfo avi = new AvailableVersionInfo();
                avi.versionCode = versionJson.optInt("versionCode", 0);
                avi.link = versionJson.optString("link");
                avi.packageName = versionJson.optString("packageName");
                avi.minApi = versionJson.optInt("minApi", 0);
                avi.maxApi = versionJson.optInt("maxApi", 0);
                ret.add(avi);
            }
            return ret;
        }

        /**
         * Returns the first entry whose package matches and whose bounds admit this SDK. For
         * example, minApi 21 and maxApi 0 on SDK 24 matches; maxApi 23 would not.
         */
        static AvailableVersionInfo findPackage(final List<AvailableVersionInfo> list, final String pkg) {
            if(list != null) {
                for(AvailableVersionInfo info : list) {
                    if(pkg != null && pkg.equals(info.packageName)) {
                        if((info.minApi == 0 || Build.VERSION.SDK_INT >= info.minApi) &&
                                (info.maxApi == 0 || Build.VERSION.SDK_INT <= info.maxApi)) {
                            return info;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Each task is wrapped so that its end starts the next queued task; mActive is null only while
     * the executor is idle.
     */
    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
        Runnable mActive;

        public synchronized void execute(@NonNull final Runnable r) {
            mTasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // A task starts directly only when none is active; otherwise it waits in the queue
            // until the running one's finally block calls scheduleNext.
            if (mActive == null) {
                scheduleNext();
            }
        }

        synchronized void scheduleNext() {
            // An empty queue sets mActive back to null, so the next execute call starts its task
            // at once.
            if ((mActive = mTasks.poll()) != null) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }
    }
}
