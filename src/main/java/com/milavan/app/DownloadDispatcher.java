/*
 * Routes each WebView download to a plugin's handler and passes all five download details through
 * unchanged; the caller must pair the mode with a matching plugin type.
 */
package com.milavan.app;

import android.webkit.DownloadListener;

import com.getcapacitor.Plugin;

// Passes a WebView download to DeviceFilesPlugin (mode 0) or to
// EmbeddedBrowserPlugin (any other mode).
public final class DownloadDispatcher implements DownloadListener {
	public final int mode;
	public final Plugin target;

	/**
	 * A mode of 0 needs a DeviceFilesPlugin and any other value an EmbeddedBrowserPlugin, or the
	 * cast in onDownloadStart throws.
	 */
	public DownloadDispatcher(Plugin target, int mode) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
		switch (mode) {
			case 0: ((DeviceFilesPlugin) target).download(url, userAgent, contentDisposition, mimeType, contentLength); return;
			default: ((EmbeddedBrowserPlugin) target).startDownload(url, userAgent, contentDisposition, mimeType, contentLength); return;
		}
	}
}
