/*
 * Stand-in for com.crashlytics.android.Crashlytics, which no package registry serves. No report is sent
 * anywhere: logException() writes the exception to the device log.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
