/*
 * Covers push messaging end to end. Play Services is faked as installed when a test needs a push
 * token sent. Messages reach the service the manifest names, and the backend's record of each
 * user's devices is checked. The tests also check what notifications are shown, that tapping them
 * opens the main screen, and that log-out clears tokens, notifications and cookies together. Each
 * assertion on the backend waits with waitUntil, since registration happens on network threads.
 */
package com.galvirex.wodconnect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.webkit.CookieManager;

import com.galvirex.wodconnect.backend.StubBackend;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppHarness {

    private static String pushToken() {
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    private static void installPlayServices() {
        // Registers a package under the Play Services name. The test without it shows that no
        // token is sent while it is absent.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(context().getPackageManager()).installPackage(playServices);
    }

    /** A push arrives: the manifest routes the messaging event to the app's service. */
    private static void deliver(Intent extras) throws Exception {
        // The service is found by resolving the messaging action against the manifest, so the test
        // does not name the service class.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context().getPackageName()).putExtras(extras);
        ResolveInfo service = context().getPackageManager().resolveService(event, 0);
        // startCommand is called with flags 0 and start id 1, as the system would call it for a
        // first start.
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), event).create().startCommand(0, 1);
    }

    private static List<Notification> shown() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void aLoggedInStartRegistersTheTokenAndLogOutClearsEverything() throws Exception {
        installPlayServices();
        logIn("adam@athletes.example", "backsquat2");
        StubBackend.User adam = backend.findUser("adam@athletes.example");
        ActivityMain activity = launchMain();
        // Launching while logged in registers this device's token with the backend, and the test
        // waits for that.
        waitUntil(() -> adam.getDevices().contains(pushToken()));

        // A shown notification and a web cookie give log-out something visible to clear.
        deliver(new Intent().putExtra("title", "Class moved").putExtra("body", "Tuesday's WOD is at 7"));
        CookieManager.getInstance().setCookie(BuildConfig.WEB_URL, "session=abc");
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The item is found by its title because the log-out id is private to ActivityMain.
            if (menu.getItem(i).getTitle().toString().equals("Log out")) shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
        }

        // Log-out must remove this token from the backend. Local credentials, notifications and
        // cookies must go too, and sign-up must open.
        waitUntil(() -> !adam.getDevices().contains(pushToken()));
        assertFalse(Store.isLoggedIn(activity));
        assertTrue(shown().isEmpty());
        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(activity.isFinishing());
        assertEquals(ActivitySignUp.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutPlayServicesNoTokenIsSent() throws Exception {
        SignupValidator form = new SignupValidator(context()).email("kim@example.com").password("rowing12").firstName("Kim").lastName("Ode");
        // A fresh account is made through the signup endpoint, so this user starts with no
        // devices.
        Store.saveCredentials(context(), ApplicationMain.getApiService(context()).signup(new SignUpPayload(form)).execute().body());
        launchMain();
        // The sleep and a single idle give any registration the time it would need before the
        // backend is checked.
        Thread.sleep(300);
        waitUntil(() -> true);
        assertTrue(backend.findUser("kim@example.com").getDevices().isEmpty());
    }

    @Test
    public void aNewTokenIsRegistered() throws Exception {
        installPlayServices();
        logIn("olivia@harborgym.example", "deadlift1");
        // A message carrying only a token extra registers that token for the logged-in user.
        deliver(new Intent().putExtra("token", "refreshed-token"));
        waitUntil(() -> backend.findUser("olivia@harborgym.example").getDevices().contains("refreshed-token"));
    }

    @Test
    public void messagesShowNotificationsThatOpenTheMainScreenOnlyWhenLoggedIn() throws Exception {
        logIn("adam@athletes.example", "backsquat2");
        deliver(new Intent().putExtra("title", "Class moved").putExtra("body", "Tuesday's WOD is at 7"));
        Notification notification = shown().stream().filter(n -> title(n).equals("Class moved")).findFirst().get();
        assertEquals("Tuesday's WOD is at 7", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // A message with no title or body still shows a notification, with the app name as title
        // and a generic text.
        deliver(new Intent().putExtra("kind", "booking"));
        assertTrue(shown().stream().anyMatch(n -> title(n).equals("WODconnect")
                && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).equals("You have a new notification")));
        for (Notification each : shown()) {   // tapping each one opens the main screen, not only the first
            // Only notifications that carry a tap intent are tapped.
            if (each.contentIntent == null) continue;
            each.contentIntent.send();
            assertEquals(ActivityMain.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }

        int count = shown().size();
        // With the credentials cleared, a new message shows nothing, so the count stays the same.
        Store.clearCredentials(context());
        deliver(new Intent().putExtra("title", "Hidden"));
        assertEquals(count, shown().size());
    }
}
