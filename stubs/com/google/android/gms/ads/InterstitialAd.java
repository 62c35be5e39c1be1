// Stand-in for the ads SDK, which no registry serves: a full-screen ad that is blank. A load
// succeeds and show() closes at once, as when the person closes the ad; both report on the main
// thread, never inside loadAd or show. No network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest adRequest) {
        handler.post(new Runnable() {
            public void run() {
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * Posts onAdClosed even when no ad has loaded; the SDK's show() neither shows nor closes
     * anything until an ad is loaded.
     */
    public void show() {
        handler.post(new Runnable() {
            public void run() {
                loaded = false;
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
    }
}
