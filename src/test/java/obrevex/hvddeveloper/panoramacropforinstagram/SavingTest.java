/*
 * Checks the steps after a split against stored preferences and Robolectric's fake content
 * resolver. sessionNumber decides whether a rating prompt comes before saving. Each save inserts
 * one gallery row per tile and counts one use in numberOfUses, and StartActivity reads both counts
 * to choose its prompts. Preferences are committed before the activity starts, because the
 * activity reads and updates them as it opens.
 */
package obrevex.hvddeveloper.panoramacropforinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Saving the tiles after a split, posting them, the review prompts and the trial count.
 */
public class SavingTest extends AppTestBase {

    /**
     * The text the app puts on the clipboard when the Saved dialog's positive button is pressed.
     */
    private static final String CAPTION = "#SampleBrand created with @SampleBrand #SampleBrand";

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, opening the preferences file named by BaseActivity.
        return app.getSharedPreferences(BaseActivity.PREFS_NAME, 0);
    }

    private static Uri row(int id) {
        // The gallery row Uri for an id; the fake resolver hands out ids 1, 2 and 3 in insert
        // order.
        return Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id);
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Shares the 900x300 photo with sessionNumber stored first, and splits it in three. */
    private MainActivity split(int sessionNumber) throws Exception {
        // commit writes synchronously, so the start that follows sees the value.
        prefs().edit().putInt("sessionNumber", sessionNumber).commit();
        return splitInThree();
    }

    private static List<ShadowContentResolver.InsertStatement> inserts(MainActivity main) {
        return shadowOf(main.getContentResolver()).getInsertStatements();
    }

    @Test
    public void eachStartCountsASessionExcept888And999() throws Exception {
        // Each pair is a stored value and the value expected after one start: 0 becomes 1 and 5
        // becomes 6, while 888 and 999 stay as they are.
        for (int[] stored : new int[][]{{0, 1}, {5, 6}, {888, 888}, {999, 999}}) {
            prefs().edit().putInt("sessionNumber", stored[0]).commit();
            sharePhoto();
            assertEquals(stored[1], prefs().getInt("sessionNumber", -1));
        }
    }

    @Test
    public void ratingPromptCoolStoresRatedAndOpensTheStore() throws Exception {
        MainActivity main = split(0);
        assertEquals("How do you like PanoraSplit?", title(dialog()));
        // Drops the activities started so far, so the next one read is the store page.
        shadowOf(main).clearNextStartedActivities();

        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        // The positive choice stores 888; split(888) in the other tests then saves with no prompt.
        assertEquals(888, prefs().getInt("sessionNumber", -1));
        assertEquals("market://details?id=obrevex.hvddeveloper.panoramacropforinstagram",
                shadowOf(main).getNextStartedActivity().getDataString());
        // Choosing to rate does not save the tiles.
        assertTrue(inserts(main).isEmpty());
    }

    @Test
    public void ratingPromptDontCareShowsTheAdOnceThenSaves() throws Exception {
        MainActivity main = split(0);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // The negative choice stores 0 and still saves nothing.
        assertEquals(0, prefs().getInt("sessionNumber", -1));
        assertTrue(inserts(main).isEmpty());

        // A second press of the next button now saves the three tiles.
        main.nextButton.performClick();
        idle();

        assertEquals(3, inserts(main).size());
        assertEquals("Saved", title(dialog()));
    }

    @Test
    public void savePutsTheTilesInTheGalleryLastFirstAndOpensInstagram() throws Exception {
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        // Captures the bytes written to the first gallery row.
        shadowOf(app.getContentResolver()).registerOutputStream(row(1), first);
        MainActivity main = split(888);

        assertEquals(3, inserts(main).size());
        for (int i = 0; i < 3; i++) {
            // Rows are named panora-0 to panora-2 in insert order.
            assertEquals("panora-" + i, inserts(main).get(i).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        }
        byte[] png = first.toByteArray();
        Bitmap lastTile = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Row 1, named panora-0, holds the blue right-hand tile, so the tiles are written last to
        // first.
        assertEquals(BANDS[2], lastTile.getPixel(150, 150));
        // One finished save counts one use.
        assertEquals(1, prefs().getInt("numberOfUses", 0));

        assertEquals("Saved", title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // With no Instagram package installed, the positive button shows a toast instead of
        // starting anything, and the caption is still copied.
        assertTrue(ShadowToast.showedToast("Instagram is not installed."));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(ClipboardManager.class);
        assertEquals(CAPTION, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(app.getPackageManager()).installPackage(instagram);
        ComponentName home = new ComponentName("com.instagram.android", "com.instagram.Home");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        // Registers the package with a launcher activity, so a launch intent for it can be
        // resolved.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, launcher);
        main.nextButton.performClick();
        idle();
        // Clears the earlier starts so the next one read is the one from the dialog.
        shadowOf(main).clearNextStartedActivities();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(home, shadowOf(main).getNextStartedActivity().getComponent());
        // The second save counts a second use.
        assertEquals(2, prefs().getInt("numberOfUses", 0));
    }

    @Test
    public void failedWritesShowFailedAndCountNoUse() throws Exception {
        for (int id = 1; id <= 3; id++) {
            // Every row's stream fails on close, so each write throws only after its data has been
            // sent.
            shadowOf(app.getContentResolver()).registerOutputStreamSupplier(row(id), FailingStream::new);
        }
        MainActivity main = split(888);

        assertEquals("Failed", title(dialog()));
        // Each of the three rows that failed is deleted.
        assertEquals(3, shadowOf(main.getContentResolver()).getDeletedUris().size());
        // A failed save counts no use.
        assertEquals(0, prefs().getInt("numberOfUses", 0));
    }

    @Test
    public void splitWithoutWritePermissionAsksForItThenSplitsAndSaves() throws Exception {
        prefs().edit().putInt("sessionNumber", 888).commit();
        // This overload does not grant the write permission.
        MainActivity main = sharePhoto(photo(900, 300));
        main.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The split stops to request the permission instead of cropping.
        main.nextButton.performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // A denied answer only shows a toast, and the split does not go ahead.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission is required to save photos to gallery.", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A granted answer resumes the same split and save with no further click.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(3, main.bitmaps.size());
        assertEquals(3, inserts(main).size());
        assertEquals("Saved", title(dialog()));
    }

    @Test
    public void trialAndReviewCountsDecideTheAsks() {
        StartActivity start = startApp(new Intent(Intent.ACTION_MAIN));
        // Pairs of numberOfUses and whether pro is asked; only the first use is free of the
        // prompt.
        for (int[] uses : new int[][]{{1, 0}, {2, 1}, {3, 1}}) {
            prefs().edit().putInt("numberOfUses", uses[0]).commit();
            // The same activity gives a new answer for each stored count, so askForPro reads the
            // count on every call.
            assertEquals(uses[1] == 1, start.askForPro());
        }
        prefs().edit().putBoolean(StartActivity.FULL_VERSION, true).commit();
        // A stored full version turns the pro prompt off.
        assertFalse(startApp(new Intent(Intent.ACTION_MAIN)).askForPro());

        // Review is asked from session 4 upward; 888 and 999 never ask.
        for (int[] sessions : new int[][]{{3, 0}, {4, 1}, {50, 1}, {888, 0}, {999, 0}}) {
            prefs().edit().putInt("sessionNumber", sessions[0]).commit();
            assertEquals(sessions[1] == 1, start.askForReview());
            // reviewStatus returns the stored sessionNumber unchanged.
            assertEquals(sessions[0], start.reviewStatus());
        }
    }

    @Test
    public void reviewAlertStoresEachChoice() {
        StartActivity start = startApp(new Intent(Intent.ACTION_MAIN));
        // Yes, then OK: stop asking and open the store page.
        int[][] choices = {
                {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_POSITIVE, 999},
                {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, 0},
                {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, 999},
                {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE, 999},
                {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEGATIVE, 0},
                {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, 999}};
        for (int[] choice : choices) {
            // Each pass starts from session 7 with an empty start queue, so no choice carries over
            // to the next.
            prefs().edit().putInt("sessionNumber", 7).commit();
            shadowOf(start).clearNextStartedActivities();
            start.reviewAlert();
            // Showing the alert resets the count to 0 before any choice is made.
            assertEquals(0, prefs().getInt("sessionNumber", -1));
            click(dialog(), choice[0]);
            click(dialog(), choice[1]);
            // A negative second answer keeps 0, so asking resumes later; a positive or neutral one
            // stores 999.
            assertEquals(choice[2], prefs().getInt("sessionNumber", -1));
            Intent store = shadowOf(start).getNextStartedActivity();
            assertEquals(choice == choices[0], store != null && store.getDataString().startsWith("market://"));
        }
    }

    @Test
    public void insertImageWritesARowOrLeavesNone() {
        ContentResolver resolver = app.getContentResolver();
        Bitmap tile = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // A written tile returns its name and leaves its row in place.
        assertEquals("panora-0", MainActivity.insertImage(resolver, tile, "panora-0", "panora-0"));
        assertTrue(shadowOf(resolver).getDeletedUris().isEmpty());

        assertNull(MainActivity.insertImage(resolver, null, "panora-1", "panora-1"));
        // A null bitmap returns null, and the row just inserted, the second one with id 2, is
        // deleted.
        assertEquals(row(2), shadowOf(resolver).getDeletedUris().get(0));
    }

    /** A gallery file that cannot be written out. */
    private static class FailingStream extends OutputStream {
        @Override
        public void write(int b) {
        }

        @Override
        public void close() throws IOException {
            // Fails only at close, so every byte written is accepted and the error arrives last.
            throw new IOException("disk full");
        }
    }
}
