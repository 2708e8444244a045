package com.milavan.app;

import android.webkit.WebView;

import com.getcapacitor.PluginCall;

// Runs one of EmbeddedBrowserPlugin's string-taking WebView actions,
// picked by mode.
public final class PluginViewAction implements WebViewAction {
	public final int mode;
	public final String url;
	public final PluginCall call;

	/**
	 * url comes before call here, unlike the constructor of PluginCallAction.
	 */
	public PluginViewAction(String url, PluginCall call, int mode) {
		this.mode = mode;
		this.url = url;
		this.call = call;
	}

	@Override
	public final void apply(WebView view) {
		// Only mode 0 evaluates url as script; every other mode loads it as a page.
		switch (mode) {
			case 0: EmbeddedBrowserPlugin.runScript(url, call, view); return;
			default: EmbeddedBrowserPlugin.loadUrlInWebView(url, call, view); return;
		}
	}
}
