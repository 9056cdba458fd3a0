package live.clipkat.app;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Routes main-frame navigation, loading lifecycle, and offline/error handling.
 */
final class AppWebViewClient extends WebViewClient {
    private final MainActivity activity;
    private boolean lastErrorWasMain;

    AppWebViewClient(MainActivity activity) { this.activity = activity; }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request == null) return false;
        // Subframe navigations always load in place. Only main-frame URLs go to the activity.
        if (!request.isForMainFrame()) return false;
        String url = request.getUrl() == null ? "" : request.getUrl().toString();
        return activity.handleUrl(url, true);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This older overload has no frame information, so every URL goes to the activity.
        return activity.handleUrl(url, true);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The flag is reset per load, so onPageFinished reports only errors from this page.
        // Loading the offline page itself keeps the offline state.
        lastErrorWasMain = false;
        if (!Urls.isOfflineUrl(url)) activity.setShowingOffline(false);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.onPageFinished(url, lastErrorWasMain);
        // Google blocks sign-in inside an embedded WebView with a 403 "disallowed_useragent"
        // (or a generic webview-403 page). Detect it and let the activity react.
        if (Urls.isGoogleAuthHost(url) && view != null) {
            String probe =
                    "(function(){try{var t=(document.body&&document.body.innerText)||'';t=t.toLowerCase();" +
                    "return t.indexOf('disallowed_useragent')>=0||(t.indexOf('webview')>=0&&t.indexOf('403')>=0);}" +
                    "catch(e){return false;}})()";
            view.evaluateJavascript(probe, result -> {
                if ("true".equalsIgnoreCase(result)) activity.onGoogleSignInBlocked();
            });
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failures of subresources and subframes are ignored.
        if (request == null || !request.isForMainFrame()) return;
        lastErrorWasMain = true;
        // The fallback URL is used when the request carries none.
        activity.showOffline(request.getUrl() != null ? request.getUrl().toString()
                : "https://app.example/");
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (request == null || !request.isForMainFrame() || response == null) return;
        int status = response.getStatusCode();
        // Only treat genuine "server unavailable" statuses as a reason for the offline page.
        if (status == 502 || status == 503 || status == 504) {
            lastErrorWasMain = true;
            activity.showOffline(request.getUrl() != null ? request.getUrl().toString()
                    : "https://app.example/");
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every SSL error cancels the load. Only the main WebView switches to the offline page,
        // while a popup just stops. An error on a subresource or subframe names another URL than
        // the page's own, and leaves the page as it is.
        if (handler != null) handler.cancel();
        String failing = error != null ? error.getUrl() : null;
        if (view == activity.webView()
                && (failing == null || view.getUrl() == null || failing.equals(view.getUrl()))) {
            lastErrorWasMain = true;
            activity.showOffline(failing != null ? failing : "https://app.example/");
        }
    }

    @Override
    // Intentionally empty; main-frame errors are handled by the request-based overload.
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Forwarded for every history change, reloads included.
        activity.onHistoryUrl(url);
    }
}
