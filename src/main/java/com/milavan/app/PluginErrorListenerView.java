package com.milavan.app;

import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.PluginCall;

// Forwards file results to DeviceFilesPlugin and WebView actions to
// EmbeddedBrowserPlugin, the action picked by mode.
public final class PluginErrorListenerView implements UriErrorListener, WebViewAction {
	public final PluginCall plugin;
	public final int mode;

	public PluginErrorListenerView(PluginCall plugin, int mode) {
		this.plugin = plugin;
		this.mode = mode;
	}

	@Override
	public void onError(Uri uri, Exception exception) {
		// mode is ignored here, so every instance reports a save result the same way.
		DeviceFilesPlugin.sendSaveResult(plugin, uri, exception);
	}

	@Override
	public void apply(WebView view) {
		// Mode 0 and any unlisted value hide the view instead of throwing.
		switch (mode) {
			case 1: EmbeddedBrowserPlugin.reloadWebView(plugin, view); return;
			case 2: EmbeddedBrowserPlugin.goBackAndReply(plugin, view); return;
			case 3: EmbeddedBrowserPlugin.replyWithState(plugin, view); return;
			case 4: EmbeddedBrowserPlugin.showWebView(plugin, view); return;
			default: EmbeddedBrowserPlugin.hideWebView(plugin, view); return;
		}
	}
}
