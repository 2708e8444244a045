/*
 * Lets the web page open, drive and close extra WebViews keyed by string id. The views are stacked
 * in a full-screen FrameLayout layer added to the parent of Capacitor's WebView. open builds each
 * view through create and stores it in browsers. The other per-browser methods go through
 * withBrowser, which looks the id up on the UI thread and applies a WebViewAction or rejects with
 * NOT_FOUND. Pages post to the injected VdBridge object, and emitMessage forwards those posts as
 * "message" events tagged with the id. Downloads go to DeviceFilesPlugin through startDownload,
 * and handleOnDestroy destroys every view.
 */
package com.milavan.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import plugins.PluginLookup;

/**
 * Hosts extra WebViews on a layer above Capacitor's WebView. Every instance shares the
 * app's cookie store (CookieManager.getInstance()).
 */
@CapacitorPlugin(name = "EmbeddedBrowser")
public class EmbeddedBrowserPlugin extends Plugin {

    /**
     * Insertion order matters here: handleBack treats the last-inserted visible view as the top
     * one. Reopening an existing id removes it and puts it again, which moves it to the end.
     */
    final Map<String, WebView> browsers = new LinkedHashMap<>();
    /**
     * Created lazily by layer() on first open, then reused for every browser.
     */
    private FrameLayout layer;
    ActivityResultLauncher<Intent> filePicker;
    /**
     * The file-chooser callback that is waiting for a picker result. The launcher callback in load
     * consumes it once.
     */
    ValueCallback<Uri[]> pendingFiles;

    // ─── Lifecycle ─────────────────────────────────

    @Override
    public void load() {
        // The launcher is registered once here. Each result is parsed into a URI array and
        // delivered to the waiting callback. The callback is cleared first, so it receives at most
        // one value.
        filePicker = getActivity().registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
            ValueCallback<Uri[]> files = pendingFiles;
            pendingFiles = null;
            if (files != null) {
                files.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
            }
        });
    }

    /** Lets the embedded views' clients send their events to the page. */
    @Override
    protected void notifyListeners(String eventName, JSObject data) {
        // Overridden so that classes in this package, such as the page and chrome clients, can
        // call it. Protected access includes classes in the same package.
        super.notifyListeners(eventName, data);
    }

    /**
     * Goes back in the last visible browser; false when it has nothing to go back to.
     */
    public boolean handleBack() {
        // For example, with A visible, B gone and C visible, C is chosen. If C cannot go back,
        // this returns false even when A could.
        WebView top = null;
        for (WebView browser : browsers.values()) {
            if (browser.getVisibility() == View.VISIBLE) top = browser;
        }
        if (top == null || !top.canGoBack()) return false;
        top.goBack();
        return true;
    }

    @Override
    public void handleOnDestroy() {
        closeAll();
    }

    /**
     * Only http and https URLs are accepted.
     */
    static boolean isWebUrl(@Nullable String url) {
        return url != null && (url.startsWith("https://") || url.startsWith("http://"));
    }

    // ─── Browsers ──────────────────────────────────

    @SuppressLint({"SetJavaScriptEnabled", "RequiresFeature"})
    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        if (!isWebUrl(url)) {
            call.reject("an http(s) url is required", "INVALID");
            return;
        }

        // WebView creation and view changes must run on the UI thread, so the call is resolved
        // from inside this block.
        getActivity().runOnUiThread(() -> {
            // Without an id a random UUID is used, and it is returned to the caller in the result.
            String id = call.getString("id", UUID.randomUUID().toString());

            // Reusing an id destroys the old view before the new one takes its place.
            WebView stale = browsers.remove(id);
            if (stale != null) destroy(stale);

            WebView webView = create(
                    id,
                    call.getString("userAgent", null),
                    call.getString("startScript", null));

            layer().addView(webView, frame(call));
            // visible defaults to true. GONE views keep loading but take no layout space.
            webView.setVisibility(Boolean.TRUE.equals(call.getBoolean("visible", true)) ? View.VISIBLE : View.GONE);

            browsers.put(id, webView);
            webView.loadUrl(url);

            JSObject result = new JSObject();
            result.put("id", id);
            call.resolve(result);
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "RequiresFeature"})
    private WebView create(String id, @Nullable String userAgent, @Nullable String startScript) {
        WebView webView = new WebView(getContext());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(false);
        // This WebView may not read local files or content URIs.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Pinch zoom without the on-screen zoom controls.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        if (userAgent != null) settings.setUserAgentString(userAgent);
        // Accept third-party cookies in this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // On WebView versions without this feature, the VdBridge object is simply absent and the
        // caller gets no error. The "*" rule allows every origin.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                    webView,
                    "VdBridge",
                    Collections.singleton("*"),
                    (view, message, sourceOrigin, isMainFrame, replyProxy) ->
                            emitMessage(id, view, message, sourceOrigin, isMainFrame, replyProxy)
            );
        }
        // The start script runs before the page's own scripts.
        if (startScript != null && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Also skipped silently when unsupported. Like the listener, it applies to every
            // origin.
            WebViewCompat.addDocumentStartJavaScript(webView, startScript, Collections.singleton("*"));
        }

        webView.setWebViewClient(new PluginPageClient(this, id));
        webView.setWebChromeClient(new PluginChromeClient(this, id));
        webView.setDownloadListener(new DownloadDispatcher(this, 1));

        return webView;
    }

    /**
     * Hands the download to DeviceFilesPlugin when it is registered.
     */
    void startDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // If the lookup yields null, the download is dropped without notice.
        DeviceFilesPlugin deviceFiles = (DeviceFilesPlugin) PluginLookup.find(bridge, DeviceFilesPlugin.class);
        if (deviceFiles != null) deviceFiles.download(url, userAgent, contentDisposition, mimeType, contentLength);
    }

    @PluginMethod
    public void navigate(PluginCall call) {
        String url = call.getString("url");
        if (!isWebUrl(url)) {
            call.reject("an http(s) url is required", "INVALID");
            return;
        }
        withBrowser(call, new PluginViewAction(url, call, 1));
    }

    @PluginMethod
    public void show(PluginCall call) {
        withBrowser(call, new PluginCallAction(call, 4));
    }

    @PluginMethod
    public void hide(PluginCall call) {
        withBrowser(call, new PluginCallAction(call, 0));
    }

    @PluginMethod
    public void setFrame(PluginCall call) {
        withBrowser(call, v -> applyFrameToView(call, v));
    }

    @PluginMethod
    public void goBack(PluginCall call) {
        withBrowser(call, new PluginCallAction(call, 2));
    }

    @PluginMethod
    public void reload(PluginCall call) {
        withBrowser(call, new PluginCallAction(call, 1));
    }

    /**
     * Runs a script in the browser and resolves with its result as a string.
     */
    @PluginMethod
    public void execute(PluginCall call) {
        String script = call.getString("script");
        if (script == null) {
            call.reject("script is required", "INVALID");
            return;
        }
        withBrowser(call, new PluginViewAction(script, call, 0));
    }

    @PluginMethod
    public void getState(PluginCall call) {
        withBrowser(call, new PluginCallAction(call, 3));
    }

    @PluginMethod
    public void close(PluginCall call) {
        // Unlike the withBrowser methods, close resolves even when the id is unknown.
        getActivity().runOnUiThread(() -> closeBrowserNow(call));
    }

    /**
     * Destroys every open browser.
     */
    public void closeAll() {
        // Each view is detached and destroyed before the map is emptied.
        for (WebView browser : browsers.values()) destroy(browser);
        browsers.clear();
    }

    // ─── Helpers ───────────────────────────────────

    private void withBrowser(PluginCall call, WebViewAction work) {
        getActivity().runOnUiThread(() -> {
            // A call without an id looks up the empty string.
            WebView browser = browsers.get(call.getString("id", ""));
            if (browser == null) {
                call.reject("no browser with this id", "NOT_FOUND");
                return;
            }
            work.apply(browser);
        });
    }

    static void loadUrlInWebView(String url, PluginCall call, WebView webView) {
        webView.loadUrl(url);
        call.resolve();
    }

    static void showWebView(PluginCall call, WebView webView) {
        webView.setVisibility(View.VISIBLE);
        call.resolve();
    }

    static void hideWebView(PluginCall call, WebView webView) {
        webView.setVisibility(View.GONE);
        call.resolve();
    }

    private void applyFrameToView(PluginCall call, WebView webView) {
        webView.setLayoutParams(frame(call));
        call.resolve();
    }

    static void goBackAndReply(PluginCall call, WebView webView) {
        if (webView.canGoBack()) webView.goBack();
        // Resolves with the state even when there was no history to go back to.
        call.resolve(state(webView));
    }

    static void reloadWebView(PluginCall call, WebView webView) {
        webView.reload();
        call.resolve();
    }

    static void runScript(String script, PluginCall call, WebView webView) {
        webView.evaluateJavascript(script, value -> {
            JSObject result = new JSObject();
            // evaluateJavascript yields the result as JSON text. A script ending in 1+1 gives "2",
            // and a string result comes back quoted. A null value becomes the text "null".
            result.put("result", value == null ? "null" : value);
            call.resolve(result);
        });
    }

    static void replyWithState(PluginCall call, WebView webView) {
        call.resolve(state(webView));
    }

    private void closeBrowserNow(PluginCall call) {
        WebView webView = browsers.remove(call.getString("id", ""));
        if (webView != null) destroy(webView);
        call.resolve();
    }

    private void emitMessage(String id, WebView view, WebMessageCompat message, Uri sourceOrigin,
                             boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        // Each message event carries the browser id, the message data, the sender origin and
        // whether it came from the main frame.
        JSObject payload = event(id);
        payload.put("data", message.getData());
        payload.put("origin", sourceOrigin.toString());
        payload.put("isMainFrame", isMainFrame);
        notifyListeners("message", payload);
    }

    private FrameLayout layer() {
        // The layer is added as the last child of Capacitor WebView's parent and fills it. Every
        // browser view is placed inside it.
        if (layer == null) {
            layer = new FrameLayout(getContext());
            ViewGroup parent = (ViewGroup) bridge.getWebView().getParent();
            parent.addView(layer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return layer;
    }

    private FrameLayout.LayoutParams frame(PluginCall call) {
        // Margins arrive in dp and are converted to pixels. For example, left 16 at density 2.75
        // gives Math.round(44.0) = 44 px. Missing sides default to 0.
        float density = getContext().getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
        params.setMargins(
                Math.round(call.getFloat("left", 0f) * density),
                Math.round(call.getFloat("top", 0f) * density),
                Math.round(call.getFloat("right", 0f) * density),
                Math.round(call.getFloat("bottom", 0f) * density)
        );
        return params;
    }

    void destroy(WebView webView) {
        // The view is detached from its parent before destroy, so no destroyed view stays in the
        // layout.
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) parent.removeView(webView);
        webView.destroy();
    }

    static JSObject event(String id) {
        JSObject object = new JSObject();
        object.put("id", id);
        return object;
    }

    static JSObject state(WebView webView) {
        JSObject object = new JSObject();
        // url and title can be null before any page has loaded.
        object.put("url", webView.getUrl());
        object.put("title", webView.getTitle());
        object.put("canGoBack", webView.canGoBack());
        object.put("visible", webView.getVisibility() == View.VISIBLE);
        return object;
    }
}
