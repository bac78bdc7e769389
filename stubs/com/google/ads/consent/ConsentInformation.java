// Stand-in for the Google Mobile Ads Consent SDK (not the real SDK): one instance per app that keeps
// the consent status in the app's SharedPreferences. With no location service to ask, every request
// counts as possibly in the EEA, and an update answers later with the stored status.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final String PREFS_NAME = "com.google.ads.consent";
    private static final String KEY_STATUS = "consent_status";

    private static ConsentInformation instance;

    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        // A new application (e.g. a new process or test run) gets its own instance.
        if (instance == null || instance.context != appContext) {
            instance = new ConsentInformation(appContext);
        }
        return instance;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /**
     * The publisher ids are ignored here; the real SDK sends them with its network request.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(storedStatus());
            }
        });
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences().edit().putString(KEY_STATUS, consentStatus.name()).apply();
    }

    private ConsentStatus storedStatus() {
        String name = preferences().getString(KEY_STATUS, null);
        if (name == null) {
            return ConsentStatus.UNKNOWN;
        }
        try {
            return ConsentStatus.valueOf(name);
        } catch (IllegalArgumentException e) {
            return ConsentStatus.UNKNOWN;
        }
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
