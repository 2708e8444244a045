package com.milavan.app;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.g0_2;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Hosts extra WebViews on a layer above Capacitor's WebView. Every instance shares the
 * app's cookie store (CookieManager.getInstance()).
 */
@f1.b_2(name = "EmbeddedBrowser")
public class EmbeddedBrowserPlugin extends Plugin {

    private final Map<String, WebView> browsers = new LinkedHashMap<>();
    private FrameLayout layer;
    private c.c_2 filePicker;
    private ValueCallback<Uri[]> pendingFiles;

    // ─── Lifecycle ─────────────────────────────────

    @Override
    public void load() {
        filePicker = getActivity().k((c.a_2 result) -> {
            ValueCallback<Uri[]> files = pendingFiles;
            pendingFiles = null;
            if (files != null) {
                files.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.b, result.c));
            }
        }, new g0_2(2));
    }

    /**
     * Goes back in the last visible browser; false when it has nothing to go back to.
     */
    public boolean handleBack() {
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
    private static boolean isWebUrl(@Nullable String url) {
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

        getActivity().runOnUiThread(() -> {
            String id = call.getString("id", UUID.randomUUID().toString());

            WebView stale = browsers.remove(id);
            if (stale != null) destroy(stale);

            WebView webView = create(
                    id,
                    call.getString("userAgent", null),
                    call.getString("startScript", null));

            layer().addView(webView, frame(call));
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

        if (a.a_2.o("WEB_MESSAGE_LISTENER")) {
            a1.e_2.b(
                    webView,
                    "VdBridge",
                    Collections.singleton("*"),
                    (view, message, sourceOrigin, isMainFrame, replyProxy) ->
                            emitMessage(id, view, message, sourceOrigin, isMainFrame, replyProxy)
            );
        }
        // The start script runs before the page's own scripts.
        if (startScript != null && a.a_2.o("DOCUMENT_START_SCRIPT")) {
            a1.e_2.a(webView, startScript, Collections.singleton("*"));
        }

        webView.setWebViewClient(new TrustedWebViewClient(this, id));
        webView.setWebChromeClient(new TrustedChromeClient(this, id));
        webView.setDownloadListener((url, converByName, contentDisposition, mimeType, contentLength) ->
                startDownload(url, converByName, contentDisposition, mimeType, contentLength));

        return webView;
    }

    /**
     * Hands the download to DeviceFilesPlugin when it is registered.
     */
    private void startDownload(String url, String converByName, String contentDisposition, String mimeType, long contentLength) {
        DeviceFilesPlugin deviceFiles = (DeviceFilesPlugin) s2.b_2.t(bridge, DeviceFilesPlugin.class);
        if (deviceFiles != null) deviceFiles.download(url, converByName, contentDisposition, mimeType, contentLength);
    }

    @PluginMethod
    public void navigate(PluginCall call) {
        String url = call.getString("url");
        if (!isWebUrl(url)) {
            call.reject("an http(s) url is required", "INVALID");
            return;
        }
        withBrowser(call, v -> loadUrlInWebView(url, call, v));
    }

    @PluginMethod
    public void show(PluginCall call) {
        withBrowser(call, v -> showWebView(call, v));
    }

    @PluginMethod
    public void hide(PluginCall call) {
        withBrowser(call, v -> hideWebView(call, v));
    }

    @PluginMethod
    public void setFrame(PluginCall call) {
        withBrowser(call, v -> applyFrameToView(call, v));
    }

    @PluginMethod
    public void goBack(PluginCall call) {
        withBrowser(call, v -> goBackAndReply(call, v));
    }

    @PluginMethod
    public void reload(PluginCall call) {
        withBrowser(call, v -> reloadWebView(call, v));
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
        withBrowser(call, v -> runScript(script, call, v));
    }

    @PluginMethod
    public void getState(PluginCall call) {
        withBrowser(call, v -> replyWithState(call, v));
    }

    @PluginMethod
    public void close(PluginCall call) {
        getActivity().runOnUiThread(() -> closeBrowserNow(call));
    }

    /**
     * Destroys every open browser.
     */
    public void closeAll() {
        for (WebView browser : browsers.values()) destroy(browser);
        browsers.clear();
    }

    // ─── Helpers ───────────────────────────────────

    private void withBrowser(PluginCall call, WebViewAction work) {
        getActivity().runOnUiThread(() -> {
            WebView browser = browsers.get(call.getString("id", ""));
            if (browser == null) {
                call.reject("no browser with this id", "NOT_FOUND");
                return;
            }
            work.apply(browser);
        });
    }

    private static void loadUrlInWebView(String url, PluginCall call, WebView webView) {
        webView.loadUrl(url);
        call.resolve();
    }

    private static void showWebView(PluginCall call, WebView webView) {
        webView.setVisibility(View.VISIBLE);
        call.resolve();
    }

    private static void hideWebView(PluginCall call, WebView webView) {
        webView.setVisibility(View.GONE);
        call.resolve();
    }

    private void applyFrameToView(PluginCall call, WebView webView) {
        webView.setLayoutParams(frame(call));
        call.resolve();
    }

    private static void goBackAndReply(PluginCall call, WebView webView) {
        if (webView.canGoBack()) webView.goBack();
        call.resolve(state(webView));
    }

    private static void reloadWebView(PluginCall call, WebView webView) {
        webView.reload();
        call.resolve();
    }

    private static void runScript(String script, PluginCall call, WebView webView) {
        webView.evaluateJavascript(script, value -> {
            JSObject result = new JSObject();
            result.put("result", value == null ? "null" : value);
            call.resolve(result);
        });
    }

    private static void replyWithState(PluginCall call, WebView webView) {
        call.resolve(state(webView));
    }

    private void closeBrowserNow(PluginCall call) {
        WebView webView = browsers.remove(call.getString("id", ""));
        if (webView != null) destroy(webView);
        call.resolve();
    }

    private void emitMessage(String id, WebView view, a1.b_2 message, Uri sourceOrigin,
                             boolean isMainFrame, a1.a_2 replyProxy) {
        JSObject payload = event(id);
        payload.put("data", message.a());
        payload.put("origin", sourceOrigin.toString());
        payload.put("isMainFrame", isMainFrame);
        notifyListeners("message", payload);
    }

    private FrameLayout layer() {
        if (layer == null) {
            layer = new FrameLayout(getContext());
            ViewGroup parent = (ViewGroup) bridge.getWebView().getParent();
            parent.addView(layer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return layer;
    }

    private FrameLayout.LayoutParams frame(PluginCall call) {
        float density = getContext().getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
        params.setMargins(
                Math.round(call.getFloat("left") * density),
                Math.round(call.getFloat("top") * density),
                Math.round(call.getFloat("right") * density),
                Math.round(call.getFloat("bottom") * density)
        );
        return params;
    }

    private void destroy(WebView webView) {
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) parent.removeView(webView);
        webView.destroy();
    }

    private static JSObject event(String id) {
        JSObject object = new JSObject();
        object.put("id", id);
        return object;
    }

    private static JSObject state(WebView webView) {
        JSObject object = new JSObject();
        object.put("url", webView.getUrl());
        object.put("title", webView.getTitle());
        object.put("canGoBack", webView.canGoBack());
        object.put("visible", webView.getVisibility() == View.VISIBLE);
        return object;
    }
}
