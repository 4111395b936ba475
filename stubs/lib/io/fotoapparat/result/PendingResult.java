// Stand-in for the Fotoapparat camera library's PendingResult (1.x API, no registry serves it): runs
// the task on a background thread and hands the result to the callback on the main thread.
package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;

public class PendingResult<T> {
    private final Callable<T> mTask;

    public PendingResult(Callable<T> task) {
        mTask = task;
    }

    public void whenAvailable(final Callback<T> callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final T result;
                try {
                    result = mTask.call();
                } catch (Exception e) {
                    Log.e("Fotoapparat", "result failed", e);
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }, "fotoapparat-result");
        thread.setDaemon(true);
        thread.start();
    }

    public interface Callback<T> {
        void onResult(T result);
    }
}
