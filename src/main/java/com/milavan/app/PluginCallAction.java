/*
 * One call and mode serve both roles: onFinished ignores mode and passes uri and exception
 * straight to DeviceFilesPlugin, while apply uses mode alone to pick the EmbeddedBrowserPlugin
 * action that gets the call and view.
 */
package com.milavan.app;

import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.PluginCall;

// Forwards file results to DeviceFilesPlugin and WebView actions to
// EmbeddedBrowserPlugin, the action picked by mode.
public final class PluginCallAction implements SaveResultListener, WebViewAction {
	public final PluginCall call;
	public final int mode;

	public PluginCallAction(PluginCall call, int mode) {
		this.call = call;
		this.mode = mode;
	}

	@Override
	public void onFinished(Uri uri, Exception exception) {
		DeviceFilesPlugin.sendSaveResult(call, uri, exception);
	}

	@Override
	public void apply(WebView view) {
		switch (mode) {
			case 1: EmbeddedBrowserPlugin.reloadWebView(call, view); return;
			case 2: EmbeddedBrowserPlugin.goBackAndReply(call, view); return;
			case 3: EmbeddedBrowserPlugin.replyWithState(call, view); return;
			case 4: EmbeddedBrowserPlugin.showWebView(call, view); return;
			// Any mode outside 1 to 4, such as 0, hides the WebView.
			default: EmbeddedBrowserPlugin.hideWebView(call, view); return;
		}
	}
}
