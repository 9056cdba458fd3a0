/*
 * Pins down the static URL predicates of Urls: which hosts count as the app or as Google sign-in,
 * which URLs stay in the WebView, which schemes go to other apps, and how the hash route is read
 * and judged immersive. Each case is a plain call with an assertion.
 */
package live.clipkat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The URL rules that routing, refresh and the golive route rest on. */
@RunWith(RobolectricTestRunner.class)
public class UrlsTest {

    @Test
    public void hosts() {
        // Host matching ignores case and accepts subdomains.
        for (String url : new String[]{"https://videoapp.example/", "https://WWW.VideoApp.example/a",
                "https://stream.videoapp.example/#/live"}) {
            assertTrue(url, Urls.isAppHost(url));
        }
        // A lookalike suffix, the name only in the query, empty and null are all rejected.
        for (String url : new String[]{"https://videoapp.example.evil.example/", "https://evil.example/?videoapp.example",
                "", null}) {
            assertFalse(url, Urls.isAppHost(url));
        }
        for (String url : new String[]{"https://accounts.google.com/signin", "https://accounts.youtube.com/",
                "https://oauth2.google.com/", "https://signin.eu.google.com/"}) {
            assertTrue(url, Urls.isGoogleAuthHost(url));
        }
        // Plain google.com is not a sign-in host.
        for (String url : new String[]{"https://www.google.com/", "https://accounts.google.com.evil.example/", "mailto:a@b"}) {
            assertFalse(url, Urls.isGoogleAuthHost(url));
        }
    }

    @Test
    public void whatStaysAndWhatGoesToTheOs() {
        // Scheme checks ignore case, and the offline URL still stays with a query added.
        for (String url : new String[]{"about:blank", "ABOUT:srcdoc", "blob:https://videoapp.example/1", "data:text/html,x",
                Urls.OFFLINE + "?x", Urls.HOME, "https://accounts.google.com/"}) {
            assertTrue(url, Urls.shouldStayInWebView(url));
        }
        // Null is neither kept in the WebView nor sent out.
        for (String url : new String[]{"https://other.example/", "mailto:a@b", null}) {
            assertFalse(url, Urls.shouldStayInWebView(url));
        }
        for (String url : new String[]{"mailto:a@b", "TEL:1", "sms:1", "whatsapp://send", "intent://x#Intent;end",
                "market://details?id=x", "geo:0,0"}) {
            assertTrue(url, Urls.isExternalScheme(url));
        }
        // Web and file URLs aren't external schemes.
        for (String url : new String[]{"https://other.example/", "file:///sdcard/x", null}) {
            assertFalse(url, Urls.isExternalScheme(url));
        }
    }

    @Test
    public void routes() {
        // The route is lowercased and cut at the first slash, query or ampersand, with or without
        // a slash after the hash.
        assertEquals("watch", Urls.hashRoute("https://videoapp.example/#/Watch?v=1"));
        assertEquals("live", Urls.hashRoute("https://videoapp.example/#/live/42"));
        assertEquals("feed", Urls.hashRoute("https://videoapp.example/#feed&x=1"));
        // No hash, or null, gives an empty route.
        assertEquals("", Urls.hashRoute("https://videoapp.example/feed"));
        assertEquals("", Urls.hashRoute(null));
        // An empty route counts as immersive, while profile doesn't.
        for (String route : new String[]{"feed", "following", "watch", "golive", "live", ""}) {
            assertTrue(route, Urls.isImmersiveRoute("https://videoapp.example/#/" + route));
        }
        assertFalse(Urls.isImmersiveRoute("https://videoapp.example/#/profile"));
    }
}
