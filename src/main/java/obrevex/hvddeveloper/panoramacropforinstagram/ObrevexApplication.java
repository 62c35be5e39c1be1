/*
 * Initializes the Mobile Ads SDK with the app ID resource once per process, before activities
 * request ads.
 */
package obrevex.hvddeveloper.panoramacropforinstagram;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;

public class ObrevexApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        MobileAds.initialize(this, getString(R.string.admobapp_id));
    }
}
