package com.milavan.app;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import plugins.PluginLookup;

// Shows the app's offline page when the main frame fails to load and its
// server error page on a 5xx main-frame response.
public final class MainWebViewClient extends BridgeWebViewClient {
	public final MainActivity activity;

	public MainWebViewClient(MainActivity activity, Bridge bridge) {
		super(bridge);
		this.activity = activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// A new main-page load closes any embedded browser views left open.
		EmbeddedBrowserPlugin plugin = (EmbeddedBrowserPlugin) PluginLookup.find(activity.bridge, EmbeddedBrowserPlugin.class);
		// A null lookup result skips the close.
		if (plugin != null) plugin.closeAll();
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		// Only a main-frame failure swaps in the offline page, and super is then skipped;
		// subresource errors get the bridge's default handling.
		if (request.isForMainFrame()) {
			MainActivity.loadOfflinePage(activity, view, "offline");
			return;
		}
		super.onReceivedError(view, request, error);
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse resp) {
		// 4xx responses and every subresource status fall through to the bridge's default
		// handling.
		if (request.isForMainFrame() && resp.getStatusCode() >= 500) {
			MainActivity.loadOfflinePage(activity, view, "server");
			return;
		}
		super.onReceivedHttpError(view, request, resp);
	}
}
