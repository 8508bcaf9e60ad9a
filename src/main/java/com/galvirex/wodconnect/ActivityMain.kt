/*
 * Decides at start between sign-up and the tabbed screen, then keeps three things in step: the
 * Navigator's per-tab history, the pager's current page and the tab bar's active look. Tab clicks
 * and the back key both ask the Navigator first, and showTab then moves the pager and repaints the
 * bar. shownTabId is the one field all of these read. The options menu opens each Link in a dialog
 * and holds log-out, which clears the session and returns to sign-up.
 */
package com.galvirex.wodconnect

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.galvirex.wodconnect.util.KeyboardToggleListener
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * The launcher: sign-up when logged out, else the mode's five tabs, each a web page, with the
 * project's own tab bar. Back goes through the tab's pages, then earlier tabs, then leaves.
 */
class ActivityMain : AppCompatActivity(), Navigator.Navigatable {

    companion object {
        /**
         * Menu item id for log-out. Link items use their ordinals, which are never negative, so -1
         * cannot clash with them.
         */
        private const val LOG_OUT = -1

        /**
         * NEW_TASK lets a notification start the activity from outside an activity context.
         * CLEAR_TOP with SINGLE_TOP brings a running instance to the front instead of stacking a
         * second one.
         */
        fun createNotificationIntent(context: Context): Intent =
            Intent(context, ActivityMain::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    private lateinit var navigator: Navigator
    private lateinit var adapter: WODPagerAdapter
    private lateinit var pager: ViewPager2
    private lateinit var tabs: List<CompTextWithIcon>
    private var shownTabId = 0
    private var keyboardToggleListener: KeyboardToggleListener? = null

    override fun provideNavigator(): Navigator = navigator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logged out, the activity finishes without a layout, so none of the lateinit fields is
        // set. onDestroy only touches the nullable keyboard listener.
        if (!Store.isLoggedIn(this)) {
            openSignUp()
            return
        }
        setContentView(R.layout.activity_main)

        val mode = if (Store.isOwner(this)) UserMode.OWNER else UserMode.ATHLETE
        val tabBar = findViewById<ViewGroup>(R.id.tab_bar)
        // The mode picks which tab layout fills the bar. The children's view ids, in layout order,
        // become the tab ids that the Navigator, the adapter and the click listeners all share.
        layoutInflater.inflate(if (mode == UserMode.OWNER) R.layout.tabs_owner else R.layout.tabs_athlete, tabBar)
        tabs = (0 until tabBar.childCount).map { tabBar.getChildAt(it) as CompTextWithIcon }
        navigator = Navigator(tabs.map { it.id }.toSet())

        adapter = WODPagerAdapter(this, mode)
        pager = findViewById(R.id.pager)
        // Swiping is off, so only onTabSelected and onBackPressed change the page, and the
        // Navigator's history never falls out of step with the pager.
        pager.isUserInputEnabled = false
        pager.adapter = adapter
        // Every tab keeps its page and web history while this activity lives, for back to go through.
        pager.offscreenPageLimit = adapter.itemCount - 1

        for (tab in tabs) {
            tab.setOnClickListener { onTabSelected(tab.id) }
        }
        // The first tab in the bar is the start tab and the bottom of the back history.
        navigator.push(tabs[0].id)
        showTab(tabs[0].id)

        keyboardToggleListener = KeyboardToggleListener(findViewById(android.R.id.content)) { visible ->
            tabBar.visibility = if (visible) View.GONE else View.VISIBLE
        }

        Notifications.registerNotifications(this)
        if (mode == UserMode.ATHLETE) {
            loadNotificationsCount()
        }
    }

    override fun onDestroy() {
        keyboardToggleListener?.dispose()
        super.onDestroy()
    }

    private fun onTabSelected(id: Int) {
        // Tapping the tab already shown is handed to the Navigator without a push, so the history
        // does not grow.
        if (id == shownTabId) {
            navigator.onReselected(id)
        } else {
            navigator.push(id)
            showTab(id)
        }
    }

    private fun showTab(id: Int) {
        shownTabId = id
        // getPosition maps a tab id to its page index. Passing false jumps there without a scroll
        // animation.
        pager.setCurrentItem(adapter.getPosition(id), false)
        refreshTabs()
    }

    private fun refreshTabs() {
        for (tab in tabs) {
            if (tab.id == shownTabId) tab.activate() else tab.deactivate()
        }
    }

    override fun onBackPressed() {
        // Back first pops the shown tab's web history. Once that is spent it returns to the tab
        // shown before, and only when no earlier tab is left does it leave the activity.
        when (navigator.onBackPressed(shownTabId)) {
            NavObserver.StackEntry.POP_WEB_VIEW -> navigator.popUrl(shownTabId)
            NavObserver.StackEntry.POP_TAB -> {
                val previous = navigator.popTab(shownTabId)
                // -1 means there is no earlier tab, so back falls through to the default and
                // leaves.
                if (previous == -1) super.onBackPressed() else showTab(previous)
            }
            NavObserver.StackEntry.EMPTY -> super.onBackPressed()
        }
    }

    private fun loadNotificationsCount() {
        ApplicationMain.getApiService(this).getNotificationsCount().enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // A missing body or a body without "count" leaves the icon as it was.
                val count = response.body()?.get("count") ?: return
                findViewById<CompNotificationsIcon>(R.id.athlete_notifications).setCount(count.asInt)
                // Runs after the count changes so every tab gets its active or inactive state
                // again.
                refreshTabs()
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Timber.w(t, "Failed to load the notifications count")
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Each Link's ordinal serves as both its item id and its order, so onOptionsItemSelected
        // can index Link.values() with the id. Log-out sorts after all of them.
        Link.values().forEach { menu.add(Menu.NONE, it.ordinal, it.ordinal, it.title) }
        menu.add(Menu.NONE, LOG_OUT, Link.values().size, R.string.log_out)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == LOG_OUT) {
            logout()
        } else {
            val link = Link.values()[item.itemId]
            WebViewDialog.create(link).show(supportFragmentManager, link.name)
        }
        return true
    }

    private fun logout() {
        // The session is ended first. The credentials it may use are cleared only afterwards.
        UserSession(this).logout()
        // Reads the stored auth token, so it runs before the credentials are cleared.
        Notifications.unregister(this)
        Store.clearCredentials(this)
        openSignUp()
    }

    private fun openSignUp() {
        startActivity(Intent(this, ActivitySignUp::class.java))
        // Finishing removes this screen from the back stack, so back from sign-up does not return
        // to it.
        finish()
    }
}
