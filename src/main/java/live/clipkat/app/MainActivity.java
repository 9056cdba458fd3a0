/*
 * Hosts a web app in one full-screen WebView and routes each navigation to the WebView, a Custom
 * Tab or the OS, with the Urls class as the policy. Package-private methods such as handleUrl,
 * showOffline, onPageFinished, onHistoryUrl, handleWebPermission and showCustomView are not called
 * inside this class and form its interface to the rest of the package. The showingOffline and
 * lastFailedUrl fields are shared by back handling, swipe-to-refresh, reloadCurrent and the
 * network callback, so they must stay consistent. Web permission requests are parked in
 * pendingWebPermission, mirrored into the chrome client, and resolved once in finishWebPermission.
 * onDestroy detaches every listener and client before destroying the WebView.
 */
package live.clipkat.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Single activity hosting the web app in a full-screen WebView.
 *
 * First-party URLs stay in the WebView; other http(s) links open in a Custom Tab,
 * and native schemes / intent: URLs are handed to the OS. Offline: a bundled asset
 * page plus swipe-to-refresh. Back walks the web history, then moves the task back.
 */
public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private SwipeRefreshLayout swipe;
    private FrameLayout customViewContainer;

    private AppChromeClient chrome;
    /**
     * The web permission request waiting for a native permission result; it is cleared the moment
     * finishWebPermission resolves it.
     */
    private PermissionRequest pendingWebPermission;
    /**
     * Last non-offline URL that failed to load, used as the retry target from the offline page; a
     * successful retry does not clear it.
     */
    private String lastFailedUrl;
    /**
     * Set by showOffline, and cleared by onPageFinished on a successful non-offline page or by
     * reloadCurrent before it retries.
     */
    private boolean showingOffline;
    /**
     * Limits the sign-in-blocked dialog to one showing per activity instance.
     */
    private boolean googleBlockDialogShown;
    /**
     * Kept so onDestroy can unregister exactly the callback that was registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    // Notification permission (Android 13+) requested lazily, never on cold start.
    private ActivityResultLauncher<String> notificationLauncher;
    // File-chooser result, forwarded to AppChromeClient.
    ActivityResultLauncher<Intent> fileChooserLauncher;
    // Camera/mic multi-permission request launcher.
    private ActivityResultLauncher<String[]> permissionLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen must be installed before super.onCreate so it can replace the starting
        // theme.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        // Edge-to-edge: content draws behind system bars, we apply insets ourselves.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Because content draws behind the system bars, both bars take the app background colour
        // so they blend with the page.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ckBackground));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.ckBackground));

        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.web);
        swipe = findViewById(R.id.swipe);
        customViewContainer = findViewById(R.id.customViewContainer);

        // Apply window insets as padding on the outer root so the WebView's
        // content is never hidden under the status bar or gesture bar.
        View root = findViewById(R.id.root);
        // Returns the insets unchanged rather than consuming them, so descendant views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        // ActivityResult launchers (must be registered before the activity starts).
        fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Passes the chooser's result code and data straight through; a result that
                // arrives while chrome is null is dropped.
                if (chrome != null) chrome.onFileChooserResult(result.getResultCode(), result.getData());
            });

        permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            grants -> {
                // Any denial or null entry denies the whole web request, e.g. {CAMERA=true,
                // RECORD_AUDIO=false} gives false; an empty map leaves allGranted true and grants.
                boolean allGranted = true;
                for (Boolean granted : grants.values()) {
                    if (granted == null || !granted) { allGranted = false; break; }
                }
                finishWebPermission(allGranted);
            });

        // The download code does not wait for this result, so a denial only affects notifications.
        notificationLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> { /* result ignored */ });

        // Created after the launchers because its file-chooser results arrive through
        // fileChooserLauncher.
        chrome = new AppChromeClient(this);

        configureWebView(webView);
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(chrome);
        webView.setDownloadListener(this::onDownload);

        // Swipe-to-refresh with colors matching the app background / primary.
        swipe.setColorSchemeColors(ContextCompat.getColor(this, R.color.ckPrimary));
        swipe.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.ckBackground));
        // The callback must return true when the child can still scroll up, which blocks the
        // refresh gesture, so it is the inverse of canSwipeRefresh.
        swipe.setOnChildScrollUpCallback((parent, child) -> !canSwipeRefresh());
        swipe.setOnRefreshListener(() -> reloadCurrent());

        // Handle all back navigation in one place.
        // order: chrome client → offline retry → web history → move task to back.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The chrome client gets first refusal; when it reports that it consumed back,
                // nothing else runs.
                if (chrome != null && chrome.onBackPressed()) return;
                // On the offline page, back retries the failed URL instead of stepping through
                // history.
                if (showingOffline) {
                    reloadCurrent();
                    return;
                }
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Moves the task to the background instead of finishing, so the WebView and
                    // its state stay alive.
                    moveTaskToBack(true);
                }
            }
        });

        registerNetworkCallback();
        handleIntent(getIntent(), true);
    }

    /** Requests camera and microphone access on behalf of the app origin. */
    private void requestCameraAndMic() {
        // Builds a request for the app origin that asks for both video and audio; its grant and
        // deny do nothing, so its only effect is prompting for the OS permissions. It replaces any
        // request already pending.
        handleWebPermission(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(Urls.HOME); }
            @Override public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE}; }
            @Override public void deny() {}
            @Override public void grant(String[] s) {}
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it instead of the launch
        // intent.
        setIntent(intent);
        handleIntent(intent, false);
    }

    private void handleIntent(Intent intent, boolean cold) {
        String url = Urls.HOME;
        if (intent != null && intent.getData() != null) {
            String data = intent.getData().toString();
            if (Urls.isAppHost(data)) url = data;
        }
        if (webView != null) webView.loadUrl(url);
    }

    /**
     * JavaScript, DOM storage and popup windows are on, zoom is off, and media may autoplay
     * without a tap.
     */
    void configureWebView(WebView view) {
        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows supported, window.open and target=_blank go to the chrome client's
        // window creation instead of replacing the current page.
        s.setSupportMultipleWindows(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        // An https page cannot load any http subresource.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            s.setSafeBrowsingEnabled(true);
        }

        // Strip the WebView markers ("; wv", " Version/4.0") from the user agent.
        String ua = s.getUserAgentString();
        if (ua != null) {
            // For example "(Linux; Android X; wv) AppleWebKit/… Version/4.0 Chrome/…" becomes
            // "(Linux; Android X) AppleWebKit/… Chrome/…".
            ua = ua.replace("; wv", "").replace(" Version/4.0", "");
            s.setUserAgentString(ua);
        }

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are a per-WebView setting, so they are enabled for this view
        // specifically.
        cm.setAcceptThirdPartyCookies(view, true);

        view.setOverScrollMode(View.OVER_SCROLL_NEVER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
    }

    WebView webView() { return webView; }

    // ---------------- Offline ----------------

    void setShowingOffline(boolean v) { showingOffline = v; }

    /**
     * The failed URL is recorded only if it is not the offline page itself, so a retry never
     * targets the asset. The asset is loaded only when it is not already showing, which avoids
     * reloading it in a loop.
     */
    void showOffline(String failedUrl) {
        if (failedUrl != null && !Urls.isOfflineUrl(failedUrl)) {
            lastFailedUrl = failedUrl;
        }
        showingOffline = true;
        if (swipe != null) swipe.setRefreshing(false);
        if (webView != null && (webView.getUrl() == null || !Urls.isOfflineUrl(webView.getUrl()))) {
            webView.loadUrl(Urls.OFFLINE);
        }
    }

    /**
     * Finishing the offline page itself or a failed main frame leaves showingOffline true, so only
     * a real recovery clears it.
     */
    void onPageFinished(String url, boolean mainFrameFailed) {
        if (swipe != null) swipe.setRefreshing(false);
        if (!mainFrameFailed && url != null && !Urls.isOfflineUrl(url)) {
            showingOffline = false;
        }
    }

    void onHistoryUrl(String url) {
        if ("golive".equals(Urls.hashRoute(url))) requestCameraAndMic();
    }

    /**
     * The offline page can always be pulled to retry. Otherwise the page must be at the top and on
     * a non-immersive route, e.g. "#/profile" allows refresh, while "#/watch?v=1" or a URL with no
     * hash route ("") blocks it.
     */
    private boolean canSwipeRefresh() {
        if (showingOffline) return true;
        if (webView == null) return false;
        // Never refresh while the user is scrolled inside the page body.
        if (webView.getScrollY() > 0) return false;
        // No refresh on immersive full-screen routes.
        String u = webView.getUrl();
        return u != null && !Urls.isImmersiveRoute(u);
    }

    void reloadCurrent() {
        if (webView == null) return;
        // The URL check also covers the offline page being visible when the flag was reset through
        // setShowingOffline. It retries lastFailedUrl or HOME rather than reloading the asset, and
        // it clears the flag before loading.
        if (showingOffline || Urls.isOfflineUrl(webView.getUrl())) {
            String target = lastFailedUrl != null ? lastFailedUrl : Urls.HOME;
            showingOffline = false;
            webView.loadUrl(target);
        } else {
            webView.reload();
        }
    }

    // ---------------- Navigation routing ----------------

    /** Returns true if the URL was handled externally and the caller must not load it. */
    boolean handleUrl(String url, boolean isTopLevelClick) {
        if (url == null || url.isEmpty()) return false;
        if (Urls.shouldStayInWebView(url)) return false;

        // Native schemes and intent: URLs go to the OS.
        if (Urls.isExternalScheme(url) || url.toLowerCase(Locale.ROOT).startsWith("intent:")) {
            openExternal(url);
            return true;
        }

        if (url.startsWith("http://") || url.startsWith("https://")) {
            openCustomTab(url);
            return true;
        }

        openExternal(url);
        return true;
    }

    /**
     * Dark Custom Tab with the app background as toolbar and navigation colour; any exception,
     * such as no browser being able to handle it, falls back to openExternal.
     */
    private void openCustomTab(String url) {
        try {
            int bg = ContextCompat.getColor(this, R.color.ckBackground);
            CustomTabColorSchemeParams dark = new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(bg)
                .setNavigationBarColor(bg)
                .setSecondaryToolbarColor(bg)
                .build();
            CustomTabsIntent tab = new CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(dark)
                .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
                .setShareState(CustomTabsIntent.SHARE_STATE_ON)
                .setShowTitle(true)
                .build();
            tab.launchUrl(this, Uri.parse(url));
        } catch (Exception e) {
            openExternal(url);
        }
    }

    private void openExternal(String url) {
        try {
            Intent i;
            if (url.regionMatches(true, 0, "intent:", 0, 7)) {
                i = Intent.parseUri("intent:" + url.substring(7), Intent.URI_INTENT_SCHEME);
                // A page's link may not name a component; it starts only what a browser could.
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);
                // If no activity resolves, the intent's browser_fallback_url opens in a Custom
                // Tab; when it has none, a toast is shown and nothing starts.
                if (i.resolveActivity(getPackageManager()) == null) {
                    String fb = i.getStringExtra("browser_fallback_url");
                    if (fb != null) openCustomTab(fb);
                    else Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // Starts the target in its own task so it does not stack inside this activity's task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // Every failure to start shows the same download_failed toast.
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------- Permissions ----------------

    /** Camera/mic or similar — route into the native request flow. */
    void handleWebPermission(PermissionRequest request) {
        // The request is mirrored into the chrome client before any prompt. Only camera and
        // microphone are checked against OS permissions, and a grant hands over every resource the
        // request listed. For example, a video-only request with CAMERA already granted resolves
        // at once without a prompt.
        if (request == null) return;
        pendingWebPermission = request;
        if (chrome != null) chrome.pendingWebPermission = request;

        String[] resources = request.getResources();
        List<String> needed = new ArrayList<>();
        boolean vid = false, aud = false;
        if (resources != null) for (String r : resources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) vid = true;
            else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) aud = true;
        }
        if (vid && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.CAMERA);
        if (aud && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.RECORD_AUDIO);

        if (needed.isEmpty()) {
            finishWebPermission(true);
            return;
        }
        // The outcome returns through permissionLauncher's callback into finishWebPermission.
        permissionLauncher.launch(needed.toArray(new String[0]));
    }

    /**
     * The pending request is taken and cleared first, so a second call finds null and does
     * nothing. The chrome client sees the request only while it is being granted or denied, then
     * its copy is cleared too.
     */
    private void finishWebPermission(boolean grantIt) {
        PermissionRequest req = pendingWebPermission;
        pendingWebPermission = null;
        if (chrome != null) chrome.pendingWebPermission = req;
        if (req == null) return;
        try {
            if (grantIt) {
                req.grant(req.getResources());
            } else {
                req.deny();
            }
        } catch (Exception ignored) { /* request may already be resolved */ }
        if (chrome != null) chrome.pendingWebPermission = null;
    }

    // ---------------- Google OAuth blocked ----------------

    /** Shown (once) when Google blocks sign-in inside the WebView. */
    void onGoogleSignInBlocked() {
        // The isFinishing check keeps the dialog from being shown on an activity that is going
        // away.
        if (googleBlockDialogShown || isFinishing()) return;
        googleBlockDialogShown = true;

        // Close the sign-in popup.
        if (chrome != null) chrome.closePopup();

        new AlertDialog.Builder(this)
            .setTitle(R.string.google_blocked_title)
            .setMessage(R.string.google_blocked_message)
            .setPositiveButton(R.string.google_blocked_password, (d, w) -> {
                // Password sign-in loads LOGIN in the WebView; the neutral button opens LOGIN in a
                // Custom Tab, outside the WebView's cookies.
                if (webView != null) webView.loadUrl(Urls.LOGIN);
            })
            .setNeutralButton(R.string.google_blocked_browser, (d, w) -> openCustomTab(Urls.LOGIN))
            .setOnDismissListener(d -> { })
            .show();
    }

    // ---------------- Downloads ----------------

    private void onDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // DownloadManager accepts only HTTP and HTTPS URIs, so blob: and data: downloads end with
        // a failure toast.
        if (url == null) return;
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // The permission prompt runs alongside the download, which is enqueued without waiting for
        // the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }

        try {
            // The name comes from Content-Disposition when present, otherwise from the URL and
            // MIME type.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            // WebView cookies and the user agent are forwarded so the server sees the same session
            // as the page.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) request.addRequestHeader("Cookie", cookies);
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
            // The Referer is always HOME, whichever page started the download.
            request.addRequestHeader("Referer", Urls.HOME);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle(fileName);
            // Saves into the public Downloads directory under the guessed name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // The started toast is shown only when a request was actually enqueued.
            if (dm != null) {
                dm.enqueue(request);
                Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Fall back to opening the URL in a Custom Tab.
            openCustomTab(url);
        }
    }

    // ---------------- Custom (fullscreen) view ----------------

    void showCustomView(View view) {
        // Any earlier custom view is removed, so at most one full-screen view is shown. Hiding
        // swipe takes the refresh layout out of view while the custom view fills the container.
        if (customViewContainer == null) return;
        customViewContainer.removeAllViews();
        customViewContainer.addView(view, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        customViewContainer.setVisibility(View.VISIBLE);
        swipe.setVisibility(View.GONE);
    }

    /**
     * Reverses showCustomView by emptying the container and showing the refresh layout again.
     */
    void hideCustomView() {
        if (customViewContainer == null) return;
        customViewContainer.removeAllViews();
        customViewContainer.setVisibility(View.GONE);
        swipe.setVisibility(View.VISIBLE);
    }

    // ---------------- Network ----------------

    private void registerNetworkCallback() {
        // Watches the default network so the offline page retries by itself when connectivity
        // returns.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                // onAvailable runs off the main thread, so the reload is posted to the UI thread,
                // where showingOffline and the WebView are used.
                runOnUiThread(() -> {
                    if (showingOffline) reloadCurrent();
                });
            }
        };
        try {
            // Registration failures are ignored, which leaves only manual retry.
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception ignored) { /* not critical */ }
    }

    // ---------------- Lifecycle ----------------

    @Override protected void onPause() {
        super.onPause();
        // Writes cookies to persistent storage whenever the activity pauses, so a login survives
        // if the process is later killed.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the exact callback saved at registration, then drops the reference.
        if (networkCallback != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) { }
            networkCallback = null;
        }
        // Listeners and clients are detached first so no callback reaches this activity during
        // teardown. Loading about:blank and stopping halts page activity before destroy, and
        // nulling the field turns later null-checked calls into no-ops.
        if (webView != null) {
            webView.setDownloadListener(null);
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
