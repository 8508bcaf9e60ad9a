package com.galvirex.wodconnect

import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import android.webkit.WebView

class UserSession(private val context: Context) {

    fun logout() {
        // clearCache is an instance method, so a throwaway WebView is created. Passing true also
        // deletes disk files.
        WebView(context).clearCache(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Removes the web site's cookies and writes the change to persistent storage.
            // Available from API 21.
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
        }
    }
}
