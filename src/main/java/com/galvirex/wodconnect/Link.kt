package com.galvirex.wodconnect

/**
 * Each entry pairs a display title with the page opened for it.
 */
enum class Link(val title: String, val url: String) {
  Privacy("Privacy policy", "https://www.service-host.example/privacy"),
  Programs("Training programs", "https://www.service-host.example/training_programs"),
  Seminars("Seminars", "https://www.service-host.example/seminars"),
  Settings("Settings", "https://www.service-host.example/profile/edit"),
  Terms("Terms & conditions", "https://www.service-host.example/terms")
}
