/*
 * Checks how the feed tab's WebViewFragment reacts to its web view's callbacks: finished and
 * failed loads, reloads the user starts, progress, JavaScript confirms and where each kind of link
 * goes. The @Before step logs in, launches ActivityMain and keeps the feed fragment and its
 * WebViewClient. Each test then calls that client or the WebChromeClient directly, because
 * Robolectric's web view fires no page events by itself.
 */
package com.galvirex.wodconnect;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPagesTest extends AppHarness {
    private ActivityMain activity;
    private WebViewFragment feed;
    private WebViewClient client;

    @Before
    public void openFeed() throws Exception {
        logIn("adam@athletes.example", "backsquat2");
        activity = launchMain();
        feed = tab(activity, 0);
        client = client(feed);
    }

    @Test
    public void finishedPagesShowAndFailedLoadsHideWithTheirReason() throws Exception {
        client.onPageFinished(feed.webView, lastUrl(feed));
        assertEquals(View.VISIBLE, feed.webView.getVisibility());

        // The toast arrives asynchronously, hence the wait; a failed load also hides the page.
        client.onReceivedError(feed.webView, -2, "unreachable", lastUrl(feed));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.INVISIBLE, feed.webView.getVisibility());
        assertEquals("The server can't be reached right now.", ShadowToast.getTextOfLatestToast());

        // Clears the last toast so the next wait sees only the new one.
        ShadowToast.reset();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network switches the toast to the offline text.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client.onReceivedError(feed.webView, -2, "offline", lastUrl(feed));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());

        // A reload that the user starts, by pulling to refresh or reselecting the tab, shows the page again.
        SwipeRefreshLayout swipe = feed.requireView().findViewById(R.id.web_view_loading);
        int reloads = shadowOf(feed.webView).getReloadInvocations();
        // SwipeRefreshLayout has no getter for its listener, and setRefreshing doesn't call it.
        // The private mListener field is therefore read by reflection and invoked as a pull would
        // be, so a rename of that field in the library breaks this test.
        java.lang.reflect.Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(swipe)).onRefresh();
        // A pull must reload exactly once, and the next finish must show the page again.
        assertEquals(reloads + 1, shadowOf(feed.webView).getReloadInvocations());
        client.onPageFinished(feed.webView, lastUrl(feed));
        assertEquals(View.VISIBLE, feed.webView.getVisibility());

        // The reselect path after another error: page start, tab click, then finish must also end
        // with the page visible.
        client.onReceivedError(feed.webView, -2, "offline", lastUrl(feed));
        client.onPageStarted(feed.webView, lastUrl(feed), null);
        activity.findViewById(R.id.athlete_feed).performClick();
        client.onPageFinished(feed.webView, lastUrl(feed));
        assertEquals(View.VISIBLE, feed.webView.getVisibility());
    }

    @Test
    public void progressAndScriptDialogsWork() throws Exception {
        // Progress is passed to the bar as is; at 100 the bar goes back to 0.
        WebChromeClient chrome = shadowOf(feed.webView).getWebChromeClient();
        chrome.onProgressChanged(feed.webView, 40);
        assertEquals(40, ((ProgressBar) feed.requireView().findViewById(R.id.progress_bar)).getProgress());
        chrome.onProgressChanged(feed.webView, 100);
        assertEquals(0, ((ProgressBar) feed.requireView().findViewById(R.id.progress_bar)).getProgress());

        // answer[0] records that the JsResult was completed and answer[1] whether it was
        // confirmed; an array lets the anonymous receiver write both.
        boolean[] answer = new boolean[2];
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                answer[0] = true;
                answer[1] = r.getResult();
            }
        });
        // Returning true tells the web view that the app shows the confirm itself; its positive
        // button must then confirm the result.
        assertTrue(chrome.onJsConfirm(feed.webView, lastUrl(feed), "Cancel the booking?", result));
        assertEquals("Cancel the booking?", dialogMessage());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> answer[0]);
        assertTrue(answer[1]);
    }

    @Test
    public void linksOnTheSiteStayAndOthersLeaveTheTab() {
        // Same-site URLs return false, so the web view loads them itself and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(feed.webView, BuildConfig.WEB_URL + "/workouts/12"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Other https hosts open in a Custom Tab, recognised by the session extra that Custom Tabs
        // intents carry.
        assertTrue(client.shouldOverrideUrlLoading(feed.webView, "https://videos.example.org/clean-and-jerk"));
        Intent customTab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://videos.example.org/clean-and-jerk", customTab.getDataString());
        assertTrue(customTab.hasExtra("android.support.customtabs.extra.SESSION"));

        client.shouldOverrideUrlLoading(feed.webView, "tel:+15550100");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        client.shouldOverrideUrlLoading(feed.webView, "mailto:coach@harborgym.example");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // A checkout link is not opened; a dialog explains why, and its positive button opens the
        // site's pro settings page.
        client.shouldOverrideUrlLoading(feed.webView, "https://checkout.stripe.com/pay/cs_1");
        assertEquals("To buy a pro account, sign in on the web site and open your profile settings.", dialogMessage());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a Handler message, so the looper is idled
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BuildConfig.WEB_URL + "/profile/edit#pro_settings", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
