package com.milavan.app;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

/** A WebView request as a page load hands it to a WebViewClient. */
final class WebRequests {
    static WebResourceRequest of(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            // Each request reads as a plain GET with no redirect, gesture or headers, so only the
            // URL and main-frame flag differ.
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
