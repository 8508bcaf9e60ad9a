/*
 * Tracks per-tab navigation history: an ordered set of visited tab ids and, for each root tab, a
 * stack of URLs visited beyond that tab's first URL. The first URL pushed for a tab is kept as its
 * root endpoint rather than stacked, so a back press can tell whether to pop a web page or the tab
 * itself.
 */
package com.galvirex.wodconnect

import timber.log.Timber
import java.util.Stack

internal class NavStack(rootItems: Set<Int>) {
  private val tabHistory: MutableSet<Int> = mutableSetOf()
  private val urlHistory: MutableMap<Int, Stack<String>> = mutableMapOf<Int, Stack<String>>().apply {
    rootItems.forEach { put(it, Stack()) }
  }
  private val rootEndpoints: MutableMap<Int, String?> = mutableMapOf<Int, String?>().apply {
    rootItems.forEach { put(it, null) }
  }

  /**
   * Empty means at most one visited tab and no stacked URLs anywhere, e.g. a single tab showing
   * only its root URL.
   */
  fun isEmpty(): Boolean =
    (tabHistory.isEmpty() || tabHistory.size == 1) && urlHistory.values.all { it.isEmpty() }
  /**
   * The !! throws for any tab id not passed in as a root item, since only those have stacks.
   */
  fun shouldPopWebView(tabId: Int): Boolean = urlHistory[tabId]!!.isNotEmpty()
  fun shouldPopTab(tabId: Int): Boolean = urlHistory[tabId]!!.isEmpty() && tabHistory.isNotEmpty()

  fun pushTab(id: Int) {
    Timber.d("pushTab $id")
    tabHistory.remove(id) // If it exists, move it to the end
    tabHistory.add(id)
  }

  fun pushUrl(id: Int, url: String) {
    // The first URL, or one equal to the root, only sets the root; later URLs are stacked,
    // skipping one equal to the current top.
    if (rootEndpoints[id] == null || rootEndpoints[id] == url) {
      rootEndpoints[id] = url
    } else {
      val stack = urlHistory[id]!!
      if (stack.isEmpty()) {
        Timber.d("pushUrl, empty: $id, url: $url")
        stack.add(url)
        urlHistory[id] = stack
      } else {
        Timber.d("pushUrl, !empty: $id, url: $url")
        if (url != stack.peek()) {
          Timber.d("pushUrl $id, url: $url")
          stack.add(url)
          urlHistory[id] = stack
        }
      }
    }
  }

  fun pop(id: Int) {
    Timber.d("pop")
    val result = tabHistory.remove(id)
    Timber.d("popped $result")
  }

  fun popUrl(id: Int) {
    Timber.d("popUrl")
    val result = urlHistory[id]!!.pop()
    Timber.d("popped $result")
  }

  fun peekTab(): Int = if (tabHistory.isEmpty()) -1 else tabHistory.last()

  /**
   * Returns the root URL so observers can reload it, or null if none was ever pushed.
   */
  fun clearTab(itemId: Int): String? {
    Timber.d("About to clear tab history")
    urlHistory[itemId]?.clear()
    return rootEndpoints[itemId]
  }
}
