/*
 * Keeps two counters in the app's private preferences file and turns them into yes/no decisions:
 * whether a free user has used up the trial, and whether to show the rating prompt. The session
 * counter also holds state, because the sentinels ALREADY_RATED and DONT_ASK_AGAIN are written
 * into the same key to switch the prompt off. Each check reloads its counter from preferences into
 * a static field, so the static copies are only as fresh as the last call. reviewAlert shows a
 * two-level dialog whose buttons write the counter back, and one of them opens the store listing
 * through review.
 */
package obrevex.hvddeveloper.panoramacropforinstagram;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 *
 * BaseActivity to manage two things in your Android App:
 * 1. The Review alert; if the user has already reviewed or declined to
 * 2. the number of trial uses the user had left before a Pro In App Purchase is necessary
 *
 */

public class BaseActivity extends AppCompatActivity {

    // SETTINGS
    public static final String PREFS_NAME = "MyPrefs";
    /**
     * Stored in the sessionNumber key in place of a count; it is above ASK_AFTER_SESSIONS, so
     * askForReview must exclude it by value or it would pass the threshold test.
     */
    public final int ALREADY_RATED = 888; //Some random number to keep track
    public final int ASK_AFTER_SESSIONS = 4; //Asks to review once the session number reaches this
    /**
     * Written by every button that ends prompting; askForReview excludes it by value for the same
     * reason as ALREADY_RATED.
     */
    public final int DONT_ASK_AGAIN = 999; //Tell us when to stop asking for review
    /**
     * Written when the prompt is shown or declined with No, so counting starts over from zero.
     */
    public final int RESET_SESSION_NUMBER = 0;

    public static final int MAX_TRIAL_USES = 2; //how many uses before asking for pro
    /**
     * Static mirror of the numberOfUses preference, refreshed by askForPro and
     * StartActivity.onCreate and shared by every subclass.
     */
    public static int numberOfUses = 0;

    public static int sessionNumber = 0;
    AlertDialog reviewDialog;

    /**
     * With MAX_TRIAL_USES of 2, a stored value of 2 or more gives true for a free user and 1 gives
     * false. Until StartActivity.onCreate has run, its static pro flag is still true, so this
     * returns false. Mode 0 is MODE_PRIVATE.
     */
    public boolean askForPro() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        numberOfUses = settings.getInt("numberOfUses", 0);


        if (numberOfUses >= MAX_TRIAL_USES && StartActivity.fullVersionStatus == false) {
          return true;
        }else{
            return false;
        }
    }

    /**
     * A stored 3 gives false, while 4 or 50 gives true; 888 and 999 give false.
     */
    public boolean askForReview() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        sessionNumber = settings.getInt("sessionNumber", 0);


        if (sessionNumber >= ASK_AFTER_SESSIONS  && sessionNumber !=DONT_ASK_AGAIN && sessionNumber != ALREADY_RATED) {
          return true;
        }else{
            return false;
        }
    }

    /**
     * Returns the raw stored value, so once prompting has ended the caller sees a sentinel rather
     * than a count; a missing key reads as 0.
     */
    public int reviewStatus() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        sessionNumber = settings.getInt("sessionNumber", 0);

        return sessionNumber;

    }

    public void reviewAlert(){
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // The counter is reset before the dialog appears, so if the user leaves it with Back and
        // presses no button, the prompt comes back only after the count climbs to
        // ASK_AFTER_SESSIONS again.
        sessionNumber = RESET_SESSION_NUMBER;
        settings.edit().putInt("sessionNumber", sessionNumber).apply();
        reviewDialog =   new AlertDialog.Builder(BaseActivity.this)
                .setTitle("Enjoying " + getString(R.string.app_name) + "?")
                .setMessage("Are you enjoying our app?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new AlertDialog.Builder(BaseActivity.this)
                                .setTitle("Review")
                                .setMessage("We would love it if you leave us a 5 star review.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface review, int which) {
                                        // Prompting is marked finished before the store opens, so
                                        // a user who agreed to review is never asked again.
                                        sessionNumber = DONT_ASK_AGAIN;
                                        settings.edit().putInt("sessionNumber", sessionNumber).apply();
                                        review(false);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface review, int which) {
                                        sessionNumber = RESET_SESSION_NUMBER;
                                        settings.edit().putInt("sessionNumber", sessionNumber).apply();
                                        review.dismiss();
                                    }
                                })
                                .setNeutralButton("Don't Ask Again", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface review, int which) {
                                        sessionNumber = DONT_ASK_AGAIN;
                                        settings.edit().putInt("sessionNumber", sessionNumber).apply();
                                        review.dismiss();
                                    }
                                }).show();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {

                    // Answering No to the first question leads to a feedback offer instead of the
                    // store, with the same three outcomes for the counter.
                    public void onClick(DialogInterface dialog, int which) {
                        new AlertDialog.Builder(BaseActivity.this)
                                .setTitle("Feedback")
                                .setMessage("Care to send us feedback so we can make improvements?")
                                .setPositiveButton("Sure", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface feedback, int which) {
                                        sessionNumber = DONT_ASK_AGAIN;
                                        settings.edit().putInt("sessionNumber", sessionNumber).apply();

                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface feedback, int which) {
                                        sessionNumber = RESET_SESSION_NUMBER;
                                        settings.edit().putInt("sessionNumber", sessionNumber).apply();
                                        feedback.dismiss();
                                    }
                                })
                                .setNeutralButton("Don't Ask Again", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface feedback, int which) {
                                        sessionNumber = DONT_ASK_AGAIN;
                                        settings.edit().putInt("sessionNumber", sessionNumber).apply();
                                        feedback.dismiss();
                                    }
                                }).show();
                    }
                }).show();
    }

    public void review(boolean isTypePro) {
        String packageName;
        if(isTypePro){
            packageName = getPackageName();
        }else{
            packageName = getPackageName();
        }

        // The market scheme targets the installed store app; the web URL is used only when nothing
        // handles that scheme.
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Uri webUri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);

        // NO_HISTORY keeps the store screen off the back stack once the user leaves it. Older
        // versions use CLEAR_WHEN_TASK_RESET, the flag that NEW_DOCUMENT replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        }
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {

            // Reached only when no activity resolves the market URI; if no browser exists either,
            // this second start throws.
            startActivity(new Intent(Intent.ACTION_VIEW, webUri));
        }
    }

}
