/*
 * Lets navigation observers register and unregister, and resolves a tab's back press into a stack
 * outcome.
 */
package com.galvirex.wodconnect

interface NavObservable {
  fun add(observer: NavObserver)
  fun remove(observer: NavObserver)
  fun onBackPressed(tabId: Int): NavObserver.StackEntry
}
