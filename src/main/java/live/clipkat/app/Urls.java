package live.clipkat.app;

import android.net.Uri;

import java.util.Locale;

/**
 * Central URL policy for the app's WebView.
 */
final class Urls {

    private Urls() {}

    static final String HOME = "https://videoapp.example/";
    static final String LOGIN = "https://videoapp.example/#/login";
    static final String OFFLINE = "file:///android_asset/offline.html";

    static String hostOf(String url) {
        if (url == null || url.isEmpty()) return "";
        Uri u = Uri.parse(url);
        String h = u.getHost();
        return h == null ? "" : h.toLowerCase(Locale.ROOT);
    }

    /** First-party hosts that must stay inside the WebView. */
    static boolean isAppHost(String url) {
        String h = hostOf(url);
        return "videoapp.example".equals(h) || "www.videoapp.example".equals(h) || "stream.videoapp.example".equals(h);
    }

    /** Google/YouTube sign-in hosts, kept inside the WebView. */
    static boolean isGoogleAuthHost(String url) {
        String h = hostOf(url);
        if (h.isEmpty()) return false;
        return "accounts.google.com".equals(h)
            || "accounts.youtube.com".equals(h)
            || "account.google.com".equals(h)
            || "oauthaccountmanager.googleapis.com".equals(h)
            || (h.endsWith(".google.com") && (h.startsWith("accounts.") || h.startsWith("signin.") || h.contains("oauth")));
    }

    static boolean isOfflineUrl(String url) {
        return url != null && url.startsWith(OFFLINE);
    }

    /** Keep these in the WebView (no external handling, no Custom Tab). */
    static boolean shouldStayInWebView(String url) {
        if (url == null) return false;
        String low = url.toLowerCase(Locale.ROOT);
        if (low.startsWith("about:")) return true;
        if (isOfflineUrl(url)) return true;
        if (low.startsWith("blob:") || low.startsWith("data:")) return true;
        if (isAppHost(url)) return true;
        if (isGoogleAuthHost(url)) return true;
        return false;
    }

    /** Schemes the OS must handle (never loaded as web pages). */
    static boolean isExternalScheme(String url) {
        if (url == null) return false;
        String low = url.toLowerCase(Locale.ROOT);
        return low.startsWith("mailto:")
            || low.startsWith("tel:")
            || low.startsWith("sms:")
            || low.startsWith("whatsapp:")
            || low.startsWith("intent:")
            || low.startsWith("market:")
            || low.startsWith("geo:");
    }

    /**
     * Extract the SPA route from a URL hash, e.g.
     * "https://videoapp.example/#/watch?v=…" → "watch". Returns "" if absent.
     */
    static String hashRoute(String url) {
        if (url == null) return "";
        int hash = url.indexOf('#');
        if (hash < 0) return "";
        String route = url.substring(hash + 1);
        if (route.startsWith("/")) route = route.substring(1);
        int end = route.length();
        for (int i = 0; i < route.length(); i++) {
            char c = route.charAt(i);
            if (c == '/' || c == '?' || c == '&') { end = i; break; }
        }
        return route.substring(0, end).toLowerCase(Locale.ROOT);
    }

    /** Full-screen / immersive web routes where swipe-to-refresh must stay off. */
    static boolean isImmersiveRoute(String url) {
        String r = hashRoute(url);
        return "feed".equals(r) || "following".equals(r) || "watch".equals(r)
            || "golive".equals(r) || "live".equals(r) || r.isEmpty();
    }
}
