/*
 * Shows one of the site's pages in a web view inside a tab. The stored auth token is added to the
 * URL and the slug placeholder is filled in. Resource loads are watched for bill pages: a bill
 * page is fetched a second time over HTTP to read its authenticity_token, and a later pay page is
 * stopped and handed, with that token, to the payment activity, whose result returns through
 * onActivityResult. The shared loadOk flag is set by openUrl, refreshes, token lookups and errors,
 * and handleLoad reads it to show or hide the web view. A NavObserver is registered with the host
 * activity's navigator in onResume and removed in onDestroy, so back presses, tab reselection and
 * finished purchases reach this fragment only when their tab id matches its own.
 */
package com.galvirex.wodconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.galvirex.wodconnect.util.CustomTabsHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import timber.log.Timber;

public class WebViewFragment extends Fragment implements AdvancedWebView.Listener{

    /**
     * Tag for the Log call made when fetching the billing page fails.
     */
    private static final String TAG = WebViewFragment.class.getCanonicalName();
    /**
     * Request code for the payment activity; onActivityResult handles this code itself and
     * forwards every other code to the web view.
     */
    private static final int PAYMENT_INTENT = 393;
    // The site's bare domain, for the bill-page check that runs on every resource load.
    private static final String SITE_DOMAIN = BuildConfig.DOMAIN_NAME.replaceFirst("^www\\.", "");

    /**
     * Filled by the ButterKnife binding made in onCreateView and set back to null when onDestroy
     * unbinds.
     */
    @BindView(R.id.web_view) AdvancedWebView webView;
    @BindView(R.id.progress_bar) ProgressBar progressBar;
    @BindView(R.id.web_view_loading) SwipeRefreshLayout swipeLayout;

    /**
     * Written both on the UI thread and from OkHttp callback threads; handleLoad reads it on the
     * UI thread.
     */
    private boolean loadOk = true;
    /**
     * Empty until a bill page has been scraped; while it is empty, a pay page shows a toast
     * instead of opening payment, and every payment result clears it again.
     */
    private String billingAuthenticityToken;
    /**
     * Read once in onCreate and appended as a query parameter by openUrl.
     */
    private String authToken;
    private Navigator navigator;
    private Unbinder unbinder;

    private static final String EXTRA_URL = "URL";
    private static final String EXTRA_TAB_ID = "TAB_ID";

    /**
     * No tab id is stored, so getInt returns 0 and the fragment behaves as tab 0: it handles the
     * back key itself and never pushes URLs to the navigator.
     */
    static Fragment create(String url){
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The tab id is compared with the ids the navigator passes to navObserver and pushUrl.
     */
    static Fragment create(int tabId, String url){
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_TAB_ID, tabId);
        args.putString(EXTRA_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            // If the host does not implement Navigatable, navigator stays null; onResume and
            // onPageStarted try again.
            Navigator.Navigatable navigatable = (Navigator.Navigatable) context;
            this.navigator = navigatable.provideNavigator();
        } catch(Exception e){
            Timber.w("Failed to attach listener");
        }
    }

    /**
     * Each callback compares the given tab id with this fragment's own id, so events for other
     * tabs are ignored.
     */
    final NavObserver navObserver = new NavObserver() {

        @Override
        public NavObserver.StackEntry onBackPressed(int tabId) {
            int assignedTabId = getArguments().getInt(EXTRA_TAB_ID);
            if (webView.canGoBack() && assignedTabId == tabId) {
                webView.goBack();
                return NavObserver.StackEntry.POP_WEB_VIEW;
            }
            return null;
        }

        @Override
        public void onPurchaseCompleted(int activeIndex) {
            if (activeIndex == getArguments().getInt(EXTRA_TAB_ID)){
                webView.goBack();
                new Handler().postDelayed(() -> webView.reload(), 1000);
            }
        }

        @Override
        public void onTabReselected(int tabId, String url) {
            if (tabId == getArguments().getInt(EXTRA_TAB_ID)){
                webView.clearHistory();
                loadOk = true;
                webView.loadUrl(url);
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.billingAuthenticityToken = "";
        this.authToken = Store.getAuthToken(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.fragment_web_view, container, false);
        // Kept so that onDestroy can null the bound view fields.
        unbinder = ButterKnife.bind(this, result);
        return result;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The clients must be set before openUrl starts the first load, or its callbacks would be
        // missed.
        initWebView();

        int tabId = getArguments().getInt(EXTRA_TAB_ID);
        String url = getArguments().getString(EXTRA_URL);

        // The spinner is stopped at once because the progress bar shows the reload; loadOk is
        // reset so that a page hidden after a failure can appear again.
        swipeLayout.setOnRefreshListener(() -> {
            swipeLayout.setRefreshing(false);
            loadOk = true;
            webView.reload();
        });

        // Only tab 0 handles the back key on the web view; other tabs go back through
        // navObserver.onBackPressed. On key up it returns true only when it went back, so
        // otherwise the event passes on.
        if (tabId == 0) {
            this.webView.setOnKeyListener((view1, keyCode, event) -> {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                    return false;
                }
                return false;
            });
        }

        openUrl(url);
    }

    @Override
    public void onResume() {
        if (this.navigator == null){
            try{
                Navigator.Navigatable navigatable = (Navigator.Navigatable) requireActivity();
                this.navigator = navigatable.provideNavigator();
            } catch(Exception exception){
                Timber.w(exception, "Failed to retrieve navigator");
            }
        }
        // Registered on every resume and removed only in onDestroy.
        this.navigator.add(navObserver);
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Grouped so that a failure in any of these steps, such as a null unbinder when no view
        // was created, still reaches super.onDestroy.
        try{
            if(this.navigator != null){
                this.navigator.remove(navObserver);
            }
            webView.onDestroy();
            unbinder.unbind();
        } catch(Throwable exception){
            // not strickly necessary.
        }
        super.onDestroy();
    }

    private void openUrl(final String url){
        // Reset so the new page is shown when it finishes.
        this.loadOk = true;

        String urlWithSlug = replaceWithSlug(url);

        // Example: "/#slug#/plans" with slug "box" and token "abc" is loaded as
        // "/box/plans?auth_token=abc".
        webView.loadUrl(urlWithSlug+"?auth_token=" +authToken);
    }

    private String replaceWithSlug(String url){
        // String.replace swaps every occurrence of the placeholder, not only the first.
        return url.replace("#slug#", Store.getSlug(requireContext()));
    }

    /**
     * Returns true when the load was marked failed and the page is hidden. loadOk stays false
     * until openUrl, a reload that the user starts (pull to refresh, reselecting the tab) or a
     * found token sets it again; other pages that finish meanwhile stay hidden.
     */
    private boolean handleLoad(){
        // Runs after every finished or failed page, so the pull-to-refresh spinner always stops
        // here.
        swipeLayout.setRefreshing(false);
        if(this.loadOk){
            webView.setVisibility(View.VISIBLE);
            return false;
        } else {
            webView.stopLoading();
            webView.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    private void initWebView() {
        // Registers this fragment for the page, error and external-request callbacks it implements
        // below.
        this.webView.setListener(this, this);
        this.webView.addPermittedHostname(BuildConfig.DOMAIN_NAME);
        // Matches the User-Agent header sent by getBillingAuthenticityToken, so the web view and
        // the side request identify the same way.
        this.webView.getSettings().setUserAgentString("Native/Android");
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String rawUrl) {
                // Called for every resource the page loads, so cheap host and path checks return
                // early.
                Uri url = Uri.parse(rawUrl);
                String host = url.getHost();

                if (url == null || url.getPath() == null || view == null || host == null) {
                    return;
                }

                if (!host.equals(SITE_DOMAIN) && !host.endsWith("." + SITE_DOMAIN)) {
                    return;
                }

                // A pay path such as "/bills/42/pay" is stopped before it loads; paying needs a
                // token scraped earlier from that bill's page.
                if (url.getPath().matches("/bills/[0-9]+/pay")) {
                    view.stopLoading();

                    if (billingAuthenticityToken.isEmpty()) {
                        showToast(R.string.auth_token_not_set);
                        loadOk = false;
                        handleLoad();
                    } else {
                        Timber.d("Hello2: " +url.toString());
                        // The payment activity gets the pay URL and the token; its result returns
                        // under PAYMENT_INTENT.
                        Intent intent = ActivityPayment.Companion.create(requireContext(), rawUrl, billingAuthenticityToken);
                        startActivityForResult(intent, PAYMENT_INTENT);
                    }
                } else if (url.getPath().matches("/bills/[0-9]+") && !url.getPath().contains("success")) {
                    Timber.d("Hello1: " +url.toString());
                    getBillingAuthenticityToken(rawUrl);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar drops to 0, so a finished page leaves it empty; for example 45
                // stays 45 and 100 becomes 0.
                newProgress = newProgress >= 100 ? 0 : newProgress;
                progressBar.setProgress(newProgress);
            }

            // OK confirms and cancelling the dialog cancels the JsResult, so the page's script
            // always gets an answer.
            private AlertDialog.Builder getDialogBuilder(String message, final JsResult result) {
                return new AlertDialog.Builder(getActivity())
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage(message)
                        .setOnCancelListener(dialog -> {
                            result.cancel();
                            dialog.dismiss();
                        })
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            result.confirm();
                            dialog.dismiss();
                        });
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                getDialogBuilder(message, result)
                        .create()
                        .show();
                // Returning true tells the WebView that the app shows the dialog itself.
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                getDialogBuilder(message, result)
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            result.cancel();
                            dialog.dismiss();
                        })
                        .create()
                        .show();
                return true;
            }
        });
    }

    private void getBillingAuthenticityToken(final String url) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .get()
                .url(url)
                .addHeader("User-Agent", "Native/Android")
                .build();

        // enqueue runs the callbacks on an OkHttp background thread, so UI work goes through
        // runOnUiThread and showToast.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Loading billing page failed", e);
                showToast(R.string.loading_billing_page_failed);
                loadOk = false;
                runOnUiThread(() -> handleLoad());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only the first element named authenticity_token is used; its value becomes the
                // token for the next pay page. If none is found, the page is hidden and a toast is
                // shown.
                Document doc = Jsoup.parse(response.body().string());
                Elements authenticityToken = doc.getElementsByAttributeValue("name", "authenticity_token");

                if (authenticityToken.size() < 1) {
                    showToast(R.string.auth_token_missing);
                    loadOk = false;
                    runOnUiThread(() -> handleLoad());
                } else {
                    Element element = authenticityToken.get(0);
                    billingAuthenticityToken = element.attr("value");
                    loadOk = true;
                    runOnUiThread(() -> handleLoad());
                }
            }
        });
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {

        int tabId = getArguments().getInt(EXTRA_TAB_ID);

        // Pages in tab 0 are never pushed to the navigator.
        if (tabId == 0){
            return;
        }

        if (navigator == null){
            try{
                Navigator.Navigatable navigatable = (Navigator.Navigatable) requireActivity();
                this.navigator = navigatable.provideNavigator();
            } catch(Exception exception){
                Timber.w(exception, "Failed to retrieve navigator");
            }
        }
        // Records each started URL under this tab's id.
        this.navigator.pushUrl(tabId, url);
    }

    @Override
    public void onPageFinished(String url) {
        // Shows or hides the finished page according to loadOk.
        handleLoad();
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        swipeLayout.setRefreshing(false);
        // The page is hidden, and the toast tells "no connection" apart from "not reachable" using
        // isOffline.
        loadOk = false;
        handleLoad();
        if(isOffline()){
            showToast(R.string.no_internet_connection);
        } else {
            showToast(R.string.not_reachable);
        }
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
    }

    @Override
    public void onExternalPageRequest(String url) {
        Uri uri = Uri.parse(url);
        // http and https links to the Stripe checkout host open a dialog instead; other hosts open
        // in a custom tab. tel: opens the dialer, mailto: opens an email app chooser, and any
        // other scheme is ignored.
        if (url.startsWith("http:") || url.startsWith("https:")) {
            String host = uri.getHost();
            if (host.equals("checkout.stripe.com")) {
                showStripeDialog();
            } else {
                showCustomTab(uri);
            }
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
        } else if (url.startsWith("mailto:")) {
            Intent email = new Intent(Intent.ACTION_SENDTO, uri);
            startActivity(Intent.createChooser(email, "Send email"));
        }
    }

    private void showStripeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.buy_pro_account));
        builder.setMessage(getString(R.string.to_buy_pro_sign_in));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Opens the pro settings anchor of the profile edit page through ACTION_VIEW, outside
            // this web view.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.WEB_URL + "/profile/edit#pro_settings"));
            startActivity(intent);
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showCustomTab(Uri uri) {
        CustomTabsHelper.buildCustomTabIntent(getActivity(), uri).launchUrl(getActivity(), uri);
    }

    void showToast(final int message) {
        // May be called from OkHttp callback threads, so the toast is posted to the UI thread.
        runOnUiThread(() -> Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show());
    }

    /** Skips the action once the fragment has left its activity, as when a request answers after the user left. */
    private void runOnUiThread(final Runnable action) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (isAdded()) action.run();
            });
        }
    }

    boolean isOffline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Counts as offline when there is no active network or it is neither connected nor
        // connecting.
        return !(netInfo != null && netInfo.isConnectedOrConnecting());
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == PAYMENT_INTENT) {
            // Cleared so that the next pay page needs a freshly scraped token.
            this.billingAuthenticityToken = "";
            if (resultCode == Activity.RESULT_OK) {
                String url = intent.getStringExtra(ActivityPayment.PARAM_RETURN_URL);
                // A return URL containing "success" shows a toast and asks the navigator to
                // refresh this tab; any other return URL is loaded here. A result other than OK
                // reloads the current page.
                if (url.contains("success")) {
                    // Show success message:
                    Toast.makeText(requireContext(), "Payment accepted", Toast.LENGTH_LONG).show();
                    int curTab = this.getArguments().getInt(EXTRA_TAB_ID);
                    this.navigator.forceRefresh(curTab);
                } else {
                    webView.loadUrl(url);
                }
            } else {
                webView.reload();
            }
        } else {
            webView.onActivityResult(requestCode, resultCode, intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
