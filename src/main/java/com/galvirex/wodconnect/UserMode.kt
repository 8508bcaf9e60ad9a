/*
 * Selects which of the pager adapter's two tab sets is shown.
 */
package com.galvirex.wodconnect

enum class UserMode {
    ATHLETE, OWNER
}
