/*
 * Runs the app once outside a test suite. main starts the backend, then runs Host through
 * JUnitCore so that Robolectric's runner sets up the Android environment. Host follows the chain
 * of launch intents to the first screen that stays open and renders it to a PNG. Failures are
 * printed and turned into the exit status.
 */
package com.galvirex.wodconnect.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.galvirex.wodconnect.backend.StubBackend;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does, with Robolectric as its host: the backend stand-in on
 * localhost, ApplicationMain, then the manifest's launcher activity and whatever it opens. Saves
 * the screen that it shows as target/screen.png and prints the path.
 * Run with: mvn -q test-compile exec:exec@start
 */
public class StartApp {
    public static void main(String[] args) throws Exception {
        // Must come first: it sets the URLs the app reads, and they must be set before Robolectric
        // loads the app.
        StubBackend.startForApp();
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        // The exit status reports whether Host passed; exiting also ends the backend server, which
        // is never stopped.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void start() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = null;
            // Each activity that finishes at once, like the main screen when logged out, hands
            // over to the intent it started. The loop stops at the first one that stays open, or
            // when a finishing one started nothing.
            while (intent != null) {
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(screen, intent).setup().get();
                // Runs work the activity posted, so a finish or a start it queued has happened
                // before isFinishing is checked.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
            }
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; PNG is lossless, so the quality 100
            // is ignored.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(png);
        }
    }
}
