/*
 * Stand-in for Crashlytics' core, which no registry reachable here serves: logException writes
 * the exception to the log instead of reporting it.
 */
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private static final String LOG_TAG = "CrashlyticsCore";
    private static final CrashlyticsCore sInstance = new CrashlyticsCore();

    public static CrashlyticsCore getInstance() {
        return sInstance;
    }

    public void logException(Throwable throwable) {
        Log.e(LOG_TAG, "Logged exception", throwable);
    }
}
