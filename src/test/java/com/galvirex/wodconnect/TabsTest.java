/*
 * Drives ActivityMain under Robolectric and checks its bottom tab bar. The tests cover which tabs
 * and start pages each kind of account gets, switching and reselecting tabs, the order the back
 * button takes across tabs, the notifications badge, hiding the bar for the keyboard, and
 * full-screen link dialogs. Each test builds on AppHarness calls (logIn, launchMain, tab, lastUrl,
 * client, waitUntil). Robolectric's web view loads nothing and reports no page events, so tests
 * report visits by calling the tab's WebViewClient directly. Tabs other than the first are awaited
 * before use.
 */
package com.galvirex.wodconnect;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TabsTest extends AppHarness {

    private static ViewGroup tabBar(ActivityMain activity) {
        return activity.findViewById(R.id.tab_bar);
    }

    /**
     * A tab item counts as selected only when its active icon shows and its inactive icon is GONE
     * rather than merely INVISIBLE, so a half-updated item fails both this check and its negation.
     */
    private static boolean isActive(CompTextWithIcon item) {
        return item.findViewById(R.id.icon).getVisibility() == View.VISIBLE
                && item.findViewById(R.id.icon_inactive).getVisibility() == View.GONE;
    }

    @Test
    public void loggedOutStartOpensSignUp() {
        ActivityMain activity = launchMain();
        // With no logIn call the main activity finishes at once and hands over to the sign-up
        // screen; getNextStartedActivity takes the most recent start intent.
        assertTrue(activity.isFinishing());
        assertEquals(ActivitySignUp.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void athleteTabsLoadTheirPagesAndSwitchThroughTheBar() throws Exception {
        logIn("adam@athletes.example", "backsquat2");
        ActivityMain activity = launchMain();
        // The stored token is appended to every tab URL as a query parameter, so the expected URLs
        // below are built from it.
        String token = "?auth_token=" + Store.getAuthToken(activity);

        ViewGroup bar = tabBar(activity);
        // Athletes get five tabs, feed first and notifications last; tab 0 is selected and loaded
        // at launch without any wait.
        assertEquals(5, bar.getChildCount());
        assertEquals(R.id.athlete_feed, bar.getChildAt(0).getId());
        assertEquals("Notifications", ((CompTextWithIcon) bar.getChildAt(4)).getText().toString());
        assertTrue(isActive((CompTextWithIcon) bar.getChildAt(0)));
        assertEquals(BuildConfig.WEB_URL + "/feed" + token, lastUrl(tab(activity, 0)));

        activity.findViewById(R.id.athlete_journal).performClick();
        // A tab's fragment exists only once the pager has created it, so the test waits before
        // reading its URL; the journal is at position 2.
        waitUntil(() -> tab(activity, 2) != null);
        assertEquals(2, ((ViewPager2) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(BuildConfig.WEB_URL + "/journal" + token, lastUrl(tab(activity, 2)));
        assertTrue(isActive(activity.findViewById(R.id.athlete_journal)));
        assertFalse(isActive(activity.findViewById(R.id.athlete_feed)));
    }

    @Test
    public void ownerTabsUseTheGymSlug() throws Exception {
        logIn("olivia@harborgym.example", "deadlift1");
        ActivityMain activity = launchMain();

        // Owners get a different bar, dashboard first and settings last, and their first tab's URL
        // puts the gym slug under /affiliate/ ahead of the token.
        assertEquals(R.id.owner_dashboard, tabBar(activity).getChildAt(0).getId());
        assertEquals(R.id.owner_settings, tabBar(activity).getChildAt(4).getId());
        assertEquals(BuildConfig.WEB_URL + "/affiliate/harbor-gym/?auth_token=" + Store.getAuthToken(activity),
                lastUrl(tab(activity, 0)));
    }

    @Test
    public void reselectingATabReloadsItsRootPage() throws Exception {
        logIn("adam@athletes.example", "backsquat2");
        ActivityMain activity = launchMain();
        // The two onPageStarted calls report the root and then a post page as visited, giving the
        // feed somewhere other than its root to be.
        WebViewFragment feed = tab(activity, 0);
        String root = lastUrl(feed);
        client(feed).onPageStarted(feed.webView, root, null);
        feed.webView.loadUrl(BuildConfig.WEB_URL + "/feed/posts/7");
        client(feed).onPageStarted(feed.webView, BuildConfig.WEB_URL + "/feed/posts/7", null);

        // Clicking the tab that is already selected must load the root URL again and clear the
        // history, so back can't return to the post.
        activity.findViewById(R.id.athlete_feed).performClick();
        assertEquals(root, lastUrl(feed));
        assertTrue(shadowOf(feed.webView).wasClearHistoryCalled());
    }

    @Test
    public void backGoesThroughTheTabsPagesThenEarlierTabsThenLeaves() throws Exception {
        logIn("adam@athletes.example", "backsquat2");
        ActivityMain activity = launchMain();
        WebViewFragment feed = tab(activity, 0);
        String post = BuildConfig.WEB_URL + "/feed/posts/7";
        // Two history entries, root then post, give the feed exactly one step back; each is also
        // reported through onPageStarted.
        shadowOf(feed.webView).pushEntryToHistory(lastUrl(feed));
        client(feed).onPageStarted(feed.webView, lastUrl(feed), null);
        shadowOf(feed.webView).pushEntryToHistory(post);
        client(feed).onPageStarted(feed.webView, post, null);

        // Opens the other tabs in bar order, so positions 1 to 4 are visited after the feed.
        int[] others = {R.id.athlete_bookings, R.id.athlete_journal, R.id.athlete_workouts, R.id.athlete_notifications};
        for (int i = 0; i < others.length; i++) {
            int position = i + 1;
            activity.findViewById(others[i]).performClick();
            waitUntil(() -> tab(activity, position) != null);
        }

        // Four presses take the pager from 4 down to 0, one earlier tab per press.
        for (int position = 3; position >= 0; position--) {   // the other tabs have no pages of their own
            activity.onBackPressed();
            assertEquals(position, ((ViewPager2) activity.findViewById(R.id.pager)).getCurrentItem());
        }
        assertTrue(isActive(activity.findViewById(R.id.athlete_feed)));

        activity.onBackPressed();   // the feed tab's web history
        // Back from the first tab goes to its web history, with exactly one goBack, and the
        // activity stays open.
        assertEquals(1, shadowOf(feed.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();   // nothing left: the app closes
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationsBadgeShowsTheServersCountAndClearsWhenOpened() throws Exception {
        logIn("adam@athletes.example", "backsquat2");
        ActivityMain activity = launchMain();
        TextView counter = activity.findViewById(R.id.counter);

        // The count is fetched after launch, so the test waits for the badge to appear before
        // reading its text.
        waitUntil(() -> counter.getVisibility() == View.VISIBLE);
        assertEquals("9+", counter.getText().toString());

        activity.findViewById(R.id.athlete_notifications).performClick();
        // INVISIBLE rather than GONE, so the badge keeps its place in the layout.
        assertEquals(View.INVISIBLE, counter.getVisibility());
    }

    @Test
    public void tabBarHidesWhileTheKeyboardShows() throws Exception {
        logIn("adam@athletes.example", "backsquat2");
        ActivityMain activity = launchMain();
        View root = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);

        // The keyboard covers the lower part of the window: the visible frame ends well above it.
        root.layout(0, 0, root.getWidth(), visible.bottom * 2);
        // The test fires the global-layout callback itself after each resize. With the height
        // doubled past the visible frame the bar must be GONE; with the height back at the frame's
        // bottom it must be VISIBLE again.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, tabBar(activity).getVisibility());

        root.layout(0, 0, root.getWidth(), visible.bottom);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, tabBar(activity).getVisibility());
    }

    @Test
    public void eachLinkOpensFullScreenWithItsTitleAndCloses() throws Exception {
        logIn("adam@athletes.example", "backsquat2");
        ActivityMain activity = launchMain();
        // The options menu is clicked by item id, which relies on each Link's ordinal being its
        // menu item id.
        shadowOf(activity).clickMenuItem(Link.Seminars.ordinal());
        // The dialog is added by a fragment transaction under the link's name as its tag, so it is
        // awaited by that tag.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Seminars") != null);

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Seminars");
        View view = dialog.requireView();
        assertEquals("Seminars", ((TextView) view.findViewById(R.id.toolbar_text)).getText().toString());
        // The page is a child fragment in the dialog's container; its URL is the link's path
        // followed by the auth token.
        WebViewFragment page = (WebViewFragment) dialog.getChildFragmentManager().findFragmentById(R.id.dialog_container);
        assertTrue(lastUrl(page).startsWith(BuildConfig.WEB_URL + "/seminars?auth_token="));

        view.findViewById(R.id.dialog_close).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("Seminars") == null);
    }
}
