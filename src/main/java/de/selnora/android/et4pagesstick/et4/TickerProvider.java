/*
 * Fetches the newsticker text for an experience and a terminal in the background and hands it to a
 * callback when the task finishes. The static IS_WORKING flag is shared by all instances:
 * construction sets it and onPostExecute clears it, so it shows whether a fetch has been created
 * and not yet delivered. A failed fetch delivers null to the callback.
 */
package de.selnora.android.et4pagesstick.et4;

import android.content.Context;
import android.os.AsyncTask;

import de.selnora.android.et4pagesstick.AppContext;
import de.selnora.android.et4pagesstick.util.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * downloads {newsticker} data
 */
public class TickerProvider extends AsyncTask<String, Void, String>{
    public static interface TickerProviderCallback {
        public void onTickerUpdate(String tickerText);
    }

    private TickerProviderCallback mCallback;
    private Context mCtx;

    public static boolean IS_WORKING = false;

    public TickerProvider(TickerProviderCallback cb, Context ctx){
        mCallback = cb;
        mCtx = ctx;
        IS_WORKING = true;
    }

    @Override
    protected String doInBackground(String... params) {
        // Missing parameters become empty strings, so execute("exp") requests a path ending in
        // /de/exp/ with an empty terminal segment.
        String experience = params.length > 0 ? params[0] : "";
        String terminalName = params.length > 1 ? params[1] : "";

        OkHttpClient client = AppContext.sharedHttpClient;
        Request request = new Request.Builder()
                .url(String.format("https://api.ticker-service.example/api/newsticker/de/%1$s/%2$s", experience, terminalName))
                .build();

        // Stays null if the request or the read throws or the server answers an error status,
        // and that null is what the callback receives.
        String ticker = null;

        try {
            Response resp = client.newCall(request).execute();
            if (!resp.isSuccessful()) {
                resp.close();
                return null;
            }
            // strip away " on both sides
            ticker = resp.body().string().replaceAll("(^\")|(\"$)", "");

        } catch (Exception e) {
            Utils.printDebugMessage(getClass().getSimpleName(), "Error", e);
        }

        return ticker;
    }

    @Override
    public void onPostExecute(String result) {
        // Cleared before the callback runs, so a callback that starts a new fetch sees the flag
        // already reset.
        IS_WORKING = false;

        if(mCallback != null){
            mCallback.onTickerUpdate(result);
        }
    }
}
