// Stand-in for the Unity Ads SDK (not the real SDK): no placement is ever filled, so the SDK never
// reports itself initialized or ready; showing a placement reports an error to the listeners later,
// posted to the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class UnityAds {
    private static final List<IUnityAdsListener> listeners = new ArrayList<>();

    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        SHOW_ERROR
    }

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, boolean testMode) {
        // Nothing to start: the stand-in never contacts an ad server.
    }

    public static boolean isInitialized() {
        return false;
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    public static void load(String placementId) {
        // No fill: the placement never becomes ready.
    }

    public static void show(Activity activity, final String placementId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Copied so that a listener added from a callback does not break the loop.
                List<IUnityAdsListener> current;
                synchronized (listeners) {
                    current = new ArrayList<>(listeners);
                }
                for (IUnityAdsListener listener : current) {
                    listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
                }
            }
        });
    }

    public static void addListener(IUnityAdsListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }
}
