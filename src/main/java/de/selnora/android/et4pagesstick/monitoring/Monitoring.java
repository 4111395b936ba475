/*
 * Reports device health to an HTTP monitoring endpoint. start() creates a background handler
 * thread and a main-thread handler, sends an immediate ping plus a config upload, and then keeps a
 * self-rescheduling ping loop: every 5 minutes when monitoring is enabled, otherwise once a day.
 * Each ping builds PingData, posts it as JSON from an AsyncTask on a shared pool, and may act on
 * the response by loading a pushed config or rebooting. Every task is paired with a 30-second
 * canceller on the handler thread. Crash pings and special pings reuse the same task, and special
 * pings report their outcome through a deferred promise.
 */
package de.selnora.android.et4pagesstick.monitoring;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.settings.AllSettings;
import de.selnora.android.et4pagesstick.settings.InternalSettings;
import de.selnora.android.et4pagesstick.settings.JacksonJsonParser;
import de.selnora.android.et4pagesstick.settings.ScreenSaverSettings;
import de.selnora.android.et4pagesstick.settings.SettingsHelper;
import de.selnora.android.et4pagesstick.settings.SystemSettingsHelper;
import de.selnora.android.et4pagesstick.util.CustomAsyncTaskPool;
import de.selnora.android.et4pagesstick.util.Utils;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdeferred.Deferred;
import org.jdeferred.impl.DeferredObject;

public class Monitoring {

    /**
     * Both values are in milliseconds: 300000 is 5 minutes and is used while monitoring is
     * enabled; 86400000 is 24 hours and is used otherwise.
     */
    private static final int PING_INTERVAL = 300000;
    private static final int PING_INTERVAL_LOW = 86400000;

    private static final Monitoring _instance = new Monitoring();

    /**
     * Set in start(); crash and special pings return early while it is null, and every task is
     * executed with this stored context rather than the caller's.
     */
    private Context _context;
    private Handler _handler = null;
    private HandlerThread _handlerThread = null;
    /**
     * Bound to the main looper, so AsyncTasks can be started from the main thread when a call
     * arrives on another thread.
     */
    private Handler _mainHandler = null;

    public static Monitoring getInstance() {
        return _instance;
    }

    /**
     * switch periodical pinging on.
     * @param ctx context
     */
    public void start(Context ctx) {

        // The thread is created only once, so a repeated start() reuses it and only pings and
        // reschedules.
        if(_handler == null) {
            _handlerThread = new HandlerThread("MonitoringHandlerThread");
            _handlerThread.start();
            _handler = new Handler(_handlerThread.getLooper());
        }

        if(_mainHandler == null) {
            _mainHandler = new Handler(ctx.getMainLooper());
        }

        _context = ctx;
        // The first ping goes out immediately; the loop only covers the pings after it.
        pingAll(ctx, "start");
        scheduleNextPing(ctx);
    }

    private void scheduleNextPing(Context ctx) {
        // Removing any pending loop run first leaves at most one scheduled ping, even when start()
        // is called repeatedly.
        _handler.removeCallbacks(_pingLoopRunner);
        InternalSettings iset = InternalSettings.get(ctx);
        if(iset.isMonitoring()) {
            _handler.postDelayed(_pingLoopRunner, PING_INTERVAL);
        }
        else {
            _handler.postDelayed(_pingLoopRunner, PING_INTERVAL_LOW);
        }
    }

    /**
     * Sends a ping plus a config upload; the periodic loop calls only ping(), so the config is
     * pushed on start() and by other callers of pingAll.
     */
    public void pingAll(Context ctx, String cause) {

        ping(ctx, cause);

        pushConfigToServerStore(ctx);
    }

    public void pingOnly(Context ctx, String cause) {
        ping(ctx, cause);
    }

    /**
     * Skipped before start() or when offline; otherwise it adds the exception message and stack
     * trace under error and fires without waiting, and any failure is logged instead of rethrown.
     */
    public void pingCrash(Context ctx, Thread deadThread, Throwable exception) {

        if(this._context == null)
            return;

        try {

            Log.d("Monitoring", "pingCrash");

            if(!Utils.isOnline(ctx))
                return;

            PingData data = createPingData(ctx, true);
            data.setCause("crash");
            data.setError(new HashMap<String, Object>());

            data.getError().put("message", exception.getMessage());
            data.getError().put("stacktrace", ExceptionUtils.getStackTrace(exception));

            PingTask task = new PingTask();
            // executeOnExecutor returns the same task, so the canceller watches the ping that was
            // just started.
            queuePingCanceller(task.executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR, data, _context));
        }
        catch(Exception ex) {
            Log.e("Monitoring", "pingCrash failed", ex);
        }
    }

    @NonNull
    public Deferred<PingResultStatus, Exception, Void> pingSpecial(Context ctx, PingDataProvider fEnrichPing) {

        // Rejection carries a null reason when the client is not started, when offline and on any
        // setup error, so the rejection value alone cannot tell these cases apart.
        if(this._context == null)
            return new DeferredObject<PingResultStatus, Exception, Void>().reject(null);

        try {

            Log.d("Monitoring", "pingSpecial");

            if (!Utils.isOnline(ctx))
                return new DeferredObject<PingResultStatus, Exception, Void>().reject(null);

            PingData data = createPingData(ctx, true);
            // The caller's provider adds or overrides fields on the fully built data before it is
            // sent.
            fEnrichPing.enrich(data);
            return deferredSendPing(ctx, data);
        }
        catch(Exception ex) {
            Log.e("Monitoring", "pingCrash failed", ex);
            return new DeferredObject<PingResultStatus, Exception, Void>().reject(null);
        }
    }

    @NonNull
    private Deferred<PingResultStatus, Exception, Void> deferredSendPing(Context ctx, final PingData data) {
        final DeferredObject<PingResultStatus, Exception, Void> def = new DeferredObject<PingResultStatus, Exception, Void>();

        // onPostExecute runs on the main thread and settles the deferred: resolve with the status
        // on success, or reject with its exception on failure.
        final PingTask task = new PingTask() {
            @Override
            protected void onPostExecute(PingResultStatus result) {
                super.onPostExecute(result);

                if(result.success)
                    def.resolve(result);
                else
                    def.reject(result.error);
            }
        };

        // Off the main thread, execution is bounced to the main handler; either way the unsettled
        // deferred is returned at once.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            _mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            task.executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR, data, _context);
                            // The canceller is queued only after execution has started, so it
                            // times the running task.
                            queuePingCanceller(task);
                        }
                    }
            );
        }
        else {
            task.executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR, data, _context);
            queuePingCanceller(task);
        }

        return def;
    }

    private void pushConfigToServerStore(Context ctx) {
        try {
            Log.d("Monitoring", "pushing config");
            // The settings JSON and the installation id are passed in that order, matching
            // objects[0] and objects[1] in StoreConfigTask.
            String instId = AllSettings.getInstallationId(ctx);
            String json = AllSettings.fromCurrent(ctx).toJson();
            StoreConfigTask task = new StoreConfigTask();
            queuePingCanceller(
                    task.executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR, json, instId));
        }
        catch(Exception ex) {
            Log.e("Monitoring", "pushing config failed", ex);
        }
    }

    // pings periodically and schedules the next run
    private Runnable _pingLoopRunner = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler thread with the stored context, so ping() bounces the task to
            // the main thread before scheduling the next run.
            ping(Monitoring.this._context, "interval");
            scheduleNextPing(Monitoring.this._context);
        }
    };

    private void ping(Context ctx, String cause) {
        try {

            Log.d("Monitoring", "it's time let's ping (" + cause + ")");
            // Data is built on the calling thread; only the system-info amendment and the network
            // call run inside the task.
            final PingData data = createPingData(ctx, true);
            data.setCause(cause);

            if(Looper.myLooper() != Looper.getMainLooper()) {
                Log.i("Monitoring", "ping() not on main thread, async task will not execute, maybe, instead bouncing the call via main thread");

                _mainHandler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                PingTask task = new PingTask();
                                queuePingCanceller(
                                        task.executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR, data, _context));
                            }
                        }
                );
            }
            else {
                PingTask task = new PingTask();
                queuePingCanceller(
                        task.executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR, data, _context));
            }
        }
        catch (Exception ex) {
            Log.e("Monitoring", "ping failed", ex);
        }
    }

    /**
     * After 30000 ms on the handler thread, a task that is still pending or running is cancelled
     * with interruption; a finished or already cancelled task is left alone, and any failure while
     * cancelling is only logged.
     */
    private void queuePingCanceller(final AsyncTask task) {
        _handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if(task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled()) {
                            try {
                                Log.w("Monitoring", "trying to cancel hanging ping");
                                task.cancel(true);
                            }
                            catch(Exception ex) {
                                Log.e("Monitoring", "trying to cancel hanging ping failed", ex);
                            }
                        }
                    }
                }
                , 30000);
    }

    private static class StoreConfigTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... objects) {

            try {
                // Parameter order is the JSON first, then the installation id; the response body
                // is closed without being read and its status is not checked.
                String json = objects[0];
                String instId = objects[1];

                String urlstr = "https://monitoring.example/store-config.ashx?installationId=" + instId;

                OkHttpClient client = AppContext.sharedHttpClient;
                Request httpRequest;
                httpRequest = new Request.Builder().url(urlstr)
                                .addHeader("Content-Type", "application/json")
                                .addHeader("Accept", "application/json")
                            .post(RequestBody.create(MediaType.parse("application/json"), json))
                            .build();

                Response resp = client.newCall(httpRequest).execute();
                resp.body().close();
            }
            catch(Exception e) {
                Log.e("Monitoring", "store config thread failed", e);
            }

            return null;
        }
    }

    /**
     * Takes PingData as objects[0] and a Context as objects[1], posts the JSON and turns any
     * exception, including an HTTP status of 400 or above, into a failed status instead of
     * throwing.
     */
    private static class PingTask extends AsyncTask<Object, Void, PingResultStatus> {

        @Override
        protected PingResultStatus doInBackground(Object... objects) {

            try {
                PingData data = (PingData)objects[0];
                Context context = (Context)objects[1];

                // Adds further system details to the same SystemInfo object held by data before it
                // is serialized.
                SystemInfo.amendSystemInfoInBackground(context, true, data.getSystem());

                String json = data.toJson();

                String urlstr = "https://monitoring.example/ping.ashx";

                OkHttpClient client = AppContext.sharedHttpClient;
                Request httpRequest;
                httpRequest = new Request.Builder().url(urlstr)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Accept", "application/json")
                        .post(RequestBody.create(MediaType.parse("application/json"), json))
                        .build();

                Response resp = client.newCall(httpRequest).execute();
                String respString = resp.body().string();
                resp.body().close();

                // For example, status 500 throws and ends as PingResultStatus(false, e), while a
                // 2xx or 3xx status goes on to parsing the body.
                if(resp.code() >= 400) {
                    throw new Exception("response to ping from server was status " + resp.code());
                }

                PingResponse respObj = JacksonJsonParser.deserialize(respString, PingResponse.class);
                if(respObj != null && !TextUtils.isEmpty(respObj.pushConfig)) {
                    Log.i("Monitoring", "ping got pushed a config: " + respObj.pushConfig);

                    // A pushed config URL is applied only when internal settings allow updates,
                    // and the load is asynchronous, so the ping result does not wait for it.
                    if(InternalSettings.get(context).isAllowSettingsUpdate()) {
                        SettingsHelper.setConfigFromStageJsonAsync(context, new URL(respObj.pushConfig), null);
                    }
                }

                // Only the exact value reboot triggers a reboot, and only when root is cached as
                // available; in every other case the ping still counts as a success.
                if (respObj == null || !"reboot".equals(respObj.pushReboot)) return new PingResultStatus(true, null);
                Log.i("Monitoring", "ping got pushed a reboot: " + respObj.pushReboot);

                if (!SystemSettingsHelper.hasRootCached()) return new PingResultStatus(true, null);
                SystemSettingsHelper.reboot();

                return new PingResultStatus(true, null);
            }
            catch(Exception e) {
                Log.e("Monitoring", "ping thread failed", e);
                return new PingResultStatus(false, e);
            }
        }
    }

    /**
     * The outcome handed to onPostExecute: success with a null error, or failure carrying the
     * caught exception.
     */
    public static final class PingResultStatus {

        public PingResultStatus(boolean success, Exception error) {
            this.success = success;
            this.error = error;
        }

        public boolean success;
        public Exception error;
    }

    /**
     * Shape of the response JSON as read by Jackson: pushConfig holds a URL to load, and
     * pushReboot holds the reboot command string.
     */
    private static class PingResponse {
        public String status;
        public String pushConfig;
        public String pushReboot;
    }

    /**
     * Gathers identity and settings fields; the version 162 and the build timestamp are fixed
     * constants, and the timestamp is formatted as UTC text. includeTransient is passed on to
     * SystemInfo.create.
     */
    public PingData createPingData(Context ctx, boolean includeTransient) {

        InternalSettings settings = InternalSettings.get(ctx);
        ScreenSaverSettings sset = ScreenSaverSettings.get(ctx);

        PingData data = new PingData();
        data.setInstallationId(AllSettings.getInstallationId(ctx));
        data.setSystem(SystemInfo.create(ctx, includeTransient));
        data.setActivationCode(settings.getActivationKey());
        data.setTerminal(sset.getTerminal());
        data.setLabel(settings.getLabel());
        data.setExperience(settings.getExperience());
        data.setVersion(162);
        data.setBuildDate(formatDate(new Date(1713776428514L)));

        return data;
    }

    /**
     * A new SimpleDateFormat is made on each call because that class is not thread safe; new
     * Date(0), for example, formats as 1970-01-01T00:00:00Z.
     */
    public static String formatDate(Date date) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        return df.format(date);
    }

    /**
     * Callback for pingSpecial that adds extra fields to a ready-made PingData before it is sent.
     */
    public interface PingDataProvider {
        void enrich(PingData data);
    }
}
