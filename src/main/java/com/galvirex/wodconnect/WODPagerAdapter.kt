/*
 * Feeds a ViewPager2 with one web-view fragment per tab, choosing the athlete or owner tab set
 * from the mode given at construction. Each set maps a menu item id to a path under the web base
 * URL. Page positions follow the maps' insertion order, which mapOf keeps.
 */
package com.galvirex.wodconnect

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.galvirex.wodconnect.UserMode.ATHLETE
import com.galvirex.wodconnect.UserMode.OWNER

class WODPagerAdapter(fm: FragmentActivity, private val mode: UserMode) : FragmentStateAdapter(fm) {

    companion object {
        /**
         * Entry order here is the tab order: position 0 is feed, position 1 is gym_classes, and so
         * on.
         */
        private val ATHLETE_MODE =
                mapOf(Pair(R.id.athlete_feed, "feed"),
                        Pair(R.id.athlete_bookings, "gym_classes"),
                        Pair(R.id.athlete_journal, "journal"),
                        Pair(R.id.athlete_workouts, "workouts"),
                        Pair(R.id.athlete_notifications, "notifications")
                )
        private val OWNER_MODE =
                mapOf(Pair(R.id.owner_dashboard, "affiliate/#slug#/"),
                        Pair(R.id.owner_members, "affiliate/#slug#/athletes"),
                        Pair(R.id.owner_products, "affiliate/#slug#/products"),
                        Pair(R.id.owner_checkout, "affiliate/#slug#/bills/new"),
                        Pair(R.id.owner_settings, "affiliate/#slug#/edit")
                )
    }

    override fun getItemCount(): Int {
        // Both maps hold five entries, so this count matches either mode.
        return 5
    }

    /**
     * Translates a menu item id into a page position. An id missing from the current mode's map
     * gives -1.
     */
    fun getPosition(id: Int): Int {
        return when (mode) {
            ATHLETE -> ATHLETE_MODE.keys.indexOf(id)
            OWNER -> OWNER_MODE.keys.indexOf(id)
        }
    }

    private fun getTabId(position: Int): Int {
        return when (mode) {
            ATHLETE -> ATHLETE_MODE.keys.toList()[position]
            OWNER -> OWNER_MODE.keys.toList()[position]
        }
    }

    private fun getEndpoint(position: Int): String {
        val endpoint = when (mode) {
            ATHLETE -> ATHLETE_MODE.values.toList()[position]
            OWNER -> OWNER_MODE.values.toList()[position]
        }

        // For example, athlete position 1 yields WEB_URL followed by /gym_classes. Owner paths
        // pass through with the #slug# text left as written.
        return "${BuildConfig.WEB_URL}/${endpoint}"
    }

    override fun createFragment(position: Int): Fragment {
        return WebViewFragment.create(getTabId(position), getEndpoint(position))
    }
}
