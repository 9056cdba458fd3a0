/*
 * Connects a WebView's chrome callbacks to MainActivity. It forwards web permission requests, runs
 * file pickers with optional camera capture, opens popup windows in a full-screen dialog and
 * tracks the fullscreen custom view. onShowFileChooser stores the page's callback and the capture
 * files it offers. onFileChooserResult is the other half: it answers that callback once and clears
 * the capture state. Only one popup and one custom view are kept at a time, and onBackPressed
 * unwinds the custom view first, then the popup's history, then the popup itself.
 */
package live.clipkat.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Handles Android WebView UI callbacks: file inputs, popups, camera,
 * custom views, and the back-button contract exposed to MainActivity.
 */
final class AppChromeClient extends WebChromeClient {
    private final MainActivity activity;
    /**
     * The page's pending upload callback. It is set only in onShowFileChooser and answered and
     * nulled once, with a result, with null on cancel, or when a newer chooser replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Fallback upload result used when the camera returns no data. It is chosen in
     * buildCaptureIntents and may be replaced in onFileChooserResult by whichever capture file is
     * non-empty.
     */
    Uri captureUri;
    // Every capture file offered to the open chooser, so the one that the camera wrote can be told.
    private final Map<Uri, File> captureFiles = new LinkedHashMap<>();
    /**
     * Cleared by onPermissionRequestCanceled only when the cancelled request is this same object.
     */
    PermissionRequest pendingWebPermission;

    /** Popup windows and the fullscreen custom view live here. */
    Dialog popupDialog;
    WebView popupWebView;
    View customView;
    CustomViewCallback customViewCallback;

    AppChromeClient(MainActivity activity) { this.activity = activity; }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (request == null) return;
        // Posting through runOnUiThread runs handleWebPermission on the UI thread whichever thread
        // delivers this callback.
        activity.runOnUiThread(() -> activity.handleWebPermission(request));
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        if (pendingWebPermission == request) pendingWebPermission = null;
    }

    // -- File uploads ------------------------------------------------------------

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                     FileChooserParams params) {
        // A chooser still pending is answered with null before it is replaced, so its callback is
        // never left unanswered.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        filePathCallback = callback;
        // Capture state from any earlier chooser is dropped before new temp files are created for
        // this one.
        captureUri = null;
        captureFiles.clear();

        Intent chooser = null;
        if (params != null) chooser = params.createIntent();
        // Used when there are no params or createIntent gives nothing: a generic openable picker
        // for any type, allowing multiple picks only in MODE_OPEN_MULTIPLE.
        if (chooser == null) {
            chooser = new Intent(Intent.ACTION_GET_CONTENT);
            chooser.addCategory(Intent.CATEGORY_OPENABLE);
            chooser.setType("*/*");
            chooser.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        }

        boolean image = acceptMatches(params, "image/");
        boolean video = acceptMatches(params, "video/");
        boolean any = !image && !video;
        boolean capture = params != null && params.isCaptureEnabled();

        Intent pickerIntent = Intent.createChooser(chooser, activity.getString(R.string.file_chooser_title));
        Intent[] captureIntents = buildCaptureIntents(image || any, video || any, capture);
        if (captureIntents.length > 0) {
            // With capture requested and exactly one capture intent, the camera opens directly. If
            // no app handles it, the intent is instead listed inside the chooser.
            if (capture && captureIntents.length == 1) {
                try {
                    activity.fileChooserLauncher.launch(captureIntents[0]);
                    return true;
                } catch (ActivityNotFoundException ignored) { /* fall through to chooser */ }
            }
            pickerIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents);
        }

        try {
            activity.fileChooserLauncher.launch(pickerIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            // If even the chooser cannot launch, the page gets null at once and false tells
            // WebView no chooser is showing.
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
            return false;
        }
    }

    void onFileChooserResult(int resultCode, Intent data) {
        Uri[] results = null;
        // A cancelled chooser passes null to the page. Checked in order: a single Uri, then
        // ClipData for multiple picks, then, when the camera app returns no data, the capture file
        // that it wrote, else the fallback capture file.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                results = new Uri[]{ data.getData() };
            } else if (data != null && data.getClipData() != null) {
                final int count = data.getClipData().getItemCount();
                results = new Uri[count];
                for (int i = 0; i < count; i++) results[i] = data.getClipData().getItemAt(i).getUri();
            } else if (captureUri != null) {
                // Entries iterate in insertion order, image before video, and the last non-empty
                // file wins. Files are created empty, so if only the video file was written the
                // video Uri is returned. If neither was written, the earlier fallback stays.
                for (Map.Entry<Uri, File> e : captureFiles.entrySet()) {
                    if (e.getValue().length() > 0) captureUri = e.getKey();
                }
                results = new Uri[]{ captureUri };
            }
        }
        // A result arriving after the callback was already answered is ignored for the page, but
        // the capture state is still cleared.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
        captureUri = null;
        captureFiles.clear();
    }

    /**
     * Each capture intent is added only when its output Uri could be created, so the array may be
     * shorter than requested or empty.
     */
    private Intent[] buildCaptureIntents(boolean image, boolean video, boolean captureDefault) {
        ArrayList<Intent> captureIntents = new ArrayList<>();
        if (image) {
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri = createCaptureUri("capture", ".jpg", "image/jpeg");
            if (uri != null) {
                capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // This picks the fallback result, used when no capture file was written. With both
                // types and capture on, the video Uri set below wins. Without capture, the image Uri
                // stays, because video only overwrites when captureDefault is true.
                if (captureDefault && !video) captureUri = uri;
                else if (captureUri == null) captureUri = uri;
                captureIntents.add(capture);
            }
        }
        if (video) {
            Intent capture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            Uri uri = createCaptureUri("capture", ".mp4", "video/mp4");
            if (uri != null) {
                capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // With captureDefault true, video overrides any image fallback chosen above.
                if (captureDefault) captureUri = uri;
                captureIntents.add(capture);
            }
        }
        return captureIntents.toArray(new Intent[0]);
    }

    /**
     * Creates an empty temp file under the app cache and exposes it through FileProvider with the
     * authority packageName + ".fileprovider". Recording it in captureFiles lets
     * onFileChooserResult check whether the camera wrote to it. Any failure returns null and that
     * capture option is skipped.
     */
    private Uri createCaptureUri(String prefix, String suffix, String mimeType) {
        try {
            File dir = new File(activity.getCacheDir(), "captures");
            if (!dir.exists() && !dir.mkdirs()) return null;
            File file = File.createTempFile(prefix, suffix, dir);
            String authority = activity.getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(activity, authority, file);
            captureFiles.put(uri, file);
            return uri;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean acceptMatches(FileChooserParams params, String mimePrefix) {
        if (params == null || params.getAcceptTypes() == null) return false;
        for (String type : params.getAcceptTypes()) {
            if (type == null || type.isEmpty()) continue;
            String lower = type.toLowerCase(Locale.ROOT);
            if ("*/*".equals(lower) || lower.startsWith(mimePrefix)
                    || lower.equals(mimePrefix.substring(0, mimePrefix.length() - 1))) {
                return true;
            }
        }
        return false;
    }

    // -- Popups ------------------------------------------------------------------

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean userGesture, Message resultMsg) {
        // Returning false declines the popup when there is no transport to hand a WebView back
        // through.
        if (resultMsg == null || resultMsg.obj == null) return false;
        // Only one popup is kept, so any existing one is dismissed first.
        closePopup();

        WebView popupView = new WebView(activity);
        activity.configureWebView(popupView);
        popupView.setWebViewClient(new AppWebViewClient(activity));
        // The popup gets its own chrome client: closing it closes the dialog, and permission and
        // file requests go to the same handlers as the main view.
        popupView.setWebChromeClient(new WebChromeClient() {
            @Override public void onCloseWindow(WebView window) { closePopup(); }
            @Override public void onPermissionRequest(PermissionRequest request) {
                activity.handleWebPermission(request);
            }
            @Override public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> callback,
                                                       FileChooserParams params) {
                // Route file picks (camera capture, gallery) back through the main chrome client.
                return AppChromeClient.this.onShowFileChooser(w, callback, params);
            }
        });

        FrameLayout container = new FrameLayout(activity);
        container.setBackgroundColor(0xFF0B1020);
        container.addView(popupView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        AppCompatDialog dialog = new AppCompatDialog(activity, R.style.AppTheme);
        dialog.setContentView(container);
        dialog.setOnDismissListener(d -> {
            // Destroy the popup's own WebView and drop our references (if it is
            // still the live popup) so a later popup doesn't hit a stale one.
            try { popupView.destroy(); } catch (Exception ignored) {}
            // The identity check stops an older dialog's late dismissal from clearing references
            // to a newer popup.
            if (popupWebView == popupView) { popupWebView = null; popupDialog = null; }
        });
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawableResource(R.color.ckBackground);
        }
        popupDialog = dialog;
        popupWebView = popupView;
        dialog.show();

        // The new WebView goes back to the opener through the transport, and sendToTarget
        // completes the window creation.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(popupView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) { closePopup(); }

    /**
     * Returns true when the back press was used here. Otherwise the caller handles it.
     */
    boolean onBackPressed() {
        if (customView != null) { onHideCustomView(); return true; }
        if (popupWebView != null && popupWebView.canGoBack()) { popupWebView.goBack(); return true; }
        if (popupDialog != null && popupDialog.isShowing()) { closePopup(); return true; }
        return false;
    }

    /**
     * References are cleared before dismissing, so the dismiss listener's identity check fails and
     * only destroys the WebView.
     */
    void closePopup() {
        Dialog dialog = popupDialog;
        popupDialog = null;
        popupWebView = null;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    // -- Fullscreen video --------------------------------------------------------

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second custom view is refused while one is shown by telling its callback at once that
        // it is hidden.
        if (customView != null) {
            if (callback != null) callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        activity.showCustomView(view);
    }

    @Override
    public void onHideCustomView() {
        activity.hideCustomView();
        // The WebView is told the view is gone before both references are cleared, so a later
        // onShowCustomView is accepted.
        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
        customView = null;
        customViewCallback = null;
    }

    /**
     * Returning true marks every console message as handled, so WebView does not log it itself.
     */
    @Override public boolean onConsoleMessage(ConsoleMessage consoleMessage) { return true; }
}
