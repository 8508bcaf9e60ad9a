/*
 * Base class for the Robolectric tests. Before any test in a class runs, the backend is started
 * once per class and shared by all of its tests. A test logs in through the real API and launches
 * the main screen. It reaches the tabs' fragments, web views and dialogs through the helpers.
 * After each test, the main looper is drained and the launched activity is torn down. waitUntil is
 * the one way tests wait for work that finishes on network threads.
 */
package com.galvirex.wodconnect;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galvirex.wodconnect.backend.StubBackend;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in before the app reads its settings, and drives the app as a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Static and shared by every test in a class, so a test that changes its settings must restore
     * them.
     */
    static StubBackend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = StubBackend.startForApp();
    }

    private static ActivityController<ActivityMain> main;

    /** Runs what the test left queued, such as ButterKnife re-enabling clicks, and closes the tabs. */
    @After
    public void drainMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the lifecycle down in order so the tabs' fragments and web views are torn down
        // before the next test.
        if (main != null) main.pause().stop().destroy();
        main = null;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while network calls finish on their threads. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds with an AssertionError rather than hanging the run.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // The short sleep lets background threads finish their calls before the next idle.
            Thread.sleep(10);
        }
    }

    /** Logs in through the app's own API call and stores the session as sign-up does. */
    static void logIn(String email, String password) throws IOException {
        JsonObject credentials = ApplicationMain.getApiService(context()).login(email, password).execute().body();
        Store.saveCredentials(context(), credentials);
    }

    static ActivityMain launchMain() {
        // setup() runs create, start and resume. The idle then runs the work those steps posted.
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    static WebViewFragment tab(ActivityMain activity, int position) {
        // FragmentStateAdapter tags each page fragment "f" plus its item id, which equals the
        // position by default.
        return (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    static WebViewClient client(WebViewFragment fragment) {
        return shadowOf(fragment.webView).getWebViewClient();
    }

    static String lastUrl(WebViewFragment fragment) {
        return shadowOf(fragment.webView).getLastLoadedUrl();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one is dismissed, so tests can
        // assert that none is open.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
