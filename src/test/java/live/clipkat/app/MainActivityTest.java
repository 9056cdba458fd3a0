/*
 * Drives MainActivity under Robolectric as the launcher starts it, then checks its behaviour
 * through the objects it wired up itself: the WebView, the AppWebViewClient and AppChromeClient
 * attached to it, the network callback it registers, and the dialogs, intents, toasts and
 * permission requests it produces. Setup clears FileProvider's static path cache and launches the
 * activity. Small helpers build fake requests, SSL errors, chooser params and page permission
 * requests, and read the last loaded URL and the next started activity back from shadows. Each
 * test calls the client callbacks directly, in the order the platform would, and asserts on what
 * came out.
 */
package live.clipkat.app;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * One test for each thing the app does, each through MainActivity as the manifest launches it and
 * the clients, views and callbacks that it set up itself.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A page on the app host whose route isn't immersive, so swipe-to-refresh may start on it;
     * failed loads of it are what the offline page later retries.
     */
    private static final String PAGE = "https://videoapp.example/#/profile";

    /**
     * All five fields are reassigned by launch, so after a relaunch inside a test they point at
     * the new activity and its views.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private AppWebViewClient client;
    private AppChromeClient chrome;

    /**
     * Runs before each test; the cache must be cleared before launching, because the capture URIs
     * the activity builds go through FileProvider.
     */
    @Before
    public void launchFromLauncher() throws Exception {
        // FileProvider keeps each authority's folders for the process; Robolectric gives every test new ones.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it needs setAccessible and is read with a null
        // instance.
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * setup() takes the activity through create, start and resume, so the WebView and both clients
     * exist when they are read back; the casts fail if the activity installed other client types.
     */
    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.web);
        client = (AppWebViewClient) shadowOf(web).getWebViewClient();
        chrome = (AppChromeClient) shadowOf(web).getWebChromeClient();
    }

    /**
     * Only loadUrl calls change this value; a reload leaves it as it was, so reloads are counted
     * separately through the shadow's reload invocations.
     */
    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Each call takes the next intent off the shadow's queue and returns null once it is empty,
     * which lets a test prove that nothing was started.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Only the URL and the main-frame flag vary between tests; the request is always a GET with a
     * gesture, no redirect and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * An untrusted-certificate error with a throwaway certificate; the tests vary only the URL,
     * which decides whether the main frame failed.
     */
    private static SslError sslError(String url) {
        return new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", new Date(), new Date()), url);
    }

    /**
     * Always open mode, with createIntent, title and filename hint null, so the chooser the tests
     * inspect is the one the activity builds itself.
     */
    private static WebChromeClient.FileChooserParams params(boolean capture, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** The page's camera and microphone request, with the answer it got. */
    private static final class PageRequest extends PermissionRequest {
        /**
         * Stays null until the activity calls grant or deny on this request.
         */
        String answer;
        /**
         * The request comes from the app's own home page.
         */
        @Override public Uri getOrigin() { return Uri.parse(Urls.HOME); }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { answer = "grant"; }
        @Override public void deny() { answer = "deny"; }
    }

    /**
     * Mimics WebView creating a window: the transport goes in the Message's obj, the handler gives
     * the message a target, onCreateWindow must accept it, and the popup WebView the activity made
     * is read back from the transport.
     */
    private WebView openPopup() {
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        assertTrue(chrome.onCreateWindow(web, false, true, message));
        return transport.getWebView();
    }

    /**
     * The lifecycle test shows exactly one callback is registered, so the first is the activity's.
     */
    private ConnectivityManager.NetworkCallback networkCallback() {
        return shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
    }

    // Launch
    @Test
    public void launchLoadsHomeOrTheDeepLink() {
        assertEquals(R.style.AppTheme, (int) shadowOf(activity).callGetThemeResId());
        assertTrue(activity.findViewById(R.id.root) instanceof CoordinatorLayout);
        assertTrue(activity.findViewById(R.id.swipe) instanceof SwipeRefreshLayout);
        // The fullscreen video container starts hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.customViewContainer).getVisibility());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(Urls.HOME, loaded());

        // A deep link on the app host is loaded as given, while one on a foreign host falls back
        // to home.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://videoapp.example/#/watch?v=1")));
        assertEquals("https://videoapp.example/#/watch?v=1", loaded());
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/#/watch?v=1")));
        assertEquals(Urls.HOME, loaded());
        // An intent delivered to the running activity is loaded too, and a subdomain of the app
        // host counts as the app.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://stream.videoapp.example/#/live")));
        assertEquals("https://stream.videoapp.example/#/live", loaded());
    }

    // Link routing
    @Test
    public void linksStayOrGoOutByKind() {
        // App pages, Google sign-in hosts and about: URLs return false, so the WebView loads them
        // itself.
        for (String url : new String[]{PAGE, "https://accounts.google.com/signin", "about:blank"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url, true)));
        }
        // A foreign subframe isn't overridden and starts nothing; only main-frame navigations are
        // routed out.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://ads.example/frame", false)));
        assertNull(started());

        // A foreign main-frame link is taken over and opened as a Custom Tab: a VIEW intent with a
        // session extra and the dark colour scheme.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://news.example/a", true)));
        Intent tab = started();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://news.example/a", tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(CustomTabsIntent.COLOR_SCHEME_DARK, tab.getIntExtra(CustomTabsIntent.EXTRA_COLOR_SCHEME, -1));

        // Schemes meant for other apps go to the OS as a plain VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:help@videoapp.example", true)));
        Intent mail = started();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:help@videoapp.example", mail.getDataString());

        // The intent: URL names a scanner package; the first started intent carries the
        // percent-decoded browser_fallback_url instead of the scanner intent.
        String intentUrl = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;";
        client.shouldOverrideUrlLoading(web,
            request(intentUrl + "S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end", true));
        assertEquals("https://fallback.example/", started().getDataString());
        // An intent: link that names this app's own activity can't start it.
        client.shouldOverrideUrlLoading(web, request(intentUrl.replace("package=com.example.scanner",
            "component=live.clipkat.app/.MainActivity") + "S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end", true));
        assertEquals("https://fallback.example/", started().getDataString());
        // With no fallback, nothing is started and the download_failed text is shown as a toast.
        client.shouldOverrideUrlLoading(web, request(intentUrl + "end", true));
        assertNull(started());
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    // Offline page
    @Test
    public void mainFrameFailuresShowTheOfflinePageAndRetry() throws Exception {
        // Opening the asset fails the test at once if offline.html isn't bundled.
        activity.getAssets().open("offline.html").close();
        // A subresource network error and a 404 on the main frame both leave the current page
        // loaded.
        client.onReceivedError(web, request(PAGE + "/cover.jpg", false), null);
        client.onReceivedHttpError(web, request(PAGE, true),
            new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(Urls.HOME, loaded());

        // A network error on the main frame swaps in the offline page, and a network coming back
        // reloads the page that failed, not home.
        client.onReceivedError(web, request(PAGE, true), null);
        assertEquals(Urls.OFFLINE, loaded());
        networkCallback().onAvailable(null);
        assertEquals(PAGE, loaded());

        // A 503 on the main frame also shows the offline page, unlike the 404 above.
        client.onReceivedHttpError(web, request(PAGE, true),
            new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", null, null));
        assertEquals(Urls.OFFLINE, loaded());
        networkCallback().onAvailable(null);
        // An SSL error only shows the offline page when its URL is the main page; one for an image
        // leaves PAGE loaded.
        client.onReceivedSslError(web, null, sslError(PAGE + "/cover.jpg"));
        assertEquals(PAGE, loaded());
        client.onReceivedSslError(web, null, sslError(PAGE));
        assertEquals(Urls.OFFLINE, loaded());
    }

    // Swipe to refresh
    @Test
    public void swipeRefreshesOnlyWhereItMay() throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe);
        // SwipeRefreshLayout offers no getter for its listener, so the private field is read to
        // call onRefresh directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);

        // canChildScrollUp() true means the swipe can't start.
        web.loadUrl("https://videoapp.example/#/watch?v=1");
        assertTrue(swipe.canChildScrollUp());
        web.loadUrl(PAGE);
        assertFalse(swipe.canChildScrollUp());
        // A refresh on an ordinary page reloads it once, with no new loadUrl.
        refresh.onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Once the page is scrolled down the swipe is blocked again.
        web.scrollTo(0, 40);
        assertTrue(swipe.canChildScrollUp());

        // On the offline page the swipe is allowed even though the WebView is still scrolled to
        // 40, and a refresh loads the failed PAGE instead of reloading the offline page.
        client.onReceivedError(web, request(PAGE, true), null);
        assertFalse(swipe.canChildScrollUp());
        refresh.onRefresh();
        assertEquals(PAGE, loaded());
    }

    // Back
    @Test
    public void backWalksItsOrder() {
        // An array so the lambda can count how often the video was hidden.
        int[] videoHidden = {0};
        // Every layer back can close is stacked up: fullscreen video, a popup with history, the
        // offline page and main history.
        chrome.onShowCustomView(new View(activity), () -> videoHidden[0]++);
        WebView popup = openPopup();
        Dialog popupDialog = ShadowDialog.getLatestDialog();
        shadowOf(popup).setCanGoBack(true);
        client.onReceivedError(web, request(PAGE, true), null);
        shadowOf(web).setCanGoBack(true);

        // The first back only leaves fullscreen; the popup is untouched.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, videoHidden[0]);
        assertEquals(0, shadowOf(popup).getGoBackInvocations());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(popup).getGoBackInvocations());
        shadowOf(popup).setCanGoBack(false);
        // A popup with no history is dismissed, and the offline page is still showing.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(popupDialog.isShowing());
        assertEquals(Urls.OFFLINE, loaded());
        // Back from the offline page loads the failed PAGE again rather than going back in
        // history.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(PAGE, loaded());
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(web).setCanGoBack(false);
        // With no history left the task moves to the back instead of the activity finishing.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    // File upload
    @Test
    public void fileChooserOffersThePhotoCaptureAndHandsBackWhatWasPicked() throws Exception {
        // Four rounds, one per result: a single data URI, clip data with two URIs, OK with no data
        // (the camera photo) and cancelled (null).
        Uri[][] got = new Uri[4][];
        Uri picked = Uri.parse("content://media/external/images/1");
        Uri other = Uri.parse("content://media/external/images/2");
        ClipData several = ClipData.newRawUri("", picked);
        several.addItem(new ClipData.Item(other));
        Intent[] results = {new Intent().setData(picked), new Intent(), null, null};
        results[1].setClipData(several);
        Uri photo = null;
        for (int i = 0; i < 4; i++) {
            final int n = i;
            assertTrue(chrome.onShowFileChooser(web, value -> got[n] = value, params(false, "image/*")));
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(activity.getString(R.string.file_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The capture URI goes through the app's FileProvider authority.
            assertEquals("live.clipkat.app.fileprovider", photo.getAuthority());
            // Results 0 to 2 come back OK and result 3 is cancelled.
            shadowOf(activity).receiveResult(chooser, i < 3 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, results[i]);
            // Checked inside the loop, because photo is overwritten in the next round.
            if (i == 2) assertArrayEquals(new Uri[]{photo}, got[2]);
        }
        assertArrayEquals(new Uri[]{picked}, got[0]);
        assertArrayEquals(new Uri[]{picked, other}, got[1]);
        assertNull(got[3]);

        // First starts non-null, so the null at the check proves that a second chooser answers the
        // pending one with null before replacing it.
        Uri[][] first = {{photo}};
        chrome.onShowFileChooser(web, value -> first[0] = value, params(false, "image/*"));
        chrome.onShowFileChooser(web, value -> { }, params(false, "image/*"));
        assertNull(first[0]);

        // With capture and both types, the page gets the photo that was taken, not the empty video file.
        chrome.onShowFileChooser(web, value -> first[0] = value, params(true, "image/*", "video/*"));
        Intent both = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri shot = ((Intent) both.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // One byte written to the capture file in the cache's captures folder, named by the URI's
        // last segment, makes the photo non-empty.
        Files.write(new File(activity.getCacheDir(), "captures/" + shot.getLastPathSegment()).toPath(), new byte[]{1});
        shadowOf(activity).receiveResult(both, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{shot}, first[0]);
    }

    @Test
    public void captureWithOneCameraOptionOpensTheCameraDirectly() {
        Uri[][] got = {null};
        // With capture on and only one camera type, the camera intent is started directly, with no
        // chooser around it.
        chrome.onShowFileChooser(web, value -> got[0] = value, params(true, "video/*"));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // OK with no data hands back the camera's output URI.
        assertArrayEquals(new Uri[]{camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, got[0]);
    }

    // Popups
    @Test
    public void popupOpensInItsOwnDialogOneAtATime() {
        WebView first = openPopup();
        Dialog firstDialog = ShadowDialog.getLatestDialog();
        assertTrue(firstDialog.isShowing());
        // The popup dialog uses the app theme, and the popup WebView runs JavaScript.
        assertEquals(R.style.AppTheme, ((ContextThemeWrapper) firstDialog.getContext()).getThemeResId());
        assertTrue(first.getSettings().getJavaScriptEnabled());
        WebChromeClient popupChrome = shadowOf(first).getWebChromeClient();

        // The popup's chooser goes through the main client: the main one's next chooser answers it.
        Uri[][] fromPopup = {{}};
        // fromPopup starts non-null, so its null shows the main client answered the popup's
        // pending chooser when the next chooser came.
        assertTrue(popupChrome.onShowFileChooser(first, value -> fromPopup[0] = value, params(false, "image/*")));
        chrome.onShowFileChooser(web, value -> { }, params(false, "image/*"));
        assertNull(fromPopup[0]);

        // An SSL error in the popup only cancels.
        shadowOf(first).getWebViewClient().onReceivedSslError(first, null, sslError("https://bad.example/"));
        assertEquals(Urls.HOME, loaded());

        // Opening a second popup dismisses the first, so only one is open at a time.
        WebView second = openPopup();
        assertFalse(firstDialog.isShowing());
        Dialog secondDialog = ShadowDialog.getLatestDialog();
        assertTrue(secondDialog.isShowing());
        // The page closing its window dismisses that popup's dialog.
        shadowOf(second).getWebChromeClient().onCloseWindow(second);
        assertFalse(secondDialog.isShowing());
    }

    // Camera and microphone for the page
    @Test
    public void pagePermissionAsksAndroidThenGrantsOrDenies() {
        PageRequest refused = new PageRequest();
        // The page's request leads to an Android request for camera and microphone.
        chrome.onPermissionRequest(refused);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, asked.requestedPermissions);
        // One permission denied is enough to deny the page.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("deny", refused.answer);

        PageRequest given = new PageRequest();
        chrome.onPermissionRequest(given);
        asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("grant", given.answer);

        // With both already held, the page is granted at once and no new Android request is made,
        // so the last request is the same object.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        PageRequest held = new PageRequest();
        chrome.onPermissionRequest(held);
        assertEquals("grant", held.answer);
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void goliveRouteAsksForCameraAndMic() {
        // Other routes ask for nothing; arriving on golive asks for camera and microphone up
        // front.
        client.doUpdateVisitedHistory(web, "https://videoapp.example/#/feed", false);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        client.doUpdateVisitedHistory(web, "https://videoapp.example/#/golive", false);
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    // Google sign-in blocked
    @Test
    public void blockedGoogleSignInOffersPasswordOrBrowserOnce() {
        WebView popup = openPopup();
        Dialog popupDialog = ShadowDialog.getLatestDialog();
        // A Google sign-in page finishing in the popup makes the client evaluate JavaScript; the
        // answer "true" closes the popup and shows the blocked-sign-in alert.
        shadowOf(popup).getWebViewClient().onPageFinished(popup, "https://accounts.google.com/signin");
        shadowOf(popup).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(popupDialog.isShowing());
        AlertDialog blocked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(blocked.isShowing());

        // Dialog button clicks are dispatched through the main looper, so it is idled before
        // checking; the neutral button opens the login URL as a Custom Tab.
        blocked.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tab = started();
        assertEquals(Urls.LOGIN, tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        // The positive button loads the login URL in the main WebView.
        blocked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Urls.LOGIN, loaded());

        // The same detection in the main WebView shows no new dialog, so the alert is offered only
        // once.
        client.onPageFinished(web, "https://accounts.google.com/signin");
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertSame(blocked, ShadowDialog.getLatestDialog());
    }

    // Downloads
    @Test
    public void downloadIsQueuedWithItsHeaders() {
        // No permission is asked at launch.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        DownloadListener listener = shadowOf(web).getDownloadListener();
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // A blob: URL can't be queued: a failure toast and zero requests.
        listener.onDownloadStart("blob:https://videoapp.example/1", "UA/1", null, "video/mp4", 10);
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(downloads).getRequestCount());

        String url = "https://videoapp.example/files/clip.mp4";
        CookieManager.getInstance().setCookie(url, "session=1");
        // A normal URL is queued, titled with the Content-Disposition filename, and sent with the
        // WebView's cookie, the user agent and home as referer.
        listener.onDownloadStart(url, "UA/1", "attachment; filename=\"clip.mp4\"", "video/mp4", 10);
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("clip.mp4", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getRequestHeaders().containsAll(java.util.List.of(
            Pair.create("Cookie", "session=1"), Pair.create("User-Agent", "UA/1"), Pair.create("Referer", Urls.HOME))));
        // Notification permission is asked only once a download is queued.
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    // Fullscreen video
    @Test
    public void fullscreenVideoTakesOverAndRestores() {
        FrameLayout container = activity.findViewById(R.id.customViewContainer);
        View swipe = activity.findViewById(R.id.swipe);
        View video = new View(activity);
        int[] hidden = {0, 0};
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(video, container.getChildAt(0));
        assertEquals(View.GONE, swipe.getVisibility());

        // A second fullscreen view while one is showing is refused at once through its own
        // callback, and the container keeps one child.
        chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertEquals(1, container.getChildCount());

        // Hiding calls the first view's callback and brings the swipe layout back.
        chrome.onHideCustomView();
        assertEquals(1, hidden[0]);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, swipe.getVisibility());
    }

    // Lifecycle
    @Test
    public void destroyUnregistersTheNetworkCallbackAndTearsDownTheWebView() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Exactly one network callback is registered while running, and destroy removes it and
        // destroys the WebView.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
