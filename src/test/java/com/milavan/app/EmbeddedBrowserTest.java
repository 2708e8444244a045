/*
 * Drives the EmbeddedBrowser plugin through the bridge calls the page makes, then checks the
 * WebViews the plugin keeps in its browsers map by id. Each test launches MainActivity and opens a
 * browser. Later calls name that browser's id, and Robolectric's shadow of each WebView shows
 * which loads, reloads, scripts, go-backs and destroys the plugin performed. Event tests register
 * a listener with listen and fire a WebViewClient or WebChromeClient callback by hand. They then
 * read the replies through ShellStart.settle, matched by that listener's callbackId.
 */
package com.milavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewFeature;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EmbeddedBrowser's methods and events, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedBrowserTest {
    MainActivity activity;
    EmbeddedBrowserPlugin plugin;

    @Before
    public void start() {
        // A newly launched activity for each test, with its own bridge and plugin instance.
        activity = ShellStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        // The plugin object itself, so tests can read its browsers map directly instead of parsing
        // replies.
        plugin = (EmbeddedBrowserPlugin) activity.bridge.getPlugin("EmbeddedBrowser").getInstance();
    }

    /**
     * Joins the bridge's replies into one string, so asserts search it for JSON fragments such as
     * "code":"INVALID".
     */
    String call(String method, String options) {
        return ShellStart.call(activity, "EmbeddedBrowser", method, options).toString();
    }

    WebView open(String id) {
        call("open", "{\"id\":\"" + id + "\",\"url\":\"https://example.org/\"}");
        return plugin.browsers.get(id);
    }

    @Test
    public void openAddsABrowserOverTheAppsWebViewAndReplacesOneWithTheSameId() {
        // A call with no id and a file: URL is rejected with INVALID.
        assertTrue(call("open", "{\"url\":\"file:///etc/passwd\"}").contains("\"code\":\"INVALID\""));
        // Opens hidden at left 10 and top 20. The reply's data holds only the id.
        String reply = call("open", "{\"id\":\"b\",\"url\":\"https://example.org/\",\"userAgent\":\"UA\",\"visible\":false,\"left\":10,\"top\":20}");
        assertTrue(reply, reply.contains("\"data\":{\"id\":\"b\"}"));
        WebView first = plugin.browsers.get("b");
        assertEquals("https://example.org/", shadowOf(first).getLastLoadedUrl());
        assertEquals("UA", first.getSettings().getUserAgentString());
        assertEquals(View.GONE, first.getVisibility());
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) first.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;
        // Margins are these numbers times the display density, rounded: at a density of 1.5, left
        // 10 would become 15 and top 20 would become 30.
        assertEquals(Math.round(10 * density), frame.leftMargin);
        assertEquals(Math.round(20 * density), frame.topMargin);
        // The browser's container is a child of the app WebView's parent, so the browser is
        // layered over the app's page.
        assertSame(activity.bridge.getWebView().getParent(), ((View) first.getParent()).getParent());

        // Reopening id b destroys and detaches the first WebView. The new one, opened without
        // visible, is shown.
        WebView second = open("b");
        assertNotSame(first, second);
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertNull(first.getParent());
        assertEquals(View.VISIBLE, second.getVisibility());
    }

    @Test
    public void methodsActOnTheNamedBrowserAndUnknownIdsReject() {
        WebView browser = open("b");
        call("navigate", "{\"id\":\"b\",\"url\":\"https://example.org/next\"}");
        assertEquals("https://example.org/next", shadowOf(browser).getLastLoadedUrl());
        call("hide", "{\"id\":\"b\"}");
        assertEquals(View.GONE, browser.getVisibility());
        call("show", "{\"id\":\"b\"}");
        assertEquals(View.VISIBLE, browser.getVisibility());
        // setFrame with only bottom sets that one margin, again scaled by density.
        call("setFrame", "{\"id\":\"b\",\"bottom\":5}");
        assertEquals(Math.round(5 * activity.getResources().getDisplayMetrics().density),
            ((FrameLayout.LayoutParams) browser.getLayoutParams()).bottomMargin);
        call("reload", "{\"id\":\"b\"}");
        assertEquals(1, shadowOf(browser).getReloadInvocations());
        shadowOf(browser).setCanGoBack(true);
        // goBack replies with the browser's state after going back. canGoBack reflects the shadow
        // value set just above.
        assertTrue(call("goBack", "{\"id\":\"b\"}").contains("\"canGoBack\":true,\"visible\":true"));
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
        // Replies escape / as \/, so the expected url is written with escaped slashes.
        assertTrue(call("getState", "{\"id\":\"b\"}").contains("\"url\":\"https:\\/\\/example.org\\/next\""));

        // execute without a script is INVALID.
        assertTrue(call("execute", "{\"id\":\"b\"}").contains("\"code\":\"INVALID\""));
        // execute only replies once the script's result arrives. So the message is sent and the
        // bridge settled here, and the reply is read after the callback below supplies the value.
        ShellStart.send(activity, "{\"pluginId\":\"EmbeddedBrowser\",\"methodName\":\"execute\",\"options\":{\"id\":\"b\",\"script\":\"6*7\"}}");
        ShellStart.settle(activity, null);
        assertEquals("6*7", shadowOf(browser).getLastEvaluatedJavascript());
        // Feeding "42" to the evaluateJavascript callback resolves the pending execute call with
        // result "42".
        shadowOf(browser).getLastEvaluatedJavascriptCallback().onReceiveValue("42");
        assertTrue(ShellStart.settle(activity, "\"result\"").toString().contains("\"data\":{\"result\":\"42\"}"));

        // An id that was never opened rejects with NOT_FOUND. After close, b does too.
        assertTrue(call("show", "{\"id\":\"nope\"}").contains("\"code\":\"NOT_FOUND\""));
        call("close", "{\"id\":\"b\"}");
        assertTrue(shadowOf(browser).wasDestroyCalled());
        assertTrue(call("getState", "{\"id\":\"b\"}").contains("\"code\":\"NOT_FOUND\""));

        open("c");
        // The app's own WebView starting a page load drops the open embedded browser, leaving the
        // map empty.
        shadowOf(activity.bridge.getWebView()).getWebViewClient().onPageStarted(activity.bridge.getWebView(), "http://localhost:8080/", null);
        assertTrue(plugin.browsers.isEmpty());
    }

    /**
     * Registers for event and returns the "callbackId":"N" fragment carried by replies for that
     * listener, using the id ShellStart.callbackId holds right after the call.
     */
    String listen(String event) {
        call("addListener", "{\"eventName\":\"" + event + "\"}");
        return "\"callbackId\":\"" + ShellStart.callbackId + "\"";
    }

    @Test
    public void pageEventsReachThePageTaggedWithTheBrowsersId() {
        WebView browser = open("b");
        WebViewClient client = shadowOf(browser).getWebViewClient();
        String started = listen("pageStarted");
        String finished = listen("pageFinished");
        String error = listen("pageError");
        String closed = listen("closed");

        client.onPageStarted(browser, "https://example.org/", null);
        // Event data pairs the browser's id with the url.
        assertTrue(ShellStart.settle(activity, started).toString().contains("\"data\":{\"id\":\"b\",\"url\":\"https:\\/\\/example.org\\/\"}"));
        client.onPageFinished(browser, "https://example.org/");
        // pageFinished sends the browser's state, followed by its id.
        assertTrue(ShellStart.settle(activity, finished).toString().contains("\"canGoBack\":false,\"visible\":true,\"id\":\"b\""));
        // A failed subresource (second argument false) sends no pageError, so nothing settles.
        client.onReceivedError(browser, WebRequests.of("https://example.org/a.js", false), null);
        assertTrue(ShellStart.settle(activity, null).isEmpty());
        // A main-frame failure sends pageError carrying the WebResourceError's description.
        client.onReceivedError(browser, WebRequests.of("https://example.org/", true), new android.webkit.WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertTrue(ShellStart.settle(activity, error).toString().contains("\"description\":\"net::ERR_NAME_NOT_RESOLVED\""));
        // The page closing its own window sends closed with the id, and the browser leaves the
        // map.
        shadowOf(browser).getWebChromeClient().onCloseWindow(browser);
        assertTrue(ShellStart.settle(activity, closed).toString().contains("\"data\":{\"id\":\"b\"}"));
        assertTrue(plugin.browsers.isEmpty());
        // Robolectric's WebView has no message listeners, so the page's "message" events are not sent here.
        assertFalse(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER));
    }

    @Test
    public void otherLinksGoToOtherAppsAndPermissionsAreDenied() {
        WebView browser = open("b");
        WebViewClient client = shadowOf(browser).getWebViewClient();
        // https links stay in the browser: false means the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(browser, WebRequests.of("https://example.org/page", true)));
        // An intent: link is handed to another app instead. The link names a component, yet the
        // started intent has none and carries CATEGORY_BROWSABLE.
        assertTrue(client.shouldOverrideUrlLoading(browser, WebRequests.of("intent://pay#Intent;scheme=bank;component=com.bank/.Pay;end", true)));
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(other.getComponent());
        // The intent: link loads nothing, so the browser stays on its first page.
        assertEquals("https://example.org/", shadowOf(browser).getLastLoadedUrl());

        WebChromeClient chrome = shadowOf(browser).getWebChromeClient();
        Boolean[] location = new Boolean[1];
        // Geolocation prompts are answered with allow false.
        chrome.onGeolocationPermissionsShowPrompt("https://example.org", (origin, allow, retain) -> location[0] = allow);
        assertEquals(Boolean.FALSE, location[0]);
        boolean[] denied = new boolean[1];
        // A camera request is refused through deny(), and grant is never needed.
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://example.org"); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { }
            public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void theFileChooserOpensThePickerOneAtATime() {
        WebView browser = open("b");
        WebChromeClient chrome = shadowOf(browser).getWebChromeClient();
        List<Object> answers = new java.util.ArrayList<>();
        // The chooser is accepted (true) and starts a GET_CONTENT picker for a result.
        assertTrue(chrome.onShowFileChooser(browser, answers::add, ShellTest.picker()));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Opening a second chooser while the first waits answers the first with null. That null is
        // the only value the first callback ever receives.
        chrome.onShowFileChooser(browser, uris -> { }, ShellTest.picker());
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }
}
