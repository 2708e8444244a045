package com.milavan.app;

import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Handles window, permission and file-chooser requests for one embedded view.
 */
public final class PluginChromeClient extends WebChromeClient {
	public final EmbeddedBrowserPlugin plugin;
	public final String pageId;

	public PluginChromeClient(EmbeddedBrowserPlugin plugin, String pageId) {
		this.plugin = plugin;
		this.pageId = pageId;
	}

	@Override
	public void onCloseWindow(WebView window) {
		// The view is destroyed only if it was still registered, but the closed event is sent
		// either way.
		if (plugin.browsers.remove(pageId) != null) plugin.destroy(window);
		plugin.notifyListeners("closed", EmbeddedBrowserPlugin.event(pageId));
	}

	// Embedded pages are never granted location access.
	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		callback.invoke(origin, false, false);
	}

	// Embedded pages are never granted device resources such as camera or microphone.
	@Override
	public void onPermissionRequest(PermissionRequest request) {
		request.deny();
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		// Only one chooser is tracked at a time, so an older callback is answered with null before
		// being replaced.
		if (plugin.pendingFiles != null) plugin.pendingFiles.onReceiveValue(null);
		plugin.pendingFiles = filePathCallback;

		try {
			// The picker intent is built from the page's own chooser params.
			plugin.filePicker.launch(fileChooserParams.createIntent());
		} catch (Exception e) {
			// Answer the callback so the page is not left waiting.
			plugin.pendingFiles = null;
			filePathCallback.onReceiveValue(null);
		}
		// true means the callback will be answered, and both paths here answer it.
		return true;
	}
}
