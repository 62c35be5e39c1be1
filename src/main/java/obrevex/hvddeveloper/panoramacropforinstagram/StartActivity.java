/*
 * Start screen: it loads a banner and an interstitial ad, restores the pro flag from preferences,
 * and passes a chosen image to MainActivity as a string extra named imageUri. Tapping upload first
 * requests storage read access if it is missing, then opens the system picker. The result arrives
 * in onActivityResult, which shows the interstitial when one is ready and opens the image after it
 * closes, or else opens the image at once. Images shared into the app take a shorter path through
 * onStart. The bottom bar shares a store link, opens the store listing through review, or opens
 * the developer page.
 */
package obrevex.hvddeveloper.panoramacropforinstagram;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class StartActivity extends BaseActivity {

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * The single entry matches the result handler, which reads only grantResults[0].
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Request code that onActivityResult matches to recognise the picker result.
     */
    private static int RESULT_LOAD_IMAGE = 11;

    // Debug tag, for logging
    static final String TAG_BILLING = "Billing";

    // Does the user have the premium upgrade?
    public static boolean fullVersionStatus = true;

    // SKUs for our products: the premium upgrade (non-consumable)
    public static final String SKU_FULL_VERSION = "full_version";

    String forHelper;
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10111;
    String payload = "PAYLOAD";
    /**
     * Preference key for the pro flag, stored in the same PREFS_NAME file that BaseActivity reads.
     */
    public static final String FULL_VERSION = "fullVersionStatus";

    /**
     * Loaded once in onCreate; onActivityResult checks isLoaded before showing it.
     */
    private InterstitialAd mInterstitialAd;

    private RelativeLayout bannerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        Button uploadButton = findViewById(R.id.uploadButton);
        bannerLayout = findViewById(R.id.icon_iv);

         Banner(bannerLayout, this);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_inter));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // The default false makes a fresh install start as free. This replaces the static field's
        // initial true, which BaseActivity.askForPro reads.
        fullVersionStatus = settings.getBoolean(FULL_VERSION, false);
        // Must follow setContentView, because updateFullVersion looks up the pro button in this
        // layout; it also writes the same value back to preferences.
        updateFullVersion(fullVersionStatus);


        // Loads the trial counter into the static field shared through BaseActivity.
        numberOfUses = settings.getInt("numberOfUses", 0);

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When access is already granted the picker opens directly; otherwise it opens
                // from onRequestPermissionsResult, after the user agrees.
                if (ContextCompat.checkSelfPermission(StartActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    //If the permission has not been granted, request it.
                    ActivityCompat.requestPermissions(StartActivity.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                } else {
                    openGalleryIntent();
                }
            }
        });
        Button moreButton = findViewById(R.id.proButton);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // The developer id comes from a string resource; the catch covers devices
                    // where nothing can handle the link.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + getString(R.string.moreads)));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(StartActivity.this, "you_don_t_have_google_play_installed_or_internet_connection", Toast.LENGTH_LONG).show();
                    }
            }

        });

        // One listener serves all three bottom buttons by switching on the view id; the tutorial
        // entry opens the same developer page as the pro button.
        View.OnClickListener bottomClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                switch(id) {
                    case R.id.shareBottom:
                        StartActivity.this.share();
                        break;
                    case R.id.reviewBottom:
                        // The same method the rating dialog uses; it opens this app's store
                        // listing.
                        review(false);
                        break;
                    case R.id.tutorialBottom:
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + getString(R.string.moreads)));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(StartActivity.this, "you_don_t_have_google_play_installed_or_internet_connection", Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        };
        LinearLayout share = findViewById(R.id.shareBottom);
        LinearLayout review = findViewById(R.id.reviewBottom);
        LinearLayout tutorial = findViewById(R.id.tutorialBottom);
        share.setOnClickListener(bottomClickListener);
        review.setOnClickListener(bottomClickListener);
        tutorial.setOnClickListener(bottomClickListener);

        Log.d(TAG_BILLING, "Creating IAB helper.");
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();
            // Action and type can each be null. Only an ACTION_SEND with an image MIME type is
            // forwarded, and a missing EXTRA_STREAM is dropped by startMainWithData. The action is
            // cleared once handled, so Back from the editor stays on this screen.
            if (action != null && type != null && action.equals(Intent.ACTION_SEND) && type.startsWith("image/")) {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                intent.setAction(null);
                startMainWithData(imageUri);
            }
        }
    }

    /**
     * Builds a LARGE_BANNER view in code, starts its request and adds it to the container. The
     * listener shows the container when an ad loads and hides it when loading fails, so no empty
     * space is left when no ad arrives.
     */
    public void Banner(RelativeLayout adLayout, Context context) {
        AdView bannerAdView = new AdView(context);
        bannerAdView.setAdSize(AdSize.LARGE_BANNER);
        bannerAdView.setAdUnitId(context.getString(R.string.ads_bnr));

        //Load Banner
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        bannerAdView.loadAd(adRequest);
        adLayout.addView(bannerAdView);
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLayout.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG_BILLING, "Destroying helper.");
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            // grantResults is empty when the request is interrupted, so the length check guards
            // index 0. Any outcome other than a grant shows a toast and leaves the picker closed.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGalleryIntent();
            } else {
                Toast.makeText(this, "Permission is needed to access your photos.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * GET_CONTENT with an image type lets the user pick from any content provider, not only the
     * gallery, and returns a content Uri in the result data.
     */
    private void openGalleryIntent() {
        Intent intent = new Intent();
// Show only images, no videos or anything else
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, RESULT_LOAD_IMAGE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_LOAD_IMAGE) {
            if (resultCode == RESULT_OK && data != null) {
                // When an ad is ready, it is shown first and the image opens only from onAdClosed
                // below; otherwise the image opens immediately.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    startMainWithData(data.getData());
                }

                // Open the picked image once the interstitial is dismissed
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // The final data parameter is captured here, so the Uri from this result
                        // is the one opened after the ad closes.
                        startMainWithData(data.getData());
                    }
                });
            } else {
                Toast.makeText(this, "No photo was selected", Toast.LENGTH_LONG).show();
            }
        }
        // Runs for every result, including other request codes and cancellations.
        Log.e("StartActivity","onActivityResult(" + requestCode + "," + resultCode + "," + data);
    }

    /**
     * A null Uri, such as a share without EXTRA_STREAM, does nothing; MainActivity receives the
     * Uri as a string under imageUri.
     */
    private void startMainWithData(final Uri uri) {
        if (uri != null) {
            Intent intentMain = new Intent(this, MainActivity.class);
            intentMain.putExtra("imageUri",uri.toString());
            startActivity(intentMain);
        }
    }

    /**
     * Queries the media DATA column for the Uri; managedQuery ties the cursor to this activity's
     * lifecycle. It needs a provider that returns a cursor with at least one row for the Uri.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }


    /* HELPER METHODS */
    private void share() {
        // The text embeds this app's store link, built from its own package name; createChooser
        // makes the system show a picker each time.
        String shareText = "Use this awesome app to Split Photos to share as a Swipeable Panorama on Instagram:\n";
        shareText += "https://play.google.com/store/apps/details?id=" + getPackageName();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "PanoraSplit for Instagram");
        share.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(share, "Share Via"));
    }

    /**
     * Stores the flag both in the static field and in preferences, then styles the pro button. Pro
     * users see a disabled confirmation, and free users see an enabled Go Pro button.
     */
    private void updateFullVersion(boolean status) {
        fullVersionStatus = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        settings.edit().putBoolean(FULL_VERSION, status).apply();
        Button proButton = (Button) findViewById(R.id.proButton);
        if (status) {
            proButton.setTextColor(getResources().getColor(R.color.colorDivider));
            proButton.setBackgroundResource(R.drawable.rounded_border_divider);
            proButton.setText("You are a Pro. Nice!");
            proButton.setEnabled(false);
        } else {
            proButton.setTextColor(getResources().getColor(R.color.colorPrimary));
            proButton.setBackgroundResource(R.drawable.rounded_border_primary);
            proButton.setText("Go Pro");
            proButton.setEnabled(true);
        }
    }

    /**
     * Logs under the billing tag and shows the same text in a dialog.
     */
    public void complain(String message) {
        Log.e(TAG_BILLING, "**** In App Billing Error: " + message);
        alert("Error: " + message);
    }

    public void alert(final String message) {
        // Posting to the UI thread lets callers on background threads show the dialog; the OK
        // button with a null listener only dismisses it.
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(StartActivity.this);
                bld.setMessage(message);
                bld.setNeutralButton("OK", null);
                Log.d(TAG_BILLING, "Showing alert dialog: " + message);
                bld.create().show();
            }
        });
    }

}
