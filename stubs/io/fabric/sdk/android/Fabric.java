/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric, which no package registry serves. The crash-report
 * service is not rebuilt: with() starts nothing, so that the app's start-up runs unchanged.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * The context and kits go unused and each call makes a new object, where Fabric's with()
     * initializes the kits once.
     */
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
