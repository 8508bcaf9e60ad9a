package com.galvirex.wodconnect

interface NavObservable {
  fun add(observable: NavObserver)
  fun remove(observable: NavObserver)
  /**
   * Decides how a back press on this tab is handled.
   */
  fun onBackPressed(tabId: Int): NavObserver.StackEntry
}
