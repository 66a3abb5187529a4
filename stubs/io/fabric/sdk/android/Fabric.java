// Stand-in for Fabric (io.fabric.sdk.android; not served by any public registry), no network: with() starts
// nothing and returns the one Fabric of the app.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    /**
     * Kits are ignored here, unlike Fabric, which initializes them.
     */
    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
