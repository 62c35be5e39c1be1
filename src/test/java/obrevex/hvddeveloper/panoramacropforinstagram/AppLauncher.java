/*
 * Runs the app's own intent chain under Robolectric. One intent is built, the activity it names is
 * set up and idled, and any activity that one asked for is started the same way. The last
 * activity's window is then drawn to a PNG. start is the single step shared by the first launch
 * and every follow-on.
 */
package obrevex.hvddeveloper.panoramacropforinstagram;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android would, with Robolectric as the host; not a test, so it stays out of
 * the default run. mvn test -Dtest=AppLauncher [-Dphoto=PATH] starts the launcher activity, or
 * shares the photo to the app, starts each activity that the app asks for, then writes the
 * screen shown at the end to a PNG and prints its path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The default, an empty value, means no photo, and the launcher intent is used as it is.
        String photo = System.getProperty("photo", "");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (!photo.isEmpty()) {
            // setPackage limits resolution to this app. The file Uri is made absolute so that a
            // relative PATH still points at the file.
            intent = new Intent(Intent.ACTION_SEND).setType("image/*").setPackage(app.getPackageName())
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photo).getAbsoluteFile()));
            ResolveInfo share = app.getPackageManager().resolveActivity(intent, 0);
            // start needs an explicit component, so the class of the resolved share activity is
            // set on the intent.
            intent.setClassName(app, share.activityInfo.name);
        }
        Activity activity = start(intent);
        // getNextStartedActivity removes the intent it returns, so the loop ends once the last
        // activity starts nothing.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            activity = start(next);
        }

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode draws real pixels into this ARGB bitmap, which is sized to the
        // decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so under Maven the file lands in the
        // module's target folder.
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume before it is returned.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the looper tasks due within one second, so posted and briefly delayed work has
        // finished before the next activity is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }
}
