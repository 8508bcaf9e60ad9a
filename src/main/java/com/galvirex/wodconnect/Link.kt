/*
 * Lists the web pages the app links to, each pairing a display title with a URL built on the
 * BuildConfig web base address.
 */
package com.galvirex.wodconnect

enum class Link(val title: String, val url: String) {
  Privacy("Privacy policy", "${BuildConfig.WEB_URL}/privacy"),
  Programs("Training programs", "${BuildConfig.WEB_URL}/training_programs"),
  Seminars("Seminars", "${BuildConfig.WEB_URL}/seminars"),
  Settings("Settings", "${BuildConfig.WEB_URL}/profile/edit"),
  Terms("Terms & conditions", "${BuildConfig.WEB_URL}/terms")
}
