// Stand-in for the ads SDK, which no registry serves: it keeps the app's calls compiling and running.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Ignores both arguments, unlike the SDK, whose initialize starts its own setup.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
