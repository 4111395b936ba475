/*
 * Tests connectivity by fetching one known text file over HTTPS and, if its body matches exactly,
 * a second over plain HTTP, both through the shared OkHttp client. The work runs as a Callable
 * under a jdeferred DefaultDeferredManager, and its outcome is copied into a separate
 * DeferredObject that the caller receives. Success resolves with Result(true); a mismatch or any
 * request error rejects with the exception, so a Result with success false is never produced here.
 */
package de.selnora.android.et4pagesstick.util;

import de.selnora.android.et4pagesstick.AppContext;

import java.util.concurrent.Callable;

import okhttp3.Request;
import okhttp3.Response;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;

public class InternetConnectionCheck {

    public static class Result {
        public boolean success;
        public Result(boolean suc) {
            success = suc;
        }
    }

    public static Deferred<Result,Throwable,Void> checkInternetConnection() {
        final DeferredObject<Result,Throwable,Void> def = new DeferredObject<>();

        DeferredManager dm = new DefaultDeferredManager();
        dm.when(new Callable<Result>() {
            @Override
            public Result call() throws Exception {

                Request hr = new Request.Builder()
                        .url("https://check.example/misc/stage/test-connection-https.txt")
                        .get()
                        .build();
                Response resp = AppContext.sharedHttpClient.newCall(hr).execute(); // yes, runs on background thread via promise

                String s = resp.body().string();
                // Exact string comparison: any other body, even one served with a success status,
                // rejects.
                if(!"That's amazing! I've got the same combination on my luggage! (https)".equals(s)) {
                    throw new Exception("Unerwartete Antwort (https).");
                } else {

                    // Plain HTTP is tried only after HTTPS passed, which is why its rejection
                    // message names HTTPS as working.
                    hr = new Request.Builder()
                            .url("http://check.example/misc/stage/test-connection-http.txt")
                            .get()
                            .build();
                    resp = AppContext.sharedHttpClient.newCall(hr).execute(); // yes, runs on background thread via promise

                    s = resp.body().string();
                    if(!"That's amazing! I've got the same combination on my luggage! (http)".equals(s)) {
                        throw new Exception("https OK; http fehlerhafte Antwort erhalten.");
                    }
                }
                return new Result(true);
            }

        }).done(new DoneCallback<Result>() {
            @Override
            public void onDone(Result result) {
                def.resolve(result);
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                def.reject(result);
            }
        });

        return def;
    }

}
