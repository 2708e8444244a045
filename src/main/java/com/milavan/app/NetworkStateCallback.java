/*
 * Mirrors system network callbacks into the WebView's online state, posting each change to the UI
 * thread because WebView methods must be called there.
 */
package com.milavan.app;

import android.net.ConnectivityManager;
import android.net.Network;
import android.webkit.WebView;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
	public final MainActivity activity;
	public final WebView webView;

	public NetworkStateCallback(MainActivity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	@Override
	public void onAvailable(Network network) {
		// Any network becoming available marks the WebView online.
		activity.runOnUiThread(() -> webView.setNetworkAvailable(true));
	}

	@Override
	public void onLost(Network network) {
		// Another network may already be the default: online while one is still active.
		activity.runOnUiThread(
			() -> webView.setNetworkAvailable(activity.connectivityManager.getActiveNetwork() != null));
	}
}
