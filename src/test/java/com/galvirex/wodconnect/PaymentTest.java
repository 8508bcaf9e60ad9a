/*
 * Follows a bill from its page in the first tab to the payment screen and back. The helpers fake
 * the tab's web history, let the page client fetch the bill page, and then open its pay URL. That
 * makes the tab start ActivityPayment for a result. The payment screen is then driven, and its
 * result is fed back to the main activity. The tests switch the shared backend's payment setting
 * only inside try/finally. Two tests cover paths that never reach the screen: a pay page opened
 * before its bill page, and a bill answer that arrives after the activity is gone.
 */
package com.galvirex.wodconnect;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends AppHarness {
    private ActivityMain activity;
    private WebViewFragment page;
    private WebViewClient client;
    private final String bill = BuildConfig.WEB_URL + "/bills/42";

    @Before
    public void openTab() throws Exception {
        // A logged-in session is needed or the main screen would open sign-up instead of the tabs.
        logIn("olivia@harborgym.example", "deadlift1");
        activity = launchMain();
        page = tab(activity, 0);
        client = client(page);
    }

    /** The bill page loads in the tab (pulled to refresh), then its pay page opens the payment screen. */
    private ShadowActivity.IntentForResult payBill() throws Exception {
        // Two history entries, the start page and then the bill, give goBack something to return
        // to.
        shadowOf(page.webView).pushEntryToHistory(lastUrl(page));
        shadowOf(page.webView).pushEntryToHistory(bill);
        SwipeRefreshLayout swipe = page.requireView().findViewById(R.id.web_view_loading);
        // The spinner is started by hand, and its going off shows that the client has handled the
        // bill page's answer. Only after that does the pay URL have a token to go with.
        swipe.setRefreshing(true);
        client.onLoadResource(page.webView, bill);
        waitUntil(() -> !swipe.isRefreshing());
        client.onLoadResource(page.webView, bill + "/pay");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActivityPayment.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    /** Presses Pay on the payment screen and hands its result back to the tab. */
    private void pressPay(ShadowActivity.IntentForResult request) throws Exception {
        // Built from the captured intent, so the screen gets the same URL and token the tab sent.
        ActivityPayment payment = Robolectric.buildActivity(ActivityPayment.class, request.intent).setup().get();
        payment.findViewById(R.id.pay).performClick();
        // Pay is answered on OkHttp's thread, so the test waits until the screen finishes.
        waitUntil(payment::isFinishing);
        shadowOf(activity).receiveResult(request.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
    }

    @Test
    public void anAcceptedPaymentIsToastedAndTheTabRefreshes() throws Exception {
        // The backend is shared by the whole class, so acceptance is switched back off even if the
        // payment steps throw.
        backend.setPaymentsAccepted(true);
        try {
            pressPay(payBill());
        } finally {
            backend.setPaymentsAccepted(false);
        }
        assertEquals("Payment accepted", ShadowToast.getTextOfLatestToast());
        // A single goBack leaves the pay step.
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        int reloads = shadowOf(page.webView).getReloadInvocations();
        // The reload is delayed. One second of main-looper time lets exactly one more reload run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(reloads + 1, shadowOf(page.webView).getReloadInvocations());
    }

    @Test
    public void aRefusedPaymentShowsTheReturnedPageAndBackReloads() throws Exception {
        // A refused payment redirects to the bill page, so the tab shows that URL and no toast
        // appears.
        pressPay(payBill());
        assertEquals(bill, lastUrl(page));
        assertNull(ShadowToast.getTextOfLatestToast());

        int reloads = shadowOf(page.webView).getReloadInvocations();
        // A cancelled result alone triggers one reload.
        shadowOf(activity).receiveResult(payBill().intent, Activity.RESULT_CANCELED, null);
        assertEquals(reloads + 1, shadowOf(page.webView).getReloadInvocations());
    }

    @Test
    public void aPayPageBeforeItsTokenIsRefusedAndHidden() throws Exception {
        // The pay URL is opened without the bill page fetched first, so there is no token.
        client.onLoadResource(page.webView, bill + "/pay");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The bill isn't ready to be paid yet.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, page.webView.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** The user leaves the app while a bill page loads; its late answer must not crash the app. */
    @Test
    public void leavingBeforeTheBillPageAnswersDoesNotCrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // A crash on the network thread would reach the default handler, so it is collected here
        // instead of ending the test run.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        // Port 0 picks a free loopback port. The server accepts but holds back its answer.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client.onLoadResource(page.webView, "http://localhost:" + server.getLocalPort() + "/bills/42");
            // Blocks until the client's request arrives, so the fetch is known to be in flight.
            Socket request = server.accept();
            // Destroys the main activity while the request is still unanswered.
            drainMainLooper();
            request.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
            // Gives the client time to take in the empty 200 answer. The second drain then runs
            // anything it posted.
            Thread.sleep(500);
            drainMainLooper();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void aFailedPaymentRequestToastsAndStays() throws Exception {
        // Started straight from create with a bill the backend does not accept, so the failure
        // path is exercised without going through a tab.
        ActivityPayment payment = Robolectric.buildActivity(ActivityPayment.class,
                ActivityPayment.Companion.create(activity, BuildConfig.WEB_URL + "/bills/99/pay", "token")).setup().get();
        payment.findViewById(R.id.pay).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The payment could not be sent.", ShadowToast.getTextOfLatestToast());
        assertFalse(payment.isFinishing());
    }
}
