/*
 * Process-wide registry that fans received intents out to registered listeners. Receivers call
 * get().notifyObserver(intent), and every registered IBroadCastObserver gets the same intent, in
 * registration order, on the calling thread.
 */
package de.selnora.android.et4pagesstick.broadcast;

import android.content.Intent;

import java.util.ArrayList;

/**
 * BroadCast Handler
 * Aktivitys, Fragemente etc. können sich anmelden und werden gemeldet wenn diese einen relevanten
 * Intent erhalten.
 */
public class BroadCastObserver {
    private ArrayList<IBroadCastObserver> mObservers = new ArrayList<>();
    private static BroadCastObserver mInstance = null;

    public interface IBroadCastObserver {
        void onUpdateFromBroadCast(Intent intent);
    }

    public static BroadCastObserver get() {
        // The single instance is created on first use.
        if (mInstance == null) {
            mInstance = new BroadCastObserver();
        }

        return mInstance;
    }

    public void notifyObserver(Intent intent) {
        if (mObservers.size() != 0) {
            for (IBroadCastObserver observer : mObservers) {
                observer.onUpdateFromBroadCast(intent);
            }
        }
    }

    public void addObserver(IBroadCastObserver observer) {
        // Adding the same observer twice is ignored, so it is notified once per intent.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void removeObserver(IBroadCastObserver observer) {
        mObservers.remove(observer);
    }
}
