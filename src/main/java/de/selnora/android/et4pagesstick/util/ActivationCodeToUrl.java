/*
 * Resolves an activation code to a long URL on a background thread. The code is inserted into a
 * shortener expand address from string resources and fetched with a 5-second client, and the JSON
 * field longUrl becomes a URL. Callers either pass an IUrlTester, whose onUrlTestStart runs before
 * the fetch and onUrlTested after it with the URL, the code and a success flag, or use deferred,
 * which wraps the same task in a promise. The flag means the lookup and parse worked, not that the
 * long URL was contacted.
 */
package de.selnora.android.et4pagesstick.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.R;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.jdeferred.Deferred;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONObject;

public class ActivationCodeToUrl extends AsyncTask<String, Void, Boolean> {

    private IUrlTester mCb;
    /**
     * Stays null unless parsing succeeds, so onUrlTested can receive null together with false.
     */
    private URL mUrl;
    private String mActivationCode;
    private Context mCtx;

    public ActivationCodeToUrl(IUrlTester cb, Context ctx) {
        mCb = cb;
        mCtx = ctx;
    }

    public interface IUrlTester {
        void onUrlTestStart();
        void onUrlTested(URL longUrl, String code, boolean reachable);
    }

    @Override
    public void onPreExecute() {
        if(mCb != null) {
            mCb.onUrlTestStart();
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {

        try {

            if(!Utils.isOnline(mCtx)) {
                return false;
            }

            // Checked after the online test, so an offline device fails before any code is stored,
            // and mActivationCode then reaches the callback as null.
            if(params == null || params.length == 0 || TextUtils.isEmpty(params[0])) {
                return false;
            }

            mActivationCode = params[0];

            Request httpRequest = new Request.Builder()
                    .url(mCtx.getString(R.string.shortener_url_expand, mActivationCode))
                    .addHeader("Content-Type", "application/json")
                    .build();
            // A derived client keeps the shared client's settings but caps connect, read and write
            // at 5 seconds each; the shared client itself is unchanged.
            Response resp = AppContext.sharedHttpClient.newBuilder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS).build().newCall(httpRequest).execute();

            JSONObject jsr = new JSONObject(resp.body().string());
            String longUrl = jsr.optString("longUrl");
            // A missing longUrl gives optString's empty string, which the URL constructor rejects,
            // so the catch below turns it into false.
            mUrl = new URL(longUrl);

        } catch (Exception e) {
            Utils.printDebugMessage(getClass().getSimpleName(), "Error", e);
            return false;
        }

        return true;
    }

    @Override
    public void onPostExecute(Boolean reachable) {
        if(mCb != null) {
            mCb.onUrlTested(mUrl, mActivationCode, reachable);
        }
    }

    public static class Result {
        public Result(String code, URL longUrl, boolean reachable) {
            this.code = code;
            this.longUrl = longUrl;
            this.reachable = reachable;
        }
        public String code;
        public URL longUrl;
        boolean reachable;
    }

    /**
     * Resolves only when the task succeeded and a URL was parsed; every other outcome rejects with
     * a fixed message. The task runs on the custom pool's executor.
     */
    public static Deferred<Result, Exception,Void> deferred(Context ctx, String code) {
        final DeferredObject<Result,Exception,Void> def = new DeferredObject<>();
        new ActivationCodeToUrl(new IUrlTester() {
            @Override
            public void onUrlTestStart() {

            }

            @Override
            public void onUrlTested(URL longUrl, String code, boolean reachable) {
                if(reachable && longUrl != null) {
                    def.resolve(new Result(code, longUrl, reachable));
                } else {
                    def.reject(new Exception("Aktivierungscode konnte nicht aufgelöst werden"));
                }
            }
        },ctx).executeOnExecutor(CustomAsyncTaskPool.THREAD_POOL_EXECUTOR, code);

        return def;
    }

}
