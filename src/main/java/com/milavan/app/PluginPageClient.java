/*
 * Reports an embedded WebView's page lifecycle to JavaScript listeners as pageStarted,
 * pageFinished and pageError events, each tagged with pageId so listeners can tell the views
 * apart. Links that are not web URLs never load in the view and are launched as browsable intents
 * instead.
 */
package com.milavan.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;

public final class PluginPageClient extends WebViewClient {
	public final EmbeddedBrowserPlugin plugin;
	public final String pageId;

	public PluginPageClient(EmbeddedBrowserPlugin plugin, String pageId) {
		this.plugin = plugin;
		this.pageId = pageId;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// pageFinished carries the snapshot that EmbeddedBrowserPlugin.state builds from the view,
		// with the id added to it.
		JSObject data = EmbeddedBrowserPlugin.state(view);
		data.put("id", pageId);
		plugin.notifyListeners("pageFinished", data);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		JSObject data = EmbeddedBrowserPlugin.event(pageId);
		data.put("url", url);
		plugin.notifyListeners("pageStarted", data);
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError webError) {
		// Only main-frame failures are reported; subresource failures are ignored.
		if (!request.isForMainFrame()) return;
		JSObject data = EmbeddedBrowserPlugin.event(pageId);
		data.put("url", request.getUrl().toString());
		// String.valueOf turns a null description into the text "null" instead of failing.
		data.put("description", String.valueOf(webError.getDescription()));
		plugin.notifyListeners("pageError", data);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		// Web URLs load in the embedded view; anything else is handed to
		// another app as a browsable intent.
		Uri uri = request.getUrl();
		String urlText = uri.toString();
		if (EmbeddedBrowserPlugin.isWebUrl(urlText)) return false;
		try {
			Intent intent;
			if ("intent".equals(uri.getScheme())) {
				intent = Intent.parseUri(urlText, Intent.URI_INTENT_SCHEME);
			} else {
				intent = new Intent(Intent.ACTION_VIEW, uri);
			}
			// With the browsable category added and the component and selector cleared, a parsed
			// intent: URL cannot name a specific component, so only activities that accept
			// browsable links can receive it.
			intent.addCategory(Intent.CATEGORY_BROWSABLE)
				.setComponent(null)
				.setSelector(null);
			plugin.getActivity().startActivity(intent);
		} catch (Exception ignored) {
			// no app can handle it
		}
		// True is returned for every non-web URL, even when the launch failed, so the view never
		// tries to load it.
		return true;
	}
}
