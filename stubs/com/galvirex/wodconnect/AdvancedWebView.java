/*
 * Stand-in for the AdvancedWebView library (a WebView with a page listener and a host whitelist),
 * which no registry reachable here serves. Only the members that the app calls.
 */
package com.galvirex.wodconnect;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);
        void onPageFinished(String url);
        void onPageError(int errorCode, String description, String failingUrl);
        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);
        void onExternalPageRequest(String url);
    }

    private final List<String> permittedHostnames = new ArrayList<>();
    private Listener listener;
    private WebViewClient customWebViewClient;

    public AdvancedWebView(Context context) {
        super(context);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Installs only the forwarding client; the library's init also enables JavaScript and sets its
     * own chrome client and download listener.
     */
    private void init() {
        super.setWebViewClient(new ListeningClient());
    }

    /**
     * The fragment is ignored; the library keeps it to start its file chooser from.
     */
    public void setListener(Fragment fragment, Listener listener) {
        this.listener = listener;
    }

    /** The app's client is kept and called from the listening client, which stays installed. */
    @Override
    public void setWebViewClient(WebViewClient client) {
        customWebViewClient = client;
    }

    public void addPermittedHostname(String hostname) {
        permittedHostnames.add(hostname);
    }

    /** With no permitted host every URL is allowed; else its host must be one of them or below one. */
    protected boolean isHostnameAllowed(String url) {
        if (permittedHostnames.isEmpty()) {
            return true;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        for (String permitted : permittedHostnames) {
            if (host.equals(permitted) || host.endsWith("." + permitted)) {
                return true;
            }
        }
        return false;
    }

    public void onDestroy() {
        destroy();
    }

    /** The library takes file-chooser results here; this stand-in opens no chooser. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    private class ListeningClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (listener != null) listener.onPageStarted(url, favicon);
            if (customWebViewClient != null) customWebViewClient.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The listener hears every finish, while the library holds it back right after a load
            // error.
            if (listener != null) listener.onPageFinished(url);
            if (customWebViewClient != null) customWebViewClient.onPageFinished(view, url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (listener != null) listener.onPageError(errorCode, description, failingUrl);
            if (customWebViewClient != null) customWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!isHostnameAllowed(url)) {
                if (listener != null) listener.onExternalPageRequest(url);
                return true;
            }
            return customWebViewClient != null && customWebViewClient.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (customWebViewClient != null) customWebViewClient.onLoadResource(view, url);
        }
    }
}
