/*
 * Launches MainActivity through ShellStart and checks the shell's own behavior around the bridge
 * WebView: splash timing, themes, the offline page, network state, back handling, incoming shares
 * and activity results. Two shadows apply to every test: OnlineWebView records
 * setNetworkAvailable, and DeviceFileChooser supplies FileChooserParams.parseResult. NoWebView is
 * added only where a test needs WebView construction to throw. Page-side shell calls go through
 * ShellStart.vdShell, and plugin calls through ShellStart.call.
 */
package com.milavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The shell's own jobs, each through MainActivity as the start launches it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShellTest.OnlineWebView.class, ShellTest.DeviceFileChooser.class})
public class ShellTest {
    /** The installed WebView's part of a file chooser's answer, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class DeviceFileChooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // RESULT_OK with an intent gives a one-element array holding data.getData(), which may
            // itself be null. Any other result code, or a null intent, gives null.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    /** Keeps what the app last told a WebView of the network. */
    @Implements(WebView.class)
    public static class OnlineWebView extends ShadowWebView {
        /**
         * Null until the app first calls setNetworkAvailable. It is a Boolean so a test can tell
         * never-called apart from false.
         */
        Boolean online;

        @Implementation
        protected void setNetworkAvailable(boolean available) {
            online = available;
        }
    }

    /** A device whose WebView can't be created. */
    @Implements(WebView.class)
    public static class NoWebView extends ShadowWebView {
        @Implementation
        protected void __constructor__(Context context, AttributeSet attrs) {
            // Throwing here makes MainActivity's WebView creation fail, which the test below uses
            // to reach the no-WebView screen.
            throw new IllegalStateException("no WebView package");
        }
    }

    static int background(MainActivity activity) {
        // Expects the content view's background to be a ColorDrawable and returns its ARGB color.
        return ((ColorDrawable) activity.contentView.getBackground()).getColor();
    }

    @Test
    public void startShowsTheSplashOverTheHiddenWebViewAndRegistersEveryPlugin() {
        MainActivity activity = ShellStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        // On launch the splash is attached and the WebView is fully transparent.
        assertNotNull(activity.splashView.getParent());
        assertEquals(0f, activity.bridge.getWebView().getAlpha(), 0f);
        assertEquals("http://localhost:8080/", shadowOf(activity.bridge.getWebView()).getLastLoadedUrl());
        // Every id listed in ShellStart.PLUGINS must be registered on the bridge.
        for (String id : ShellStart.PLUGINS) assertNotNull(id, activity.bridge.getPlugin(id));
    }

    @Test
    @Config(shadows = NoWebView.class)
    public void withoutAWebViewStartShowsTheNoWebViewScreenAndKeepsItOnAShare() {
        ActivityController<MainActivity> controller = ShellStart.launch(new Intent(Intent.ACTION_MAIN));
        // A share arriving without a WebView still leaves bridge null, and the no-WebView layout's
        // textView stays shown.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        assertNull(controller.get().bridge);
        assertNotNull(controller.get().findViewById(R.id.textView));
    }

    @Test
    public void splashHidesOnPaintedOnceAndByItselfAfterSixSeconds() throws Exception {
        MainActivity activity = ShellStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        View splash = activity.splashView;
        // Within 500 ms of painted(), the splash is detached and cleared and the WebView is made
        // opaque.
        ShellStart.vdShell(activity, "VdShell.painted()");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(activity.splashView);
        assertNull(splash.getParent());
        assertEquals(1f, activity.bridge.getWebView().getAlpha(), 0f);
        // After the splash is gone, ready() leaves alpha alone, so a hand-set 0.5 survives.
        activity.bridge.getWebView().setAlpha(0.5f);
        ShellStart.vdShell(activity, "VdShell.ready()");
        assertEquals(0.5f, activity.bridge.getWebView().getAlpha(), 0f);

        MainActivity waiting = ShellStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        // With no painted() call, the splash is still present at 5.9 s and gone by 6.1 s.
        ShadowLooper.idleMainLooper(5900, TimeUnit.MILLISECONDS);
        assertNotNull(waiting.splashView);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertNull(waiting.splashView);
    }

    @Test
    public void themeIsStoredAppliedAndKeptForTheNextStart() throws Exception {
        MainActivity activity = ShellStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        // The default background is 0xFFF4F7F2.
        assertEquals(0xFFF4F7F2, background(activity));
        ShellStart.vdShell(activity, "VdShell.setTheme(\"dark\")");
        // setTheme stores the name under "theme" and repaints the background.
        assertEquals("dark", activity.prefs.getString("theme", null));
        assertEquals(0xFF0C1310, background(activity));
        // A new launch reads the stored theme, so it starts with the dark background.
        assertEquals(0xFF0C1310, background(ShellStart.launch(new Intent(Intent.ACTION_MAIN)).get()));
        // An unknown theme name is stored and applied as "light".
        ShellStart.vdShell(activity, "VdShell.setTheme(\"blue\")");
        assertEquals("light", activity.prefs.getString("theme", null));
        assertEquals(0xFFF4F7F2, background(activity));
    }

    @Test
    public void mainFrameFailuresOpenTheOfflinePageAndOthersDoNot() {
        MainActivity activity = ShellStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = activity.bridge.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The offline page gets the reason, the current theme and the start URL percent-encoded as
        // retry. %% is a literal % in String.format, so "server" yields
        // ...reason=server&theme=light&retry=http%3A%2F%2Flocalhost%3A8080%2F.
        String page = "file:///android_asset/offline.html?reason=%s&theme=light&retry=http%%3A%%2F%%2Flocalhost%%3A8080%%2F";

        // A failed subresource and a main-frame 404 both leave the start page loaded and the
        // splash in place.
        client.onReceivedError(webView, WebRequests.of("http://localhost:8080/app.js", false), null);
        client.onReceivedHttpError(webView, WebRequests.of("http://localhost:8080/", true), response(404));
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.splashView);

        // A main-frame 503 loads the offline page with reason server and removes the splash.
        client.onReceivedHttpError(webView, WebRequests.of("http://localhost:8080/", true), response(503));
        assertEquals(String.format(page, "server"), shadowOf(webView).getLastLoadedUrl());
        assertNull(activity.splashView);
        // A main-frame network error loads it with reason offline.
        client.onReceivedError(webView, WebRequests.of("http://localhost:8080/", true), null);
        assertEquals(String.format(page, "offline"), shadowOf(webView).getLastLoadedUrl());
    }

    static WebResourceResponse response(int status) {
        // A response with the given status and no headers or body.
        return new WebResourceResponse("text/html", "utf-8", status, "status", null, null);
    }

    @Test
    public void webViewFollowsTheDefaultNetwork() {
        MainActivity activity = ShellStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        OnlineWebView webView = Shadow.extract(activity.bridge.getWebView());
        // Right after launch the WebView is told the network is available.
        assertEquals(Boolean.TRUE, webView.online);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Takes the first network callback registered with ConnectivityManager.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();

        // onLost while an active network remains keeps the WebView online. Only once active
        // network info is cleared does onLost mark it offline.
        callback.onLost(connectivity.getActiveNetwork());
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.TRUE, webView.online);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        callback.onLost(null);
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.FALSE, webView.online);
        // onAvailable marks it online again.
        callback.onAvailable(null);
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.TRUE, webView.online);
    }

    @Test
    public void backGoesToTheEmbeddedBrowserThenTheWebViewThenFinishes() {
        MainActivity activity = ShellStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        ShellStart.call(activity, "EmbeddedBrowser", "open", "{\"id\":\"b\",\"url\":\"https://example.org/\"}");
        WebView browser = ((EmbeddedBrowserPlugin) activity.bridge.getPlugin("EmbeddedBrowser").getInstance()).browsers.get("b");
        shadowOf(browser).setCanGoBack(true);
        shadowOf(activity.bridge.getWebView()).setCanGoBack(true);

        // With both able to go back, back moves only the embedded browser.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
        assertEquals(0, shadowOf(activity.bridge.getWebView()).getGoBackInvocations());
        shadowOf(browser).setCanGoBack(false);
        // Once the browser can't go back, back moves the app's WebView and the activity stays
        // open.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.bridge.getWebView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.bridge.getWebView()).setCanGoBack(false);
        // With neither able to go back, back finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /** What IncomingShare.take() gives the page: asked until a share arrives, or once after a while when none should. */
    static String take(MainActivity activity, boolean arriving) throws InterruptedException {
        String reply;
        // When a share is expected, up to 200 tries 50 ms apart, about 10 s. Otherwise one try
        // after 300 ms, giving any stray delivery time to land.
        int tries = arriving ? 200 : 1;
        do {
            Thread.sleep(arriving ? 50 : 300);
            List<String> replies = ShellStart.call(activity, "IncomingShare", "take", "{}");
            reply = replies.get(replies.size() - 1);
        } while (--tries > 0 && !reply.contains("\"text\""));
        return reply;
    }

    @Test
    public void sharesReachIncomingShareAtLaunchAndAsNewIntentsButNotReplayed() throws Exception {
        ActivityController<MainActivity> controller = ShellStart.launch(share("at launch"));
        assertTrue(take(controller.get(), true).contains("\"text\":\"at launch\""));
        controller.newIntent(share("new intent"));
        assertTrue(take(controller.get(), true).contains("\"text\":\"new intent\""));
        // An intent relaunched from history is not delivered to IncomingShare.
        controller.newIntent(share("replayed").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertFalse(take(controller.get(), false).contains("replayed"));

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Rebuilding from saved state with the same launch intent must not deliver its share
        // again.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, share("at launch")).setup(saved).get();
        assertFalse(take(restored, false).contains("at launch"));
    }

    @Test
    public void purchaseResultsGoToBillingAndOtherCodesTheBridgeWay() throws Exception {
        MainActivity activity = ShellStart.launch(new Intent(Intent.ACTION_MAIN)).get();
        // purchase starts the store's activity for a result.
        ShellStart.call(activity, "BazaarBilling", "purchase", "{\"productId\":\"coins\"}");
        Intent store = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled store result reaches BazaarBilling and is answered as PURCHASE_CANCELLED.
        shadowOf(activity).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertTrue(ShellStart.settle(activity, "PURCHASE_CANCELLED").toString().contains("PURCHASE_CANCELLED"));

        // The embedded browser's file chooser registered a launcher: its result comes back through super.
        ShellStart.call(activity, "EmbeddedBrowser", "open", "{\"id\":\"b\",\"url\":\"https://example.org/\"}");
        WebView browser = ((EmbeddedBrowserPlugin) activity.bridge.getPlugin("EmbeddedBrowser").getInstance()).browsers.get("b");
        Uri[][] chosen = new Uri[1][];
        // The pick's result returns through the chooser's launcher, and
        // DeviceFileChooser.parseResult turns it into the single Uri checked below.
        shadowOf(browser).getWebChromeClient().onShowFileChooser(browser, uris -> chosen[0] = uris, picker());
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
        assertEquals(Uri.parse("content://docs/1"), chosen[0][0]);
    }

    /** The page's file chooser: any one file. */
    static WebChromeClient.FileChooserParams picker() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }
}
