/*
 * WebView subclass that rejects any URL without a parsable host and leaves every other hostname
 * decision to AdvancedWebView.
 */
package com.galvirex.wodconnect;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

class WODconnectWebView extends AdvancedWebView {
    public WODconnectWebView(Context context) {
        super(context);
    }

    public WODconnectWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WODconnectWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean isHostnameAllowed(String url) {
        String hostname = Uri.parse(url).getHost();
        if (hostname == null) {
            return false;
        } else {
            return super.isHostnameAllowed(url);
        }
    }
}
