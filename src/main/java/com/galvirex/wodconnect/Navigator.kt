/*
 * Holds navigation state and passes events on to registered observers. Tab and URL pushes and pops
 * go to an internal NavStack. A back press checks that stack first and asks observers only when
 * the tab has stacked URLs. Reselecting a tab clears its URL stack and sends observers its root
 * URL.
 */
package com.galvirex.wodconnect

import timber.log.Timber

class Navigator(rootItems: Set<Int>) : NavObservable {

  interface Navigatable {
    fun provideNavigator(): Navigator
  }

  private val observers = mutableSetOf<NavObserver>()
  private var navStack: NavStack = NavStack(rootItems)

  override fun add(observer: NavObserver) {
    Timber.d("About to add observer")
    observers.add(observer)
  }

  override fun remove(observer: NavObserver) {
    Timber.d("About to remove observer")
    observers.remove(observer)
  }

  fun clear() {
    Timber.d("clear")
    observers.clear()
  }

  fun push(id: Int) {
    Timber.d("push: $id")
    navStack.pushTab(id)
  }

  fun pushUrl(id: Int, url: String) {
    Timber.d("push: $id, url: $url")
    navStack.pushUrl(id, url)
  }

  /**
   * Drops the tab from history and returns the latest remaining tab, or -1 when none remain.
   */
  fun popTab(id: Int): Int {
    navStack.pop(id)
    return navStack.peekTab()
  }

  fun popUrl(id: Int) {
    navStack.popUrl(id)
  }

  override fun onBackPressed(tabId: Int): NavObserver.StackEntry {
    if (navStack.isEmpty()) {
      return NavObserver.StackEntry.EMPTY
    } else {
      return when {
        navStack.shouldPopWebView(tabId) -> {
          // Every observer is called; POP_WEB_VIEW wins if any returns it, otherwise the result
          // falls back to POP_TAB.
          val entries = observers.map { it.onBackPressed(tabId) }
          entries.firstOrNull { it == NavObserver.StackEntry.POP_WEB_VIEW }
            ?: NavObserver.StackEntry.POP_TAB
        }
        navStack.shouldPopTab(tabId) -> NavObserver.StackEntry.POP_TAB
        else -> NavObserver.StackEntry.EMPTY
      }
    }
  }

  fun onReselected(itemId: Int) {
    val url = navStack.clearTab(itemId)
    if (url != null) { for (observer in observers) observer.onTabReselected(itemId, url) }
  }

  fun forceRefresh(tabId: Int) {
    for (observer in observers) observer.onPurchaseCompleted(tabId)
  }
}
