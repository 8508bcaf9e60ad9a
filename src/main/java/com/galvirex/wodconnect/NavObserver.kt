/*
 * Callbacks a navigation observer receives for back presses, tab reselection and completed
 * purchases.
 */
package com.galvirex.wodconnect

interface NavObserver {

  fun onBackPressed(tabId: Int): StackEntry
  fun onTabReselected(itemId: Int, url: String)
  fun onPurchaseCompleted(tabId: Int)

  /**
   * What a back press should do: nothing, go back in the web view, or leave the tab.
   */
  enum class StackEntry {
    EMPTY,
    POP_WEB_VIEW,
    POP_TAB
  }
}
