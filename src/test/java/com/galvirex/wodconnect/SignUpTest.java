/*
 * Exercises sign-up from the launcher's redirect onward: email sign-up, form and server errors, a
 * failing backend, the Facebook token exchange, and the terms and privacy links. Each test gets
 * sign-up the way the app does, by launching the main screen logged out and building the activity
 * it started. Network answers arrive on other threads, so results are awaited with waitUntil. The
 * main looper is idled between form submits.
 */
package com.galvirex.wodconnect;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppHarness {

    private ActivitySignUp openSignUp() {
        // The launcher opens sign-up when nobody is logged in.
        ActivityMain main = launchMain();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySignUp.class.getName(), next.getComponent().getClassName());
        // Built with the launcher's own intent, so sign-up sees whatever extras the launcher sent.
        return Robolectric.buildActivity(ActivitySignUp.class, next).setup().get();
    }

    private void submit(ActivitySignUp activity, String first, String last, String email, String password) {
        ((TextView) activity.findViewById(R.id.first_name)).setText(first);
        ((TextView) activity.findViewById(R.id.last_name)).setText(last);
        ((TextView) activity.findViewById(R.id.email)).setText(email);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        // Idles the main looper so work queued by an earlier submit has run before the next click.
        // The form tests submit several times in a row.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.signup_with_email).performClick();
    }

    private void assertOpensTabs(ActivitySignUp activity) throws InterruptedException {
        // Sign-up finishes only after the backend answers, which happens on a network thread.
        waitUntil(activity::isFinishing);
        assertEquals(ActivityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emailSignUpStoresTheSessionAndOpensTheTabs() throws Exception {
        ActivitySignUp activity = openSignUp();
        submit(activity, "Nina", "Lopez", "nina@example.com", "kettlebell");

        assertOpensTabs(activity);
        assertTrue(Store.isLoggedIn(activity));
        // The stored name is the first and last name joined by a space.
        assertEquals("Nina Lopez", Store.getName(activity));
        assertEquals(backend.findUser("nina@example.com").getAuthToken(), Store.getAuthToken(activity));
    }

    @Test
    public void formErrorsShowTheFirstFailingCheck() {
        ActivitySignUp activity = openSignUp();
        // With every field bad the email message comes first, so the email is checked before the
        // names and the password.
        submit(activity, "", "", "bad", "");
        assertEquals("The email doesn't seem valid.", dialogMessage());

        submit(activity, "", "Lopez", "nina@example.com", "kettlebell");
        assertEquals("First name cannot be empty.", dialogMessage());

        // "short" has five characters, one below the six required, so only the password check
        // fails.
        submit(activity, "Nina", "Lopez", "nina@example.com", "short");
        assertEquals("The password needs at least 6 characters.", dialogMessage());
        // None of the failing forms reached the backend, so no account was made.
        assertNull(backend.findUser("nina@example.com"));
    }

    @Test
    public void serverErrorsShowOneDialogNamingTheFields() throws Exception {
        ActivitySignUp activity = openSignUp();
        submit(activity, "Adam", "Rowe", "adam@athletes.example", "another1");

        waitUntil(() -> dialogMessage() != null);
        // The expected text begins with a space, exactly as the app builds it from the server's
        // field errors. One failing field gives one entry.
        assertEquals(" Email has already been taken", dialogMessage());
        assertFalse(Store.isLoggedIn(activity));
    }

    @Test
    public void anErrorStatusShowsTheGenericToast() throws Exception {
        ActivitySignUp activity = openSignUp();
        // Maintenance mode makes the backend answer with an error status. It is switched off again
        // even if the wait fails.
        backend.setMaintenance(true);
        try {
            submit(activity, "Tom", "Ward", "tom@example.com", "rowing12");
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            backend.setMaintenance(false);
        }
        assertEquals("Sign-up failed. Please try again.", ShadowToast.getTextOfLatestToast());
        // After the generic failure, sign-up stays open.
        assertFalse(activity.isFinishing());
    }

    private ShadowActivity.IntentForResult startFacebookLogin(ActivitySignUp activity) {
        activity.findViewById(R.id.signup_with_facebook).performClick();
        // The Facebook button starts its login activity for a result, which the tests answer by
        // hand.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void facebookSignUpExchangesTheLoginToken() throws Exception {
        ActivitySignUp activity = openSignUp();
        ShadowActivity.IntentForResult login = startFacebookLogin(activity);
        // A successful login hands back an access token. The app exchanges it with the backend for
        // that user's session, which here is an owner with a slug.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "fb-token-olivia"));

        assertOpensTabs(activity);
        assertTrue(Store.isOwner(activity));
        assertEquals("harbor-gym", Store.getSlug(activity));
    }

    @Test
    public void facebookLoginErrorToastsAndCancelDoesNothing() throws Exception {
        ActivitySignUp activity = openSignUp();
        // A cancel without data shows neither a toast nor a dialog.
        shadowOf(activity).receiveResult(startFacebookLogin(activity).intent, Activity.RESULT_CANCELED, null);
        waitUntil(() -> true);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(dialogMessage());

        // A cancel that carries an error extra is treated as a failed login and toasts.
        shadowOf(activity).receiveResult(startFacebookLogin(activity).intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("error", "Login failed"));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sign-up with Facebook failed.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    private Intent tapPhrase(ActivitySignUp activity, String phrase) {
        TextView terms = activity.findViewById(R.id.terms_text);
        Spanned text = (Spanned) terms.getText();
        int start = text.toString().indexOf(phrase);
        // The clickable span at the phrase's first character is the link for that phrase.
        text.getSpans(start, start + 1, ClickableSpan.class)[0].onClick(terms);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void termsAndPrivacyOpenInACustomTab() {
        ActivitySignUp activity = openSignUp();
        Intent terms = tapPhrase(activity, "terms of service");
        assertEquals(Uri.parse(BuildConfig.WEB_URL + "/terms?iOSapp=true"), terms.getData());
        // With no Custom Tabs browser installed, the intent names no package and the system picks
        // a handler.
        assertNull(terms.getPackage());

        // With a Custom Tabs browser installed, the tab is pinned to it.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        browser.activityInfo.applicationInfo = new ApplicationInfo();
        // The browser must both handle VIEW for the privacy URL and offer the Custom Tabs service
        // in the same package before the link is pinned to it.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.WEB_URL + "/privacy?iOSapp=true")), browser);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "org.example.browser";
        service.serviceInfo.name = "CustomTabsService";
        packages.addResolveInfoForIntent(new Intent("android.support.customtabs.action.CustomTabsService").setPackage("org.example.browser"), service);

        Intent privacy = tapPhrase(activity, "privacy policy");
        assertEquals(Uri.parse(BuildConfig.WEB_URL + "/privacy?iOSapp=true"), privacy.getData());
        assertEquals("org.example.browser", privacy.getPackage());
    }
}
