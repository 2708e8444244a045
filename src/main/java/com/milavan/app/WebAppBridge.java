package com.milavan.app;

import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

// JavaScript interface through which the page reports its state and theme.
public final class WebAppBridge {
	public final MainActivity activity;

	public WebAppBridge(MainActivity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	public void setTheme(String theme) {
		// Anything but exactly "dark", null included, is stored as "light".
		theme = "dark".equals(theme) ? "dark" : "light";
		SharedPreferences prefs = activity.prefs;
		prefs.edit().putString("theme", theme).apply();
		// JavaScript interface calls arrive on a background thread, so UI work is posted with
		// runOnUiThread.
		activity.runOnUiThread(new androidx.activity.k_2(10, this, theme));
	}

	@JavascriptInterface
	public void ready() {
		activity.runOnUiThread(new androidx.activity.n_2(9, this));
	}

	@JavascriptInterface
	public void painted() {
		activity.runOnUiThread(new androidx.activity.n_2(7, activity));
	}
}
