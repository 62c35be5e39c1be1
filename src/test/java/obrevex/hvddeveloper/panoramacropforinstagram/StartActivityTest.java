/*
 * Each test builds or starts a StartActivity and checks what it shows, which permission it
 * requests, which intents it starts and which toasts or dialogs it raises. The ad stubs report
 * loads and closes through runnables posted to the main looper, so the tests call idle() before
 * checking anything that waits on those reports. Preferences, granted permissions and the package
 * manager's activity checks are set on app before starting the screen they should affect.
 */
package obrevex.hvddeveloper.panoramacropforinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * The start screen, opened from the launcher.
 */
public class StartActivityTest extends AppTestBase {

    /**
     * The exact toast text expected when neither the pro button nor the more-apps button finds an
     * activity to handle the store link.
     */
    private static final String NO_STORE = "you_don_t_have_google_play_installed_or_internet_connection";

    @Test
    public void opensWithTheProButtonAndTheBanner() {
        // Only create() runs here, so the first visibility check sees the screen before any posted
        // work has run, including the banner's load report; idle() then runs that work.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();
        Button pro = start.findViewById(R.id.proButton);
        assertEquals("Go Pro", pro.getText().toString());
        assertTrue(pro.isEnabled());
        assertEquals(View.GONE, start.findViewById(R.id.icon_iv).getVisibility());
        idle();
        assertEquals(View.VISIBLE, start.findViewById(R.id.icon_iv).getVisibility());

        // With FULL_VERSION stored before a fresh screen starts, the pro button must read as owned
        // and be disabled.
        app.getSharedPreferences(BaseActivity.PREFS_NAME, 0).edit().putBoolean(StartActivity.FULL_VERSION, true).commit();
        pro = startApp(new Intent(Intent.ACTION_MAIN)).findViewById(R.id.proButton);
        assertEquals("You are a Pro. Nice!", pro.getText().toString());
        assertFalse(pro.isEnabled());
    }

    @Test
    public void pickAsksForThePermissionFirst() {
        StartActivity start = startApp(new Intent(Intent.ACTION_MAIN));
        start.findViewById(R.id.uploadButton).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        // Cleared here so the later assertNull only sees activities started by the permission
        // results, not by the click itself.
        shadowOf(start).clearNextStartedActivities();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // A denial must toast and must not open the picker; only the granted result below starts
        // the GET_CONTENT intent.
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission is needed to access your photos.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());

        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
    }

    @Test
    public void pickedPhotoOpensTheEditorAfterTheInterstitial() throws Exception {
        // Granted up front so the click goes straight to the picker instead of a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        StartActivity start = startApp(new Intent(Intent.ACTION_MAIN));
        start.findViewById(R.id.uploadButton).performClick();
        Intent pick = shadowOf(start).getNextStartedActivityForResult().intent;
        shadowOf(start).clearNextStartedActivities();
        // A 900 by 300 image; its width of 900 is checked again on the editor's origBitmap.
        Uri photo = photo(900, 300);

        shadowOf(start).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // Nothing starts at once; the editor is only expected after idle() has run the work posted
        // on the main looper, such as the stub interstitial's load and close reports.
        assertNull(shadowOf(start).getNextStartedActivity());
        idle();

        MainActivity main = (MainActivity) startNext(start);
        assertEquals(900, main.origBitmap.getWidth());

        // A cancelled pick with null data must toast instead of opening anything.
        shadowOf(start).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("No photo was selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyASharedImageWithAStreamOpensTheEditor() throws Exception {
        Uri photo = photo(900, 300);
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, photo);
        // A text type with a stream, then an image type without one: neither may start the editor.
        assertNull(shadowOf(startApp(text)).getNextStartedActivity());
        Intent noStream = new Intent(Intent.ACTION_SEND).setType("image/png");
        assertNull(shadowOf(startApp(noStream)).getNextStartedActivity());

        Intent image = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo);
        // setClass makes the share intent target StartActivity, and setup() runs create, start and
        // resume with it.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, image.setClass(app, StartActivity.class)).setup();
        Intent main = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(photo.toString(), main.getStringExtra("imageUri"));

        // Back from the editor shows the start screen again and stays on it.
        start.pause().stop().restart().start().resume();
        // A pause-to-resume round trip, as when returning from the editor, must not start the
        // editor a second time.
        assertNull(shadowOf(start.get()).getNextStartedActivity());
    }

    @Test
    public void proAndMoreAppsOpenTheDeveloperPage() {
        StartActivity start = startApp(new Intent(Intent.ACTION_MAIN));
        Uri page = Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper");
        for (int id : new int[]{R.id.proButton, R.id.tutorialBottom}) {
            start.findViewById(id).performClick();
            assertEquals(page, shadowOf(start).getNextStartedActivity().getData());
        }

        // From here, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so both buttons must fall back to the NO_STORE toast.
        shadowOf(app).checkActivities(true);
        for (int id : new int[]{R.id.proButton, R.id.tutorialBottom}) {
            // Reset so each button's toast is checked on its own rather than carried over from the
            // previous click.
            ShadowToast.reset();
            start.findViewById(id).performClick();
            assertEquals(NO_STORE, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shareSendsTheStoreLinkAndReviewOpensTheStore() {
        StartActivity start = startApp(new Intent(Intent.ACTION_MAIN));
        start.findViewById(R.id.shareBottom).performClick();
        Intent chooser = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=obrevex.hvddeveloper.panoramacropforinstagram"));

        start.findViewById(R.id.reviewBottom).performClick();
        assertEquals("market://details?id=obrevex.hvddeveloper.panoramacropforinstagram",
                shadowOf(start).getNextStartedActivity().getDataString());

        // Without a store app, the web page opens instead.
        shadowOf(app).checkActivities(true);
        // Only this http store page is given a resolver, so the market: link finds no activity and
        // the review button must fall back to the web page.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=obrevex.hvddeveloper.panoramacropforinstagram"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        start.findViewById(R.id.reviewBottom).performClick();
        assertEquals(web.getData(), shadowOf(start).getNextStartedActivity().getData());
    }

    @Test
    public void complainShowsTheErrorAndThePathComesFromTheDataColumn() {
        StartActivity start = startApp(new Intent(Intent.ACTION_MAIN));
        // The dialog appears only after idle(), and its message gets the "Error: " prefix.
        start.complain("no purchase");
        idle();
        assertEquals("Error: no purchase", message(dialog()));

        ShadowContentResolver.registerProviderInternal("photos", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // MatrixCursor.addRow needs exactly one value per projected column, so this
                // provider only answers queries that project a single column.
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[]{"/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
                return cursor;
            }

            public boolean onCreate() { return true; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // The last segment "beach" becomes "/sdcard/DCIM/beach.jpg", so the returned path must be
        // read straight from the queried column.
        assertEquals("/sdcard/DCIM/beach.jpg", start.getRealPathFromURI(Uri.parse("content://photos/beach")));
    }
}
