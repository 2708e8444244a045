package com.milavan.app;

import android.net.ConnectivityManager;
import android.net.Network;
import android.webkit.WebView;

/**
 * Network callbacks arrive off the main thread, so each WebView update is posted to the UI thread.
 */
public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
	public final MainActivity activity;
	public final WebView webView;

	public NetworkStateCallback(MainActivity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	@Override
	public void onAvailable(Network network) {
		activity.runOnUiThread(new androidx.activity.n_2(8, webView));
	}

	@Override
	public void onLost(Network network) {
		activity.runOnUiThread(new androidx.activity.k_2(9, this, webView));
	}
}
