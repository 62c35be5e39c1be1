/*
 * Gives the test classes one path into the app. startApp sends an intent to StartActivity,
 * startNext follows whatever that activity started, and sharePhoto and splitInThree chain these
 * steps with a generated photo. idle drains the main looper after each step, so asserts see the
 * finished state. The dialog helpers then read and press the latest dialog.
 */
package obrevex.hvddeveloper.panoramacropforinstagram;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/**
 * Starts the app's screens as Android does, under Robolectric with real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    /**
     * Band colours in left-to-right order, shared with the tests that check tile pixels.
     */
    static final int[] BANDS = {Color.RED, Color.GREEN, Color.BLUE};

    /**
     * Set fresh before every test from Robolectric's application.
     */
    Application app;

    @Before
    public void setUpApp() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots for the process; each test has a cache folder of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so access is forced, and get(null) reads it without an
        // instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The split's background work runs in place; its result still goes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Runs the main-looper tasks due within the next second, including any that the background
        // work posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    StartActivity startApp(Intent intent) {
        // setClass overrides any target in the intent, so every start goes through StartActivity
        // whatever the action.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent.setClass(app, StartActivity.class)).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the given one asked for, with the intent it sent. */
    static Activity startNext(Activity from) throws ClassNotFoundException {
        // Pops the intent from the shadow's queue. If nothing was started this is null, and the
        // class lookup throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        idle();
        return activity;
    }

    /** Writes a photo of three vertical bands, red, green and blue, left to right. */
    Uri photo(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < 3; i++) {
            paint.setColor(BANDS[i]);
            // The edges use i * width / 3, so the bands meet with no gap: 900 px gives 0-300,
            // 300-600 and 600-900.
            canvas.drawRect(i * width / 3, 0, (i + 1) * width / 3, height, paint);
        }
        // Every call uses the same file name, so a later photo overwrites the earlier one.
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Shares a 900x300 photo to the app; the editor opens with it, with the write permission held. */
    MainActivity sharePhoto() throws Exception {
        // The permission is granted before sharing, so splitting does not stop for a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return sharePhoto(photo(900, 300));
    }

    MainActivity sharePhoto(Uri photo) throws ClassNotFoundException {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, photo);
        // StartActivity takes the share and starts MainActivity, which startNext then sets up.
        return (MainActivity) startNext(startApp(share));
    }

    /** Shares the 900x300 photo, picks 3 columns and splits it. */
    MainActivity splitInThree() throws Exception {
        MainActivity main = sharePhoto();
        // Item 1 of the column strip carries 3, so this tap sets three columns on the grid.
        main.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        main.nextButton.performClick();
        // Lets the split's result, and any dialog it posts, reach the screen.
        idle();
        return main;
    }

    static AlertDialog dialog() {
        // Returns the last dialog shown in this test; the cast fails if that dialog is not an
        // AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void click(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        button.performClick();
        // Idles so that any work the button's handler posted has run before the caller checks.
        idle();
    }
}
